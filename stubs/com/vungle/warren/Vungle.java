// Stand-in for the Vungle SDK's start: the one the adapter makes; banners are built with its context.
package com.vungle.warren;

import android.content.Context;

public class Vungle {
    private static Context context;

    public static void init(Context context) {
        Vungle.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
