/*
 * Hosts an HTML ad creative in a WebView and registers this view with the page's JavaScript as a
 * bridge object, so the page and the host app can call each other. Java drives the page through
 * runJavascript, which posts each call to the main thread and evaluates it (loadBanner,
 * showBanner, startAd, the VAST controls). The page answers through the @JavascriptInterface
 * methods, which arrive off the main thread and are either posted to mainHandler or turned into
 * numbered Messages on uiHandler that dispatchMessage forwards to the HtmlWebViewListener. Clicks
 * from the page reach AdClickHandler, a Play store launch or a confirmed browser intent through
 * shouldOverrideUrlLoading, simulateClick or forwardToGooglePlay, and blockClicks and clickAllowed
 * can suppress them. setData, setStyleID, setWidgetType and setInFocusActivityContext supply the
 * ad item, the event labels and the Activity used for dialogs and launches, and loadAd loads the
 * creative from a URL or from CacheManager.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.events.EventParams;
import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.dialogs.DialogUtils;
import com.dorlebex.sdk.api.dialogs.InfoDialog;
import com.dorlebex.sdk.api.general.AdClickHandler;
import com.dorlebex.sdk.api.general.GeneralSetting;
import com.dorlebex.sdk.api.general.cache.CacheManager;
import com.dorlebex.sdk.api.general.database.AdDatabase;
import com.dorlebex.sdk.api.general.enums.ItemType;
import com.dorlebex.sdk.api.general.enums.SettingType;
import com.dorlebex.sdk.api.general.utils.AdFormat;
import com.dorlebex.sdk.api.general.utils.DebugUtils;
import com.dorlebex.sdk.api.general.utils.DeviceUtils;
import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.general.utils.ParamHelper;
import com.dorlebex.sdk.api.general.utils.RequestParams;
import com.dorlebex.sdk.api.players.web_player.WebPlayerListener;
import com.dorlebex.sdk.api.server_connect.ServerConnector;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdItemRecord;
import com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView;
import com.dorlebex.sdk.api.ui_views.one_item_view.OneItemClickListener;
import com.dorlebex.sdk.api.ui_views.web_view_clients.WebChromeClientImpl;

import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlAdView extends RelativeLayout {

    protected static final String TAG = "HtmlAdView";
    /**
     * When true, every finished page load asks the page to measure its body and call resize with
     * that size, so the view takes the creative's dimensions; it is set through setAllowJSResize.
     */
    private boolean allowJsResize = false;

    /**
     * Activity given to setInFocusActivityContext, used for dialogs, video, orientation and click
     * handling. It may be null or cleared by the garbage collector, so each use checks get() and
     * then either skips the action or falls back to getContext().
     */
    protected SoftReference<Context> activityRef;
    /**
     * Set to null by destroyWebView, so the methods that touch it afterwards check for null first.
     */
    public HtmlFiveWebView webView;
    /**
     * Content URL taken from setData or from the last uncached loadAd. It is also the key under
     * which ParamHelper stores and reads the page's local parameters, and the URL that reloadAd
     * loads again.
     */
    protected String url;
    protected LoadingProgressView loadingView;
    protected HtmlWebViewListener htmlListener;
    /**
     * Main-looper handler created in initMessageHandler. Bridge methods send it the message codes
     * declared further down, and each message ends up in dispatchMessage.
     */
    protected Handler uiHandler;

    protected AdItem adItem;
    protected String styleId;
    /**
     * Passed with every event and click report. The CLOSE case compares it against the
     * interstitial setting values to decide which close event to post.
     */
    protected String widgetType = "";

    /**
     * Lets only one simulated item click run at a time. simulateItemClick clears it before handing
     * the item to AdClickHandler, and the click callback's onFinished sets it back.
     */
    protected boolean clickAllowed = true;

    /**
     * JavaScript bridge calls arrive on a WebView background thread, not the UI thread, so every
     * step that touches views, dialogs or activities is posted through this handler.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One-shot listener: the CREATIVE_LOADED case calls it once and then sets it to null, so later
     * page loads do not report init again.
     */
    protected SdkInitListener sdkInitListener;
    /**
     * Each of these four listeners is a single slot. It is set just before the matching JavaScript
     * call and read when the page answers, so a second request made before the first answer
     * replaces the earlier listener.
     */
    private BannerLoadListener loadListener;
    private BannerShowListener showListener;
    private AdvertiserIdListener advertiserIdListener;
    private UrlResponseListener urlListener;

    /**
     * Last non-http URL that reached the override handling. It is reset to empty whenever loadAd
     * loads an uncached URL.
     */
    private String lastOverrideUrl = "";
    /**
     * While true, navigations from the page are consumed without action and forwardToGooglePlay is
     * ignored. simulateClick does not check it.
     */
    private boolean blockClicks = false;

    /**
     * When clearCache is true, the new WebView's cache and history are wiped right after it is
     * created and before any listener or bridge is attached.
     */
    public HtmlAdView(Context context, boolean clearCache) {
        super(context);
        initViews(clearCache);
    }

    /**
     * Exposed to the page so the creative can turn its own link handling off and on. Each loadAd
     * sets it back to false.
     */
    @JavascriptInterface
    public void setBlockClick(final boolean shouldBlock) {
        blockClicks = shouldBlock;
    }

    /**
     * Initialize views
     */
    private void initViews(boolean clearCache) {
        // The handler has to exist before the WebView client is attached, because the client's
        // page callbacks send messages to uiHandler. The loading view is added after the WebView
        // so that it draws on top of it.
        initMessageHandler();
        setupWebView(clearCache);
        initLoadingView();
    }

    private void setupWebView(boolean clearCache) {
        this.webView = new HtmlFiveWebView(this.getContext());
        // Clearing happens before anything is loaded, so the first page of this view never comes
        // from an earlier cache.
        if (clearCache) this.clearWebCache();

        // Tells the page when the WebView becomes visible or hidden by calling its focus() or
        // blur() function, letting the creative pause or resume itself.
        webView.setWebViewVisibilityListener(new WebPlayerListener() {
            @Override
            public void onVisibilityChanged(boolean isViewVisible) {
                if (isViewVisible) {
                    HtmlAdView.this.runJavascript("javascript:focus()");
                } else {
                    HtmlAdView.this.runJavascript("javascript:blur()");
                }
            }
        });
        // The bridge is registered before any page loads, because an interface added with
        // addJavascriptInterface only becomes visible to scripts from the next page load onward.
        registerJsBridge();
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {}

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page, including a reload, sends CREATIVE_LOADED; dispatchMessage
                // turns it into onHtmlFinishedLoading and, the first time only, the init listener.
                HtmlAdView.this.uiHandler.sendEmptyMessage(HtmlAdView.CREATIVE_LOADED);
                if (allowJsResize) {
                    DorlebexLog.logDebug("DorlebexBannerPresenter | onPageFinished | calling js.resize");
                    // The page calls back through the bridge's resize method with its body's
                    // bounding box. That call is then handled on the main thread, where a zero
                    // width or height is reported as an error.
                    webView.loadUrl("javascript:DorlebexAndroid.resize(document.body.getBoundingClientRect().width, document.body.getBoundingClientRect().height)");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // START_LOADING becomes onHtmlStartedLoading in dispatchMessage.
                HtmlAdView.this.uiHandler.sendEmptyMessage(HtmlAdView.START_LOADING);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DorlebexLog.logDebug("DorlebexBannerPresenter | onReceivedError: " + errorCode + ", description: " + description);
                // Item and advertiser IDs are attached only when setData has supplied an item;
                // otherwise the error event goes out with empty params.
                EventParams params = new EventParams();
                if (adItem != null) {
                    params.put("ItemID", adItem.getId());
                    params.put("AdvertiserID", adItem.getAdvertiserId());
                }

                // The event detail is built as "code: description", for example "-2:
                // net::ERR_NAME_NOT_RESOLVED", and the failing URL is passed as the label.
                EventTracker.getInstance(HtmlAdView.this.getContext()).logEvent(getContext(),
                        HtmlAdView.this.widgetType,
                        HtmlAdView.this.styleId,
                        EventTracker.EVENT_TYPE_ERROR,
                        params,
                        "WebView Error",
                        String.valueOf(errorCode).concat(": ").concat(description),
                        failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // plain http requests are answered with an empty response
                if (url.startsWith("http://")) {
                    return new WebResourceResponse(null, null, null);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that the navigation is handled, so while clicks
                // are blocked the page simply stays where it is.
                if (blockClicks) return true;
                // Plain http targets are consumed without opening anything, which matches how
                // shouldInterceptRequest and loadAd treat http.
                if (url.startsWith("http://")) {
                    return true;
                } else {
                    // Saved before routing so that getLastOverrideUrl reports it whatever route
                    // the click takes.
                    lastOverrideUrl = url;
                    DorlebexLog.logDebug("DorlebexBannerPresenter | shouldOverrideUrlLoading | url: " + url);
                    // For this one item type the default handling decides, which lets the WebView
                    // navigate to the URL inside itself instead of handing it to the click
                    // routing.
                    if (adItem!=null && adItem.getItemType() != null && adItem.getItemType() == ItemType.ROVIO_ITEM) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        // Every other case goes through handleUrlOverride, which always returns
                        // true, so the WebView keeps showing the creative while the link opens
                        // elsewhere.
                        return HtmlAdView.this.handleUrlOverride(view, url);
                    }
                }
            }
        });
        this.webView.setWebChromeClient(new WebChromeClientImpl());
        this.addView(this.webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void registerJsBridge() {
        // The page reaches every @JavascriptInterface method of this object under the JS_BRIDGE
        // name. Subclasses can override this to register a different object.
        this.webView.addJavascriptInterface(this, JS_BRIDGE);
    }

    /**
     * Hook for subclasses. This version routes the link to handleLinkClick and returns true, so
     * the WebView never navigates itself.
     */
    protected boolean handleUrlOverride(WebView webView, String url) {
        this.handleLinkClick(url);
        return true;
    }

    /**
     * Picks where a clicked link opens. Promoted Play applications go straight to the store. HTML
     * items go to the store only when their raw data flag asks for it, and otherwise to the
     * browser. Any other type, a missing item or a raw-data read that throws ends in
     * openUrlInBrowser.
     */
    protected void handleLinkClick(String url) {
        try {
            if (adItem != null && adItem.getItemType() != null) {
                switch (adItem.getItemType()) {
                    case PROMOTED_PLAY_APPLICATION:
                        openPlayStoreDirect(url);
                        return;
                    case HTML:
                        if (adItem.getRawData() != null) {
                            try {
                                // item data at index 11 tells whether the click opens the store directly
                                if (adItem.getRawData().getJSONObject(11).optBoolean("cpi_play", false)) {
                                    openPlayStoreDirect(url);
                                    return;
                                }
                                openUrlInBrowser(url);
                                return;
                            } catch (Exception e) {
                            }
                        }
                        // Reached when the raw data is null or reading it threw. The switch then
                        // falls through to the browser path below.
                        break;
                    default:
                        break;
                }
            }
            openUrlInBrowser(url);
        } catch (Exception e) {
            // Catches exceptions thrown while starting the store or the browser flow, so a bad
            // link never escapes into the WebView callback.
            DorlebexLog.logErrorTagged(TAG, "Error when trying to open Google Play for promoted app: \n" + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getParams() {
        Context context = this.getContext();
        Point windowSize = DisplayUtils.getWindowSize(context);

        RequestParams.ParamsBuilder builder = new RequestParams.ParamsBuilder();

        builder.setPublisherId(DorlebexSDK.getPublisherID())
                .setAuthToken(DorlebexSDK.getAuthToken())
                .setAppId((DorlebexSDK.getAppId() != null) ? DorlebexSDK.getAppId() : context.getPackageName())
                .setSdkType("4")
                .setSdkVersion(DorlebexSDK.getSDKVersion())
                .setOsVersion(Build.VERSION.SDK_INT)
                .setOsType("android")
                .setBuildType(DebugUtils.buildType)
                .setDeviceType(DeviceUtils.getDeviceType(context))
                .setDeviceHash(DeviceUtils.getDeviceHash(context))
                .setNetworkType(DeviceUtils.getNetworkType(context))
                .setLanguage(Locale.getDefault().getLanguage())
                .setCountry(DeviceUtils.getCountry(context))
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setTimeZone(DeviceUtils.getTimeZone())
                .setScreenDensity(DisplayUtils.getScreenDensity(context))
                .setScreenSize(DisplayUtils.getScreenSizeInches(context))
                .setScreenCategory(DisplayUtils.getScreenCategory(context))
                .setAdvertisingId(DeviceUtils.getAdvertisingId(context))
                .setCarrier(DeviceUtils.getCarrier(context))
                .setOrientation(DeviceUtils.getOrientation(context))
                .setScreenHeight(windowSize.y)
                .setScreenWidth(windowSize.x);

        // Widget type and session ID come after the device block and identify which placement and
        // session the page's requests belong to.
        builder.setWidgetType(this.widgetType)
                .setSessionId(DeviceUtils.getSessionId());

        return builder.build().toString();
    }

    /**
     * Calls JS "loadBanner" method with given banner data as object param and notifies given listener of results
     */
    public void loadBanner(JSONObject bannerData, BannerLoadListener listener) {
        // The listener is stored before the JavaScript call, because the page may answer through
        // invokeJavaBannerLoad before this method returns.
        loadListener = listener;
        // bannerData is concatenated through its toString, so it reaches the page as a JSON object
        // literal argument and not as a quoted string.
        runJavascript("javascript:loadBanner(" + bannerData + ");");
    }

    /** Notifies java of the process of js loading the banner param object */
    @JavascriptInterface
    public void invokeJavaBannerLoad(boolean success, String errorMsgIfFailed) {
        // Runs on the bridge thread; onJsBannerLoad posts the listener calls to the main thread.
        onJsBannerLoad(success, errorMsgIfFailed);
    }

    /** Notifies java of the process of js showing the banner */
    @JavascriptInterface
    public void invokeJavaBannerShow(boolean success, String errorMsgIfFailed) {
        onJsBannerShow(success, errorMsgIfFailed);
    }

    /**
     * Can be called from any thread. The evaluation is always posted to mainHandler, because
     * WebView methods must run on the main thread. When the WebView has been destroyed the posted
     * runnable does nothing.
     */
    public void runJavascript(String jsLine) {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // evaluateJavascript exists only from KitKat onward; older devices run the
                        // same "javascript:" line through loadUrl.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (webView!=null) {
                                webView.evaluateJavascript(jsLine, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        DorlebexLog.logDebug("DorlebexBannerPresenter invokeJSfunction (" + jsLine + ") | evaluateJS return value = " + s);
                                    }
                                });
                            }
                        } else {
                            if (webView!=null) webView.loadUrl(jsLine);
                        }
                    } catch (Exception e) {
                        // If evaluation throws, the same line is retried through loadUrl as a
                        // fallback.
                        if (webView!=null) webView.loadUrl(jsLine);
                    }
                }
            });
        } catch (Exception e) {
            DorlebexLog.logDebug("HtmlViewWrapper | invokeJS exception: " + e.getLocalizedMessage());
        }
    }

    /** Called from JS, calls listener.onLoadSuccess, or listener.onLoadError and then onLoadFinished */
    private void onJsBannerLoad(boolean success, final String errorMsgIfFailed) {
        // An answer with no stored listener, for example a page that calls back without loadBanner
        // having been called, is logged and ignored.
        if (loadListener == null) { DorlebexLog.logError("JS called banner load on Java but the load listener was empty."); return; }
        Log.d("kidozbanner", "onJSBannerLoad called from JS. success = " + success);
        // A successful load calls only onLoadSuccess; onLoadFinished is not called on this path.
        if (success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadListener.onLoadSuccess();
                }
            });
        } else {
            // A failed load calls onLoadError and then onLoadFinished, in that order, inside a
            // single main-thread runnable.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadListener.onLoadError(errorMsgIfFailed);
                    loadListener.onLoadFinished();
                }
            });
        }
    }

    /** Calls JS "showBanner" method and notifies given listener of results */
    public void showBanner(BannerShowListener listener) {
        // As with loadBanner, the listener is stored before the call so that the page's answer
        // through invokeJavaBannerShow finds it.
        this.showListener = listener;
        runJavascript("javascript:showBanner();");
    }

    /** Called from JS, calls listener.onShowSuccess or listener.onShowError */
    private void onJsBannerShow(boolean success, final String errorMsgIfFailed) {
        // With no stored listener, a show answer from the page is logged and dropped.
        if (showListener == null) { DorlebexLog.logError("JS called banner show on Java but the load listener was empty."); return; }
        if (success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showListener.onShowSuccess();
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showListener.onShowError(errorMsgIfFailed);
                }
            });
        }
    }

    /** Calls the JS loadContent function with the given content */
    public void loadContent(String contentId, String contentData) {
        // Both arguments go through toJsString. For example, content ID 7 and data a"b produce
        // loadContent("7","a\"b"), so quotes inside the content cannot end the string literal
        // early.
        runJavascript("javascript:loadContent(" + toJsString(contentId) + "," + toJsString(contentData) + ");");
    }

    private static String toJsString(String value) {
        // JSONObject.quote wraps the text in double quotes and escapes it. String.valueOf turns a
        // null into the four letters null, so a null value reaches the page as the string "null"
        // and not as JavaScript null.
        return JSONObject.quote(String.valueOf(value));
    }

    /** JS can call to read a stored local parameter */
    @JavascriptInterface
    public void getLocalParameter(final String callbackFunction, final String localParamName) {
        try {
            // replyToJs reads the stored value and calls the page's callback with it; any
            // exception here is only logged.
            replyToJs(callbackFunction, localParamName);
        } catch (Exception e) {
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void getParentalLockStatus(final String callbackFunction) {
        try {
            // Errors such as a failing lock-state read are caught and logged, so the page's call
            // never throws back into JavaScript.
            sendParentalLockStatus(callbackFunction);
        } catch (Exception e) {
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    /** JS can call to store a local parameter */
    @JavascriptInterface
    public void onStoreLocalParameter(final String key, final String value, final String scope) {
        try {
            // An unknown scope name makes AdFormat.valueOf throw inside storeLocalParameter, and
            // the catch here turns that into a log line.
            storeLocalParameter(key, value, scope);
        } catch (Exception e) {
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void onAdStateChanged(int adState) {
        // The state number travels in arg1; dispatchMessage maps it onto AdState by position.
        Message message = Message.obtain();
        message.what = AD_STATE_CHANGED;
        message.arg1 = adState;
        uiHandler.sendMessage(message);
    }

    /**
     * JS can notify app that it is done
     */
    @JavascriptInterface
    public void onDone() {
        // Errors are caught and logged, so the page's call never throws back into JavaScript.
        try {
            notifyDone();
        } catch (Exception e) {
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void onSendConversionEvent(String action, String label, String category, String positionIndex, String rewardKey, String rewardValue) {
        try {
            // Numeric arguments arrive as strings and are parsed later on the main thread, where
            // each failed parse becomes 0.
            sendConversionEvent(action, label, category, positionIndex, rewardKey, rewardValue);
        } catch (Exception e) {
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void onSendImpressionEvent(String label, String category, String action, String index) {
        try {
            // Only exceptions that carry a message are logged; others are dropped silently.
            sendImpression(label, category, action, index);
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            if (!TextUtils.isEmpty(message))
                DorlebexLog.logError("onSendImpressionEvent: " + message);
        }
    }

    @JavascriptInterface
    public void playVideo(final String videoURL){
        // Opens the video in an external player as an ACTION_VIEW intent with the video/mp4 type.
        // Nothing happens when no Activity is held, and a device with no matching player only
        // logs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if(activityRef != null && activityRef.get() != null ){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(videoURL), "video/mp4");
                    try {
                        activityRef.get().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DorlebexLog.logErrorTagged(TAG, "playVideo: no app plays " + videoURL);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void onInvokeCloseClick(){
        // CLOSE is handled on the main thread by dispatchMessage, which notifies the listener, may
        // post an interstitial close event and clears the WebView cache.
        uiHandler.sendEmptyMessage(HtmlAdView.CLOSE);
    }

    /**
     * Reads the optional "webview_properties" object from the item's properties and applies it to
     * the WebView. A null argument, a missing or null key, a non-object value or a destroyed
     * WebView all leave the settings as they are.
     */
    private void setAndApplyExternalProperties(JSONObject objProperties) {
        if (objProperties == null) {
            return;
        }

        if (objProperties.has("webview_properties") && !objProperties.isNull("webview_properties")){
            JSONObject webViewPropertiesJson = objProperties.optJSONObject("webview_properties");

            if(webViewPropertiesJson != null && webView != null) {
                webView.applyJsonSettings(webViewPropertiesJson);
            }
        }
    }

    @JavascriptInterface
    public void setDeviceOrientation(final int orientation){
        // The value is an ActivityInfo screen orientation constant, passed through
        // applyOrientation.
        applyOrientation(orientation);
    }

    /**
     * Only an Activity held in activityRef can change orientation; with no Activity the request is
     * ignored.
     */
    protected void applyOrientation(final int orientation){
        if(activityRef != null && activityRef.get() != null){
            if(activityRef.get() instanceof Activity){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fixed landscape is widened to sensor landscape so that the device can
                        // still flip between the two landscape sides; every other constant is
                        // applied as given.
                        int newOrientation = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : orientation ;
                        ((Activity)activityRef.get()).setRequestedOrientation(newOrientation);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void onViewReady2() {
        // LOADED_CALLBACK becomes onLoadedCallback on the listener, on the main thread.
        uiHandler.sendEmptyMessage(LOADED_CALLBACK);
    }

    @JavascriptInterface
    public void sendEvent(final String type, final String category, final String action, final String label, final String jsonData){
        // category and action must both be non-null, otherwise sendCustomEvent logs nothing.
        sendCustomEvent(type, category, action, label, jsonData);
    }

    public void getAdvertiserId() {
        // The page is expected to answer through onGetAdvertiserId, which hands the ID to the
        // current advertiserIdListener.
        runJavascript("javascript:getAdvertiserId();");
    }

    @JavascriptInterface
    public void onGetAdvertiserId(String advertiserId) {
        // Runs on the bridge thread, so the listener is called off the main thread. With no
        // listener the ID is dropped.
        if (advertiserIdListener != null) advertiserIdListener.onAdvertiserId(advertiserId);
    }

    /**
     * Replaces any earlier pending listener; openUrlInBrowser also uses this slot, so a browser
     * click made while a request is pending takes over the answer.
     */
    public void requestAdvertiserId(AdvertiserIdListener listener) {
        this.advertiserIdListener = listener;
        getAdvertiserId();
    }


    @JavascriptInterface
    public void onInvokeAboutClick(){
        // The info dialog needs a view and an Activity, so showAbout posts the work to the main
        // thread.
        showAbout();
    }

    protected void showAbout(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showInfoDialog();
            }
        });
    }

    @JavascriptInterface
    public void onInvokeParentalClick(){
        // The parental dialog is built on the main thread and only when an Activity is held.
        showParentalLock();
    }

    protected void showParentalLock(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showParentalDialog();
            }
        });
    }

    /**
     * fullFunctionLine must be complete JavaScript, for example someFn('x');. Only the
     * "javascript:" prefix is added here, and the page is expected to answer through
     * onInvokeUrlResponse.
     */
    public void invokeJsWithCallback(String fullFunctionLine, UrlResponseListener listener) {
        this.urlListener = listener;
        runJavascript("javascript:" + fullFunctionLine);
    }

    @JavascriptInterface
    public void onInvokeUrlResponse(String result) {
        // Delivered on the bridge thread to whichever listener invokeJsWithCallback stored last.
        if (urlListener != null) urlListener.onUrlResponse(result);
    }

    /**
     * Starting or stopping the animation touches a view, so it is posted to the main thread.
     */
    protected void toggleLoadingView(final boolean isLoading){
        if(loadingView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isLoading){
                        loadingView.startLoadingAnimation();
                    } else {
                        loadingView.stopLoadingAnimation();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void onInvokeMaximize(){
        // Posted to the main thread before the listener's onMaximize is called.
        notifyMaximize();
    }

    public void notifyWidgetOpen(String widgetName){
        // The name is quoted with toJsString; a null name sends nothing.
        if (widgetName != null) runJavascript("javascript:dorlebexOnWidgetOpen(" + toJsString(widgetName) + ");");
    }

    @JavascriptInterface
    public void sendURLEvent(String eventURL){

        // Runs on the bridge thread; the page can report a tracking URL to ServerConnector without
        // any main-thread hop.
        ServerConnector.getInstance(getContext()).sendUrlEvent(getContext(), eventURL, null);
    }

    /**
     * Set html width and height according to javascript descripiton property
     *
     * @param width  - content width
     * @param height - content height
     */
    @JavascriptInterface
    public void resize(final float width, final float height) {
        // Sizes come from the page in density-independent units and are converted to pixels on the
        // main thread, because layout params may only change there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DorlebexLog.logDebugTagged("HtmlViewWrapper","resize: w= "+width+", h= "+height);
                // A zero dimension, for example resize(320, 0) from an empty body, is treated as a
                // failed creative: the listener gets onErrorReceived and the size is left
                // unchanged.
                if (width == 0 || height == 0) {
                    if (htmlListener != null) htmlListener.onErrorReceived();
                    DorlebexLog.logErrorTagged(TAG,"JS called resize with width = "+width+", height = "+height);
                    return;
                }
                ViewGroup.LayoutParams params = getLayoutParams();

                // The float pixel values are truncated to whole pixels by the int casts.
                params.width = (int) DisplayUtils.convertDpToPx(width);
                params.height = (int) DisplayUtils.convertDpToPx(height);

                setLayoutParams(params);
                // The new size takes effect through setLayoutParams; postInvalidate also asks for
                // a redraw.
                postInvalidate();
            }
        });
    }

    /** Call from the Java to invoke the startAd() in JS (should only be called when this Widget's view is currently being shown). */
    public void startAd() {
        // The view should be on screen before this is called, since the page starts its ad as soon
        // as startAd runs.
        runJavascript("javascript:startAd();");
    }

    /**
     * Scope must be the exact name of an AdFormat constant. A null scope makes valueOf throw a
     * NullPointerException and any other unknown name an IllegalArgumentException, both before
     * anything is posted.
     */
    protected void storeLocalParameter(final String key, final String value, final String scope){
        // Read here, so a format the page gets wrong fails the bridge call and not the main thread.
        final AdFormat format = AdFormat.valueOf(scope);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The value is stored under the widget type and the current content URL, the same
                // keys replyToJs later uses to read it back.
                ParamHelper.storeParameter(getContext(), widgetType, HtmlAdView.this.url, key, value, format);
            }
        });
    }

    @JavascriptInterface
    public void toggleLoadingState(String isLoadingStr){
        try {
            // parseBoolean never throws: "true" in any letter case gives true, and every other
            // string, null included, gives false.
            boolean isLoading = Boolean.parseBoolean(isLoadingStr);

            toggleLoadingView(isLoading);
        } catch (Exception e) {
            DorlebexLog.logErrorTagged(TAG, "Error when trying to parse isLoading parameter: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void notifyIsAdReady(final boolean isAdReady, String adProperties){
        // The ad properties string is parsed as JSON later, on the main thread, in
        // dispatchMessage.
        notifyAdReady(isAdReady, adProperties);
    }

    protected void notifyAdReady(boolean isAdReady, String adProperties){
        Message message = Message.obtain();
        message.what = IS_AD_READY;
        message.arg1 = isAdReady ? 1 : 0;
        // A null properties string leaves obj empty, so the listener receives null properties.
        if(adProperties != null) message.obj = adProperties;
        uiHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void notifyIsVastAdReady(final boolean isAdReady){
        // Overload without properties; the listener receives null properties.
        notifyVastAdReady(isAdReady);
    }

    protected void notifyVastAdReady(boolean isAdReady){
        Message message = Message.obtain();
        message.what = IS_VAST_AD_READY;
        message.arg1 = isAdReady ? 1 : 0;
        uiHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void notifyIsVastAdReady(final boolean isAdReady, final String vastProperties){
        notifyVastAdReadyWithProps(isAdReady, vastProperties);
    }

    protected void notifyVastAdReadyWithProps(boolean isAdReady, String adProperties){
        Message message = Message.obtain();
        message.what = IS_VAST_AD_READY;
        message.arg1 = isAdReady ? 1 : 0;
        // The properties string is parsed in the IS_VAST_AD_READY case, and text that is not valid
        // JSON also reaches the listener as null.
        if(adProperties != null) message.obj = adProperties;
        uiHandler.sendMessage(message);
    }

    /**
     * The spinner is a square of 35% of the shorter screen side, centred over the WebView. On a
     * 1080x1920 screen that is 378 px; onSizeChanged later resizes it to the view's own size.
     */
    private void initLoadingView(){
        loadingView = new LoadingProgressView(this.getContext());

        Point windowSize = DeviceUtils.getScreenSize(this.getContext());

        int size = (int) (Math.min(windowSize.x, windowSize.y) * 0.35f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(CENTER_IN_PARENT);
        this.addView(loadingView,params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Uses the view's new size rather than the screen's. A 320x50 view gives a 17 px spinner:
        // 50 * 0.35 = 17.5, truncated by the cast.
        int size = (int) (Math.min(w, h) * 0.35f);

        if(this.loadingView != null) {

            this.loadingView.getLayoutParams().height = size;
            this.loadingView.getLayoutParams().width = size;
            // The circle's stroke width follows the new size, so the spinner keeps its proportions
            // when the view shrinks or grows.
            this.loadingView.setCircleWidthRelativeToSize(size);
        }
    }

    public void pauseVast() {
        // The pause, resume and stop calls only reach the page's VAST player functions; nothing
        // else changes in this view.
        runJavascript("javascript:pauseVastAd();");
    }

    public void resumeVast() {

        runJavascript("javascript:resumeVastAd();");
    }

    public void stopVast() {

        runJavascript("javascript:stopVastAd();");
    }

    public void clearWebCache() {
        if (webView != null) {
            // Passing true also clears files on disk, and clearing history drops the back stack of
            // earlier creatives. With a destroyed WebView this does nothing.
            webView.clearCache(true);
            webView.clearHistory();
        }
    }

    public void showLoadingView(){
        // Unlike toggleLoadingView these calls are not posted, so they must be made on the main
        // thread.
        if(loadingView != null)
            loadingView.startLoadingAnimation();
    }

    public void hideLoadingView(){
        if(loadingView != null)
            loadingView.stopLoadingAnimation();
    }

    /**
     * The event is logged on the main thread. An index that is not a number, such as "abc", gives
     * position 0, while "3" gives 3.
     */
    protected void sendImpression(final String label, final String category, final String action, final String index){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                try {
                    position = Integer.parseInt(index);
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged(TAG, "Error when trying to parse positionIndex: " + e.getMessage());
                }

                EventTracker.getInstance(getContext()).logImpression(getContext(),
                        HtmlAdView.this.widgetType,
                        HtmlAdView.this.styleId,
                        EventTracker.EVENT_IMPRESSION,
                        category,
                        action,
                        label,
                        position);
            }
        });
    }

    protected void setParentalLockState(final boolean isInParental){
        // The flag is sent as the quoted text 'true' or 'false', not as a JavaScript boolean, so
        // the page must compare it as a string.
        runJavascript("javascript:dorlebexOnParentalLockStateChanged('" + isInParental + "');");
    }

    /**
     * Intentionally empty here; the method only exists so that subclasses can take the listener.
     */
    public void setViewPagerItemClickListener(OneItemClickListener listener){}

    @JavascriptInterface
    public void onRewarded(){
        // Sent as a message so that onRewarded reaches the listener on the main thread, in order
        // with the other page events.
        Message message = Message.obtain();
        message.what = REWARDED;
        uiHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void onRewardedVideoStarted(){
        // Sent as a message so that onRewardedVideoStarted reaches the listener on the main
        // thread.
        Message message = Message.obtain();
        message.what = START_REWARDED_VIDEO;
        uiHandler.sendMessage(message);
    }

    protected void showInfoDialog(){
        // The dialog gets half of the screen's size on each axis, read through DisplayUtils with
        // the flag true for one axis and false for the other.
        int[] screenSizeArray = {(int)(DisplayUtils.getScreenSize(getContext(), true) * 0.5f),
                (int)(DisplayUtils.getScreenSize(getContext(), false) * 0.5f)};

        if(activityRef != null && activityRef.get() != null){
            InfoDialog infoDialog = new InfoDialog(activityRef.get(), screenSizeArray);
            infoDialog.openDialog();
        }

    }

    protected void showParentalDialog(){

        if(activityRef != null && activityRef.get() != null){
            // The parental dialog is shown at half width and half height. Both of its callbacks
            // push the current lock state to the page.
            DialogUtils.showParentalLockDialog(
                    activityRef.get(),
                    false,
                    0.5f,
                    0.5f,
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onDialogDismissed() {
                            updateParentalLockState();
                        }
                        @Override
                        public void onPasswordChecked(boolean isCorrect) {
                            updateParentalLockState();
                        }
                    });
            // Also sent right after the dialog opens, so the page learns the current state without
            // waiting for a dismiss or a password answer.
            updateParentalLockState();
        }
    }

    protected void updateParentalLockState(){
        try {
            // A failed read is caught below, and in that case the page gets no update.
            boolean isInParental = DialogUtils.isParentalLockActive(getContext());
            setParentalLockState(isInParental);
        } catch(Exception e){
            DorlebexLog.logErrorTagged(TAG, "Error when trying to load parental lock image: " + e.getMessage());
        }
    }

    protected void notifyMaximize(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no HTML listener the maximize request is dropped.
                if (htmlListener != null) htmlListener.onMaximize();
            }
        });
    }

    protected void notifyDone(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no HTML listener the page's done signal is dropped.
                if(htmlListener != null) htmlListener.onDone();
            }
        });
    }

    @JavascriptInterface
    public void toggleWidgetState(final boolean shouldShow) {
        // A zero delay still queues the listener call on the main looper, moving it off the bridge
        // thread.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (htmlListener != null) htmlListener.onToggleWidgetState(shouldShow);
            }
        }, 0);
    }

    /**
     * Message codes handled by dispatchMessage. Each value must stay unique, because the switch
     * matches on them; the numbers are ordered by declaration, not by value.
     */
    protected static final int CREATIVE_LOADED = 0;
    protected static final int START_LOADING = 1;
    protected static final int VIEW_READY = 2;
    protected static final int CLOSE = 3;
    protected static final int LOAD_ERROR = 4;
    protected static final int IS_VAST_AD_READY = 5;
    protected static final int IS_AD_READY = 9;

    protected static final int AD_STATE_CHANGED = 8;

    protected static final int REWARDED = 6;

    protected static final int START_REWARDED_VIDEO = 7;
    protected static final int LOADED_CALLBACK = 10;

    /**
     * Global name under which the page reaches this object.
     */
    private static final String JS_BRIDGE = "DorlebexAndroid";

    /**
     * Last state reported by the page through onAdStateChanged; it starts as stopped.
     */
    protected AdState adState = AdState.AD_STOPED;

    public String getWidgetType(){
        return widgetType;

    }

    public void setWidgetType(String widgetType)
    {
        this.widgetType = widgetType;
    }

    /**
     * Builds an AdItem from a two-part JSON array sent by the page and runs it through
     * AdClickHandler as a real click. Parsing and the click both happen on the main thread, and a
     * null array does nothing.
     */
    protected void simulateItemClick(String dataArray, int viewIndex) {

        if (dataArray == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                AdItem clickedItem = null;

                try {

                    // Expected shape: an array of key names, then an array of values. For example
                    // [["id","name"],["42","Game"]] maps id to index 0 and name to index 1, and
                    // AdItem reads its values by those positions.
                    JSONArray container = new JSONArray(dataArray);

                    if (container.length() > 1) {

                        JSONArray keys = container.getJSONArray(0);
                        // A LinkedHashMap keeps the keys in the order the page sent them; if a key
                        // name repeats, the later index wins.
                        HashMap<String, Integer> keyIndex = new LinkedHashMap<String, Integer>();

                        if (keys != null && keys.length() > 0) {
                            for (int i = 0; i < keys.length(); i++) {

                                keyIndex.put(keys.getString(i), i);
                            }
                        }

                        if (!keyIndex.isEmpty()) {

                            JSONArray itemJSONData = container.getJSONArray(1);

                            if (itemJSONData != null) {

                                clickedItem = new AdItem(itemJSONData, keyIndex);
                            }
                        }
                    }

                } catch (JSONException e) {
                    String message = e.getLocalizedMessage();
                    if (!TextUtils.isEmpty(message)) {
                        DorlebexLog.logError(message);
                    }
                }

                // An array with fewer than two parts, an empty key list or JSON that fails to
                // parse leaves no item, so no click happens.
                if (clickedItem != null) {

                    // A click that arrives while an earlier one is still being handled is dropped.
                    if (!clickAllowed) {
                        return;
                    }

                    clickAllowed = false;

                    if (activityRef != null && activityRef.get() != null) {

                        // The true argument and the callback differ from the store and
                        // promoted-app paths, which pass false and no callback.
                        AdClickHandler.handleItemClick(activityRef.get(),
                                clickedItem,
                                HtmlAdView.this.widgetType,
                                HtmlAdView.this.styleId,
                                viewIndex,
                                true,
                                new AdClickHandler.ClickCallback() {
                                    @Override
                                    public void onFinished() {
                                        // Re-enables clicks once the click handler reports that it
                                        // is finished.
                                        clickAllowed = true;
                                    }
                                });
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void simulateClick(final String dataArray,final int viewIndex)
    {
        // The parse and the click run later in a posted runnable, so this catch only covers
        // problems while posting.
        try {
            simulateItemClick(dataArray, viewIndex);

        } catch(Exception e){
            String message = e.getLocalizedMessage();
            if(!TextUtils.isEmpty(message))
                DorlebexLog.logError(message);
        }
    }

    protected void sendCustomEvent(final String type,final String category,final String action, final String label,final String jsonData) {

        // Both category and action are required; otherwise nothing is posted or logged.
        if(category != null && action != null) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    DorlebexLog.logDebugTagged("ALEX","type = "+type);
                    DorlebexLog.logDebugTagged("ALEX","category = "+category);
                    DorlebexLog.logDebugTagged("ALEX","action = "+action);
                    DorlebexLog.logDebugTagged("ALEX","label = "+label);
                    DorlebexLog.logDebugTagged("ALEX","jsonData = "+jsonData);
                    DorlebexLog.logDebugTagged("ALEX","mStyleId = "+styleId);
                    DorlebexLog.logDebugTagged("ALEX","mWidgetType = "+widgetType);
                    EventParams eventsParams = new EventParams();
                    // The event params carry the action type marker first and then, when present,
                    // the page's raw JSON text as a second entry.
                    eventsParams.add(EventTracker.EVENT_TYPE_ACTION);

                    if (jsonData != null) {
                        eventsParams.add(jsonData);
                    }

                    EventTracker.getInstance(HtmlAdView.this.getContext()).logEvent(getContext(),
                            HtmlAdView.this.widgetType,
                            HtmlAdView.this.styleId,
                            EventTracker.EVENT_TYPE_ACTION,
                            eventsParams,
                            category,
                            action,
                            label);
                }
            });
        }
    }

    /**
     * Turns a store URL into a promoted-app item and hands it to AdClickHandler. It prefers the
     * held Activity, falls back to the view's own context, and sends position 0 with no callback.
     */
    protected void openPlayStoreDirect(final String googleUrl){

        Context context = activityRef != null ? activityRef.get() : null;

        if(context == null)
            context = this.getContext();

        AdItem storeItem = new AdItem();
        storeItem.setItemType(ItemType.PROMOTED_PLAY_APPLICATION);
        storeItem.setUrl(googleUrl);
        // The current item's ID serves as the name, so adItem must be set; handleLinkClick only
        // calls this when an item is present.
        storeItem.setName(this.adItem.getId());
        // The package comes from the id query parameter. For example, details?id=com.example.game
        // gives com.example.game, and a URL without id gives null.
        storeItem.setPackageName(Uri.parse(googleUrl).getQueryParameter("id"));

        AdClickHandler.handleItemClick(
                context,
                storeItem,
                this.widgetType,
                this.styleId,
                0,
                false,
                null);
    }

    /**
     * Opens a link in an external app after AdClickHandler's confirmation. At the same time it
     * asks the page for the advertiser ID so that store links can be stored as click records.
     */
    protected void openUrlInBrowser(final String url){

        Context context = activityRef != null ? activityRef.get() : null;

        if(context == null)
            context = this.getContext();

        // Copied into a final local so the anonymous callbacks below can use it.
        final Context launchContext = context;

        // The advertiser ID request and the confirmation dialog are started one after the other,
        // and the click record only depends on the page's answer. Opening the URL therefore does
        // not wait for the record, and with no answer no record is written.
        requestAdvertiserId(new AdvertiserIdListener() {
            @Override
            public void onAdvertiserId(String advertiserId) {
                if (advertiserId != null && !advertiserId.equals("")) {
                    String packageId = null;
                    Uri uri = Uri.parse(url);
                    String uriString = uri.toString();
                    if (uriString != null && (uriString.contains("play.google.com") || uriString.contains("market.android.com")
                            || uriString.contains("market://"))) {
                        try {
                            // The id parameter is URL-decoded as UTF-8. A missing id makes decode
                            // throw, the trace is printed and packageId stays null, so no record
                            // is written.
                            packageId = URLDecoder.decode(uri.getQueryParameter("id"), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (packageId != null && !packageId.equals("")) {
                            AdItemRecord record = new AdItemRecord();
                            record.setPackageName(packageId);
                            record.setItemType(ItemType.PROMOTED_PLAY_APPLICATION.toString());
                            record.setName("");
                            record.setPosition(0);
                            record.setAdvertiserId(advertiserId);
                            record.setTimestamp("" + System.currentTimeMillis());
                            record.setWidgetType(HtmlAdView.this.widgetType);
                            record.setStyleId(HtmlAdView.this.styleId);
                            // Each record holds the package, the promoted-app type, the advertiser
                            // ID, the current time in milliseconds as text, the widget type and
                            // the style ID.
                            AdDatabase.getInstance(launchContext).getClicksTable().insert(record);
                        }
                    }
                }
            }
        });

        AdClickHandler.confirmAction(launchContext, new AdClickHandler.ConfirmCallback() {
            @Override
            public void onConfirmed() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (launchContext != null) {
                    // NEW_TASK is needed because the launch context can be the application context
                    // and not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchContext.startActivity(intent);
                }
            }

            @Override
            public void onPasswordChecked(boolean isCorrect) {
                // A correct password opens the URL the same way a plain confirmation does.
                if (isCorrect) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (launchContext != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchContext.startActivity(intent);
                    }
                } else {
                    // A wrong password opens nothing and only logs an action event.
                    EventTracker.getInstance(launchContext).logEvent(launchContext,
                            HtmlAdView.this.widgetType,
                            HtmlAdView.this.styleId,
                            EventTracker.EVENT_TYPE_ACTION,
                            null,
                            "Sponsored Content",
                            "Incorrect Password",
                            "");
                }
            }
        });
    }

    protected void applyWebViewProperties(final String jsonData){

        // Settings are applied on the main thread. JSON that fails to parse is logged and leaves
        // the WebView unchanged.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try{
                    webView.applyJsonSettings(new JSONObject(jsonData));
                }catch (JSONException e){
                    DorlebexLog.logErrorTagged(TAG, "applyWebViewProperties: " + e.getMessage());
                }
            }
        });
    }

    @JavascriptInterface
    public void onInitWebViewWithProperties(String jsonData){

        try {
            // Parsing happens later in the posted runnable, so this catch only covers posting.
            applyWebViewProperties(jsonData);

        } catch(Exception e){
            String message = e.getLocalizedMessage();
            if(!TextUtils.isEmpty(message))
                DorlebexLog.logError("onInitWebViewWithProperties error: " + message);
        }
    }

    protected void sendConversionEvent(final String action, final String label, final String category, final String positionIndex, final String rewardKey,final String rewardValue) {

        // Parsed and logged on the main thread. Each of the three numbers falls back to 0 on its
        // own when it is not a valid integer, so one bad field does not drop the event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int positionIndexInt = 0;
                int rewardKeyInt = 0;
                int rewardValueInt = 0;
                try {
                    positionIndexInt = Integer.parseInt(positionIndex);
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged(TAG, "Error when trying to parse positionIndex: " + e.getMessage());
                }

                try {
                    rewardKeyInt = Integer.parseInt(rewardKey);
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged(TAG, "Error when trying to parse rewardKey: " + e.getMessage());
                }

                try {
                    rewardValueInt = Integer.parseInt(rewardValue);
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged(TAG, "Error when trying to parse rewardValue: " + e.getMessage());
                }
                // An empty params object is passed; every detail of the conversion travels in the
                // explicit arguments.
                EventParams eventsParams = new EventParams();
                EventTracker.getInstance(getContext())
                        .logConversion(getContext(),
                                HtmlAdView.this.widgetType,
                                HtmlAdView.this.styleId,
                                eventsParams,
                                label,
                                category,
                                action,
                                positionIndexInt,
                                rewardKeyInt,
                                rewardValueInt
                        );
            }
        });
    }

    @JavascriptInterface
    public void forwardToGooglePlay(final String packageId,final String appName,final String appUrl,final String widgetType,final String area,final String index) {
        // Blocked clicks make this call do nothing, with nothing reported back to the page.
        if(!blockClicks) openPromotedApp(packageId, appName, appUrl, widgetType, area, index);
    }

    /**
     * Builds a sponsored promoted-app item from the page's values and hands it to AdClickHandler
     * on the main thread. It does nothing without a held Activity.
     */
    protected void openPromotedApp(final String packageId,final String appName,final String appUrl,final String widgetType,final String area,final String index) {

        if (appUrl.startsWith("http://")) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                int positionIndex = 0;

                try {
                    positionIndex = Integer.parseInt(index);
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged(TAG, "Error when trying to parse item index: " + e.getMessage());
                }

                AdItem promotedItem = new AdItem();

                promotedItem.setName(appName);
                promotedItem.setThumbnail("");
                promotedItem.setUrl(appUrl);
                promotedItem.setItemType(ItemType.PROMOTED_PLAY_APPLICATION);
                promotedItem.setPackageName(packageId);
                promotedItem.setSponsored(true);

                if (activityRef != null && activityRef.get() != null) {

                    // widgetType and area here are the page's arguments, which shadow the view's
                    // own fields, so the click is reported with the values the page sent.
                    AdClickHandler.handleItemClick(activityRef.get(), promotedItem, widgetType, area, positionIndex, false, null);
                }
            }
        });
    }

    protected void sendParentalLockStatus(String callbackFunction) {
        if (callbackFunction != null) {
            // The lock state is read on the bridge thread, and the callback receives it as the
            // quoted text 'true' or 'false'.
            final boolean isInParental = DialogUtils.isParentalLockActive(getContext());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null callback name sends nothing; any other name is called by name, so it
                    // must be a function the page has defined.
                    runJavascript("javascript:" + callbackFunction + "('" + isInParental + "');");
                }
            });
        }
    }

    /**
     * Reads the value stored under the widget type, the current URL and the key. The page's
     * callback then receives key and value as two quoted strings; an unset value arrives as
     * "null".
     */
    protected void replyToJs(String callbackFunction, final String key) {
        final String value = ParamHelper.getParameter(getContext(), widgetType, url, key);
        // A null callback name falls back to a fixed default function name in the page.
        if(callbackFunction == null) { callbackFunction = "dorlebexReturnedValue"; }

        final String function = callbackFunction;
        // Queued on uiHandler, and runJavascript then posts once more to the main thread, so the
        // reply runs two main-looper turns later.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                runJavascript("javascript:" + function + "(" + toJsString(key) + "," + toJsString(value) + "  );");
            }
        });
    }

    /**
     * Runs on the main thread for every message sent to uiHandler and maps each code to one
     * listener call. Unknown codes are ignored, and most cases do nothing when no HTML listener is
     * set.
     */
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case CREATIVE_LOADED:
                if(htmlListener != null) {
                    htmlListener.onHtmlFinishedLoading();
                }
                // Cleared after one call, so only the first finished page counts as SDK init.
                if (sdkInitListener != null) {
                    sdkInitListener.onInitComplete();
                    sdkInitListener = null;
                }
                break;
            case START_LOADING:
                if(htmlListener != null) {
                    htmlListener.onHtmlStartedLoading();
                }
                break;
            case VIEW_READY:
                if(htmlListener != null) {
                    htmlListener.onViewReady();
                }
                break;
            case CLOSE:

                if(htmlListener != null) {
                    htmlListener.onClose();
                }
                // Only the rewarded interstitial and the regular interstitial widget types post a
                // close event on the EventBus; other widget types skip it.
                GeneralSetting closeEvent = null;
                if (widgetType != null && widgetType.equals(SettingType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getValue())) { //rewarded interstitial widget
                    closeEvent = new GeneralSetting(10, SettingType.WIDGET_TYPE_INTERSTITIAL_REWARDED);
                } else if (widgetType != null && widgetType.equals(SettingType.WIDGET_TYPE_INTERSTITIAL.getValue())) { // regular interstitial widget
                    closeEvent = new GeneralSetting(10, SettingType.WIDGET_TYPE_INTERSTITIAL);
                }
                if (closeEvent != null) EventBus.getDefault().post(closeEvent);
                // Cached files and history are wiped on every close, whatever the widget type.
                clearWebCache();
                break;

            case LOAD_ERROR:
                if(htmlListener != null) {
                    htmlListener.onErrorReceived();
                }
                break;
            case IS_VAST_AD_READY:
                if(htmlListener != null) {
                    JSONObject jsonObject = null;
                    // A missing, non-string or invalid JSON payload is passed on as null
                    // properties, not as an error.
                    if (msg.obj != null && msg.obj instanceof String){
                        try {
                            jsonObject = new JSONObject((String) msg.obj);
                        } catch (JSONException e){
                            DorlebexLog.logErrorTagged(HtmlAdView.class.getCanonicalName(),"Error parsing vast properties!");

                        }
                    }

                    // arg1 holds 1 for ready and 0 for not ready.
                    if(msg.arg1 == 1) htmlListener.onVastAdReady(true, jsonObject);
                    else htmlListener.onVastAdReady(false, jsonObject);
                }
                break;

            case IS_AD_READY:
                if(htmlListener != null) {
                    JSONObject jsonObject = null;
                    if (msg.obj != null && msg.obj instanceof String){
                        try {
                            jsonObject = new JSONObject((String) msg.obj);
                        } catch (JSONException e){
                            DorlebexLog.logErrorTagged(HtmlAdView.class.getCanonicalName(),"Error parsing vast properties!");

                        }
                    }

                    // The same 1-or-0 flag as above, reported through onAdReady instead of
                    // onVastAdReady.
                    if(msg.arg1 == 1) htmlListener.onAdReady(true, jsonObject);
                    else htmlListener.onAdReady(false, jsonObject);
                }
                break;

            case REWARDED:
                if(htmlListener != null) {
                    htmlListener.onRewarded();
                }
                break;

            case START_REWARDED_VIDEO:
                if(htmlListener != null) {
                    htmlListener.onRewardedVideoStarted();
                }
                break;

            case AD_STATE_CHANGED:
                try {
                    // The number is an ordinal: 0 is AD_PLAYING and 1 is AD_STOPED. Any other
                    // value throws and is ignored, which keeps the previous state, but the
                    // listener is still notified.
                    adState = AdState.values()[msg.arg1];
                } catch (Exception e) {}
                if (htmlListener != null) htmlListener.onAdStateChanged(adState);
                break;

            case LOADED_CALLBACK:
                if(htmlListener != null) {
                    htmlListener.onLoadedCallback();
                }
                break;
        }
    }

    protected void initMessageHandler(){
        // Bound to the main looper, so messages sent from the bridge thread are handled on the UI
        // thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                HtmlAdView.this.dispatchMessage(msg);
            }};
    }

    /**
     * The item must not be null. Its content URL becomes the view's URL without loading it, and
     * its WebView properties are applied straight away.
     */
    public void setData(AdItem adItem) {
        this.adItem = adItem;
        this.url = adItem.getContentUrl();
        setAndApplyExternalProperties(adItem.getProperties());
    }

    /**
     * The style ID is sent with every event and click this view reports.
     */
    public void setStyleID(String areaId) {
        this.styleId = areaId;
    }

    public void setHtmlWebViewListener(HtmlWebViewListener listener) {
        htmlListener = listener;
    }

    public void setInFocusActivityContext(Context activityContext) {
        try {
            // Only Activity contexts are stored; any other context is ignored and leaves the
            // previous reference in place.
            if (activityContext != null && activityContext instanceof Activity) {

                // A soft reference lets the Activity be collected under memory pressure; later
                // uses then see null and skip their action.
                activityRef = new SoftReference<Context>(activityContext);
            }
        } catch(Exception e){
            Log.d(TAG, "setInFocusActivityContext | exception: "+e.getLocalizedMessage());
        }
    }

    /**
     * Read in onPageFinished, so the new value applies from the next finished page load.
     */
    public void setAllowJSResize(boolean allowResize) {
        this.allowJsResize = allowResize;
    }

    /**
     * Receives the result of loadBanner. Every call is posted to the main thread, and a failure
     * always ends with onLoadFinished after onLoadError.
     */
    public interface BannerLoadListener {
        /** Will be invoked if loaded successfully */
        void onLoadSuccess();
        /** Will be invoked if failed for any reason, errorCause may be null either way */
        void onLoadError(String errorCause);
        /** Will be invoked after a failed load */
        void onLoadFinished();
    }

    @JavascriptInterface
    public void onViewReady(){
        // VIEW_READY becomes onViewReady on the listener, on the main thread.
        uiHandler.sendEmptyMessage(VIEW_READY);
    }

    /**
     * Receives the result of showBanner; both calls arrive on the main thread.
     */
    public interface BannerShowListener {
        /**
         * Will be invoked if shown successfully
         */
        void onShowSuccess();

        /**
         * Will be invoked if failed for any reason, errorCause may be null either way
         */
        void onShowError(String errorCause);
    }

    /**
     * Called on the JavaScript bridge thread, not the main thread.
     */
    public interface AdvertiserIdListener {
        /** Receives the advertiser id returned by JS */
        void onAdvertiserId(String id);
    }

    /**
     * Called on the JavaScript bridge thread with the page's result string.
     */
    public interface UrlResponseListener {
        /** Receives the result JS returns for a custom request (the URL sent originally is not returned here) */
        void onUrlResponse(String urlResponse);
    }

    /**
     * Called once, on the main thread, when the first page finishes loading.
     */
    public interface SdkInitListener {
        void onInitComplete();
    }

    /**
     * The order of these constants matters, because onAdStateChanged maps the page's number onto
     * them by position.
     */
    public enum AdState{
        AD_PLAYING,
        AD_STOPED
    }

    public void reloadAd(){
        // Loads the URL stored by setData or by the last uncached loadAd.
        loadAd(url);
    }

    public String getLastOverrideUrl() {
        // Empty when nothing has been overridden since the last uncached load.
        return lastOverrideUrl;
    }

    /**
     * Re-enables clicks, then either records the URL in CacheManager and loads it from the
     * network, or, when it is already cached, shows the cached HTML with its base URL. Any
     * exception is logged and reported as onErrorReceived.
     */
    public void loadAd(final String url) {

        setBlockClick(false);

        try{

            CacheManager cache = CacheManager.getInstance();

            // On the first load the URL is stored in the cache with itself as the second value,
            // which makes a later load of the same URL take the cached branch.
            if(!cache.isCached(url)){
                cache.put(url,url,null);
                lastOverrideUrl = "";
                this.url = url;
                // http URLs are still recorded and become the current URL, but nothing is loaded.
                if (url.startsWith("http://")) return;
                if (this.url != null) {

                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                }
            } else {
                if (webView != null) {
                    // The cached HTML is loaded under its stored base URL, so links and resources
                    // inside it resolve against that address.
                    webView.loadDataWithBaseURL(cache.get(url).getBaseUrl(), cache.get(url).getHtml(),
                            "text/html", "utf-8", null);
                }
            }
        }catch (Exception e){
            DorlebexLog.logErrorTagged(TAG, "loadAd: " + e.getMessage());
            if (htmlListener != null) htmlListener.onErrorReceived();
        }
    }

    public void destroyWebView() {
        try {
            // Removing the view and destroying the WebView may throw, for example when it is
            // already null; such exceptions are swallowed.
            this.removeView(webView);
            webView.destroy();
        } catch (Exception e) {
        } finally {
            // The field is always cleared, so later calls that check for null simply do nothing.
            webView = null;
        }
    }

    public void setSdkInitListener(SdkInitListener listener) {
        // Has no effect once the first page has finished, because the CREATIVE_LOADED case only
        // calls the listener before it clears it.
        this.sdkInitListener = listener;
    }

    public void resetWebView() {
        // Delegates to the WebView's own clearContent; after destroyWebView this does nothing.
        if (webView != null) webView.clearContent();    }

}
