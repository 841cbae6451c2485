/*
 * Device details sent with a consent request; platform defaults to 1 until buildInfo overwrites
 * it.
 */
package consent;

public final class DeviceInfo {
    public String model;
    public int platform;
    public Integer sdkVersion;

    public DeviceInfo() {
        this.platform = 1;
    }
}
