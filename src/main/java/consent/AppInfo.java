/*
 * Data holder for the app's name, package name and version code, filled by ConsentInfoFactory.
 */
package consent;

public final class AppInfo {
    public String appName;
    public String packageName;
    public String versionCode;
}
