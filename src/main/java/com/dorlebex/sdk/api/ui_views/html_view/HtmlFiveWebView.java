/*
 * Builds a WebView configured for script-driven HTML content and forwards its visibility changes
 * to a WebPlayerListener. The constructor runs setupWebView, which attaches a VisibilityObserver
 * to this view. It then sets scrollbars, background, storage, security and layout by API level and
 * shared preferences. It also applies a baseline through applyJsonSettings with an empty object,
 * and callers can run that method again later to override those defaults from JSON. The empty
 * scroll overrides stop scrollTo and computeScroll from doing anything and make overScrollBy
 * report no overscroll, while clearContent resets the view for reuse.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorlebex.sdk.api.general.VisibilityListener;
import com.dorlebex.sdk.api.general.VisibilityObserver;
import com.dorlebex.sdk.api.general.utils.DebugUtils;
import com.dorlebex.sdk.api.players.web_player.WebPlayerListener;

import org.json.JSONObject;

//WebView preconfigured for HTML5 content that reports its visibility changes.
@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressLint({ "SetJavaScriptEnabled" })
public class HtmlFiveWebView extends WebView {

    private final static String TAG = "HtmlFiveWebView";
    // Created once in setupWebView and kept for the view's life; it is the only source of
    // visibility events for this view.
    private VisibilityObserver visibilityObserver;
    // Receives the forwarded visibility flag; when null, changes are still tracked but not
    // reported.
    private WebPlayerListener visibilityListener;

    public HtmlFiveWebView(Context context) {
        super(context);

        try {
            // Setup failures are logged and swallowed so the view can still be built; the rest of
            // the setup is skipped, but the mixed-content setting below still runs.
            setupWebView(context);
        }
        catch (Exception e) {
            Log.d(TAG, "HtmlFiveWebView | Constructor | Exception: " + e.getLocalizedMessage());
        }
        // Applied after setup too, so a secure page never loads plain HTTP scripts or frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


    }


    private void setupWebView(Context context) {

        // The guard keeps a repeated setup call from creating a second observer with its own
        // attach listener.
        if (this.visibilityObserver == null) {
            this.visibilityObserver = new VisibilityObserver(this);

            this.visibilityObserver.setVisibilityListener(new VisibilityListener() {

                @Override
                public void onVisibilityChanged(boolean isVisible) {
                    // The field is read when the callback fires, so setWebViewVisibilityListener
                    // works whether it is called before or after setup.
                    if (visibilityListener != null) {
                        visibilityListener.onVisibilityChanged(isVisible);
                    }
                }

            });

        }

        setVerticalScrollBarEnabled(false);

        setHorizontalScrollBarEnabled(false);

        // Provisional; the layout algorithm is chosen again at the end of this method.
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        int apiLevel = Build.VERSION.SDK_INT;

        if (apiLevel >= Build.VERSION_CODES.KITKAT) {

            // setWebContentsDebuggingEnabled is static, so the shared debug flag affects every
            // WebView in the process, not just this one.
            setWebContentsDebuggingEnabled(DebugUtils.debugEnabled);
        }

        setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        // Black with alpha 1 of 255: a background that is almost, but not fully, transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        setFocusableInTouchMode(true);

        setFocusable(true);

        if (apiLevel < Build.VERSION_CODES.M) {

            setAnimationCacheEnabled(true);

        }

        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {

            setBackground(null);
            getRootView().setBackground(null);

        } else {

            getRootView().setBackgroundDrawable(null);

        }

        String dbPath = null;

        // Before KITKAT the database path is set explicitly to the app's private "database"
        // directory.
        if (apiLevel < Build.VERSION_CODES.KITKAT) {

            dbPath = context.getDir("database", Context.MODE_PRIVATE).getPath();

            getSettings().setDatabasePath(dbPath);
        }

        getSettings().setDatabaseEnabled(true);

        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            getSettings().setAppCacheMaxSize(Long.MAX_VALUE);

        }
        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            getSettings().setEnableSmoothTransition(true);

        }
        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        }

        getSettings().setBuiltInZoomControls(false);

        getSettings().setDisplayZoomControls(false);

        getSettings().setGeolocationDatabasePath(context.getFilesDir().toString());

        getSettings().setAllowContentAccess(false);

        getSettings().setDefaultTextEncodingName("utf-8");

        getSettings().setGeolocationEnabled(true);

        getSettings().setSupportMultipleWindows(false);

        // enable JavaScript
        getSettings().setJavaScriptEnabled(true);

        // enable popups from js

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getSettings().setBlockNetworkImage(false);

        // The "settings" preferences file supplies the plugin mode and the text-reflow choice used
        // below.
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // A stored 0 turns plugins off, 1 sets them on demand and 2 turns them on; any other
            // value leaves the WebView default.
            switch (sharedPreferences.getInt("enableflash", 0)) {

                case 0:
                    getSettings().setPluginState(WebSettings.PluginState.OFF);
                    break;

                case 1:
                    getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                    break;

                case 2:
                    getSettings().setPluginState(WebSettings.PluginState.ON);
                    break;

            }

        }

        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            getSettings().setSavePassword(false);

        }

        // With an empty object every optBoolean and optInt falls back to its default: DOM storage
        // and file access on, zoom off, no cache and a hardware layer. The explicit calls after
        // this line set the same values again.
        applyJsonSettings(new JSONObject());

        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            getSettings().setMediaPlaybackRequiresUserGesture(false);

        }

        getSettings().setDomStorageEnabled(true);

        getSettings().setAllowFileAccess(true);

        getSettings().setSupportZoom(false);

        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {

            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);

        }

        getSettings().setSaveFormData(false);
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {

            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }


        // The constructor applies this same mixed-content rule again after setup.
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        // A stored "textreflow" of true selects NARROW_COLUMNS. Otherwise KITKAT and later try
        // TEXT_AUTOSIZING and fall back to NORMAL if it throws IllegalArgumentException.
        if (sharedPreferences.getBoolean("textreflow", false)) {

            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        } else {

            if (apiLevel >= Build.VERSION_CODES.KITKAT) {

                try {

                    getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    // Returns early so the NORMAL fallback below does not overwrite
                    // TEXT_AUTOSIZING.
                    return;

                } catch (IllegalArgumentException exception) {

                }

            }

            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
    }


    // Stops loading, clears the back/forward history and child views, and drops the drawing cache.
    // It is synchronized, so concurrent callers on one instance run one at a time.
    public synchronized void clearContent() {
        loadUrl("");
        stopLoading();
        clearHistory();
        removeAllViews();
        destroyDrawingCache();
    }


    /**
     * Applies the web view settings given in the JSON object;
     * missing keys take their default values.
     *
     * @param response Settings object.
     */
    public void applyJsonSettings(JSONObject response) {
        // A null response skips every key but still reaches the background reset at the end.
        if (response != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // Key names must match the sender's spelling exactly; optBoolean returns the
                // default for a missing key or for a value it cannot read as a boolean.
                getSettings().setMediaPlaybackRequiresUserGesture(response.optBoolean("setMediaPlaybackRequiersGesture", false));

            }

            getSettings().setDomStorageEnabled(response.optBoolean("setDomStorageEnabled", true));

            getSettings().setAllowFileAccess(response.optBoolean("setAllowFileAccess", true));

            getSettings().setSupportZoom(response.optBoolean("setZoomSupport", false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                getSettings().setAllowFileAccessFromFileURLs(response.optBoolean("setAllowFileAccessFromFileUrls", false));
                getSettings().setAllowUniversalAccessFromFileURLs(response.optBoolean("setAllowUniversalAccessFromFileURLs", false));

                // Applied only on JELLY_BEAN and later: true or a missing key gives a hardware
                // layer, and false gives a software layer.
                if (response.optBoolean("setHardwareAcceleration", true)) {

                    setLayerType(View.LAYER_TYPE_HARDWARE, null);

                } else {

                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                }
            }

            getSettings().setSaveFormData(response.optBoolean("setSaveFormData", false));
            getSettings().setLoadWithOverviewMode(response.optBoolean("setLoadWithOverviewMode", false));
            getSettings().setUseWideViewPort(response.optBoolean("setUseWideViewPort", false));
            // The integer is passed straight to setCacheMode; a missing key gives LOAD_NO_CACHE.
            getSettings().setCacheMode(response.optInt("setCacheMode", WebSettings.LOAD_NO_CACHE));

            // Only the presence of the key is tested; the colour applied is the fixed alpha-1
            // black, not the value from the JSON.
            if (response.has("setBackgroundColor")) {

                try {

                    setBackgroundColor(Color.argb(1, 0, 0, 0));

                } catch (Exception e) {
                }

            }

        }

        // Runs for null input too, so every call ends with the nearly transparent background.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    // The empty body replaces WebView's scroll-step computation, so nothing happens when the view
    // asks for its next scroll frame.
    @Override
    public void computeScroll() {
    }

    // Only delegates; focus-based visibility comes from the VisibilityObserver's window focus
    // listener.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    // Always returns false without calling super, so no overscroll offset is applied.
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }

    // The empty body means calls to scrollTo, including those made through scrollBy, leave the
    // scroll position unchanged.
    @Override
    public void scrollTo(int x, int y) {
    }


    // Reached through the forwarding callback that setupWebView installs on the observer.
    public void setWebViewVisibilityListener(WebPlayerListener listener) {
        this.visibilityListener = listener;
    }


}
