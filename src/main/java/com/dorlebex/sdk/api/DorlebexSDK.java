package com.dorlebex.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.general.DorlebexEvent;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.server_connect.ResponseCallback;
import com.dorlebex.sdk.api.server_connect.ServerConnector;
import com.dorlebex.sdk.api.server_connect.ServerResponse;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * SDK entry. initialize checks the publisher id and token with the ad server and stores the
 * settings it answers. The result is posted on EventBus, on the main thread, as a DorlebexEvent:
 * 1 initialised, 2 no server result, 3 validation exception.
 */
public class DorlebexSDK {

    private static final String SDK_VERSION = "8.9.7";

    private static boolean initialised;
    private static String publisherID;
    private static String authToken;
    private static String appId;

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static String getPublisherID() {
        return publisherID;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /** The app id the server registered for the publisher; null when it sent none. */
    public static String getAppId() {
        return appId;
    }

    public static void setLoggingEnabled(boolean enabled) {
        DorlebexLog.loggingEnabled = enabled;
    }

    /**
     * Empty input fails at once with event 3 and sends no request; otherwise the result comes
     * later through the callback.
     */
    public static void initialize(Activity activity, final String publisherId, final String token) {
        if (TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(token)) {
            DorlebexLog.logError("DorlebexSDK | initialize needs a publisher id and a token.");
            postEvent(3);
            return;
        }
        ServerConnector.getInstance(activity).initSdk(publisherId, token, new ResponseCallback<JSONObject>() {
            @Override
            public void onFailure() {
                postEvent(2);
            }

            @Override
            public void onResponse(ServerResponse<?> response) {
                JSONObject answer = (JSONObject) response.getData();
                JSONObject settings = answer.optJSONObject("settings");
                // Anything other than status "ok" with a settings object is a refusal, and it
                // changes nothing stored by an earlier success.
                if (!"ok".equals(answer.optString("status")) || settings == null) {
                    DorlebexLog.logError("DorlebexSDK | init refused: " + answer.optString("message"));
                    postEvent(3);
                    return;
                }
                // Settings go in before the flag is raised; a second successful init replaces the
                // settings and the ids.
                DatabaseManager.getInstance().setSettings(settings);
                publisherID = publisherId;
                authToken = token;
                // The null fallback makes getAppId return null, not an empty string, when the key
                // is missing.
                appId = answer.optString("app_id", null);
                initialised = true;
                DorlebexLog.logInfo("DorlebexSDK | initialised, SDK " + SDK_VERSION);
                postEvent(1);
            }
        });
    }

    /**
     * Always posted through the main looper, even from the main thread, so subscribers hear of it
     * only after the current call returns.
     */
    private static void postEvent(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DorlebexEvent(code));
            }
        });
    }
}
