// Stand-in for the IronSource SDK's holder of the activity that its full-screen ads show over.
package com.ironsource.environment;

import android.app.Activity;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();
    private Activity activity;

    public static ContextProvider getInstance() {
        return instance;
    }

    public void updateActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getCurrentActiveActivity() {
        return activity;
    }
}
