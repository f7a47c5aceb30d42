// Stand-in for the InMobi SDK's entry point: its version and the start the adapter makes.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    private static String accountId;

    public static String getVersion() {
        return "10.1.2";
    }

    /** Starts the SDK for the account; ads load only after the start. */
    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static boolean isSDKInitialized() {
        // Any non-null account id counts as started.
        return accountId != null;
    }
}
