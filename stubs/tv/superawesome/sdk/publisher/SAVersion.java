// Stand-in for the SuperAwesome SDK's version info: only what the project calls.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    /** The version text with the given prefix, or "android", before the first '_'. */
    public static String getSDKVersion(String prefix) {
        return (prefix == null ? "android" : prefix) + "_8.3.7";
    }
}
