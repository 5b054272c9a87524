/*
 * Holds the app's display name and its store, developer-page and privacy-policy links as public
 * static strings that any code can read or reassign.
 */
package briralix.photocallerscreenfullscreencallerid;

public class AppInfo {
    public static String appName = "Photo Caller Screen - full screen caller id";
    public static  String storeUrl = "https://play.google.com/store/apps/details?id=briralix.photocallerscreenfullscreencallerid";
    public static  String developerUrl = "https://play.google.com/store/apps/developer?id=example-developer";
    public static String privacyPolicyUrl = "https://privacy.example/photo-caller-screen-privacy-policy.html";
}
