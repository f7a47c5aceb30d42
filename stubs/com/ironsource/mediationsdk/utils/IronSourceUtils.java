// Stand-in for the IronSource SDK's utilities: only the version the project reads.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.2.1";
    }
}
