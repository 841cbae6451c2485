/*
 * Holds the enum of ad display modes, with no other members.
 */
package ads;

public abstract class AdModeContainer {
    public enum AdMode {
        FULL,
        NOBANNER,
        MINI,
        BANNER,
        BANNER2
    }
}
