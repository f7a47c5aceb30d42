package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device facts sent to the page with the request parameters.
 */
public class DeviceUtils {

    /**
     * Created when the class loads, so it changes on each process start.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    public static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
    }

    public static String getDeviceType(Context context) {
        return DisplayUtils.isTablet(context) ? "tablet" : "phone";
    }

    /** A stable hash of the Android id, so the id itself is never sent. */
    public static String getDeviceHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into "null", so it still hashes to one fixed name-based
        // UUID.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    /** "wifi", "mobile" or "none"; "unknown" when the state cannot be read. */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No connection gives "none"; any connected network other than Wi-Fi counts as
            // "mobile".
            if (info == null || !info.isConnected()) return "none";
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            // This covers, for example, a SecurityException raised without the network-state
            // permission.
            return "unknown";
        }
    }

    public static String getCountry(Context context) {
        // Comes from the default locale, not the SIM or network, and can be empty.
        return Locale.getDefault().getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Empty when Google Play services cannot tell it, on the main thread, or when the user
     * limited ad tracking.
     */
    public static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.isLimitAdTrackingEnabled() ? "" : info.getId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty string on devices without a telephony service.
        return manager != null ? manager.getNetworkOperatorName() : "";
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** One id per process run. */
    public static String getSessionId() {
        return sessionId;
    }

    public static Point getScreenSize(Context context) {
        return getScreenSize(context, false);
    }

    /** With real set, the full display size including system bars. */
    public static Point getScreenSize(Context context, boolean real) {
        Point size = new Point();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (real) manager.getDefaultDisplay().getRealSize(size);
        else manager.getDefaultDisplay().getSize(size);
        return size;
    }
}
