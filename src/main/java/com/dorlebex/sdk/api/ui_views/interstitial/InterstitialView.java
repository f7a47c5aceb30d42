package com.dorlebex.sdk.api.ui_views.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.DorlebexAdFormat;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.general.GeneralSetting;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.SettingType;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewManager;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlWebViewListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Full-screen HTML ad. The page (html_url of the "InterstitialView" settings) loads into the
 * HtmlAdView that HtmlViewManager keeps for the ad type and reports ready through notifyIsAdReady.
 * It is shown in a full-screen BaseDialog; its close comes back as GeneralSetting(10) on EventBus.
 */
public class InterstitialView {

    /**
     * The GeneralSetting code that means the page closed. Other codes are ignored.
     */
    private static final int CLOSE_EVENT = 10;

    private Activity activity;
    private DorlebexAdFormat.AdType adType;
    private final Events events = new Events();
    private HtmlAdView htmlView;
    private BaseDialog dialog;
    /**
     * loading and ready are never both true. show clears ready, and the open dialog marks showing.
     */
    private boolean loading;
    private boolean ready;
    private boolean autoReload;

    public InterstitialView(Activity activity) {
        this.activity = activity;
        // EventBus keeps the subscriber until destroy unregisters it, and until then it keeps
        // receiving close events.
        EventBus.getDefault().register(events);
    }

    public void setAdType(DorlebexAdFormat.AdType adType) {
        this.adType = adType;
    }

    public DorlebexAdFormat.AdType getAdType() {
        return adType;
    }

    public Events getEvents() {
        return events;
    }

    public boolean isReady() {
        return ready;
    }

    /** The activity the next load and show run over. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** True from show until the page closes. */
    public boolean isShowing() {
        return dialog != null;
    }

    /** With auto-reload on, the next ad is loaded as soon as this one closes. */
    public void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
    }

    private SettingType getWidgetType() {
        // Only REWARDED_VIDEO uses the rewarded widget type. This choice also decides which close
        // events are taken.
        return adType == DorlebexAdFormat.AdType.REWARDED_VIDEO
                ? SettingType.WIDGET_TYPE_INTERSTITIAL_REWARDED : SettingType.WIDGET_TYPE_INTERSTITIAL;
    }

    /**
     * Ignored while loading, ready or showing. Without SDK init or a page URL it reports an error.
     */
    public void load() {
        if (loading || ready || isShowing()) return;
        JSONObject properties = DorlebexSDK.isInitialised() ? DatabaseManager.getInstance().getProperties("InterstitialView") : null;
        // optString gives "" for a missing key, so a missing html_url fails the empty check below.
        String url = properties != null ? properties.optString("html_url") : null;
        if (TextUtils.isEmpty(url)) {
            DorlebexLog.logError("InterstitialView | Dorlebex cannot load the interstitial: no SDK init or no page url.");
            events.onError();
            return;
        }
        loading = true;
        // The view of the last ad is released before its type gets a new one.
        if (htmlView != null) htmlView.destroyWebView();
        htmlView = HtmlViewManager.createViewForType(activity, adType);
        htmlView.setWidgetType(getWidgetType().getValue());
        // An absent style_id is passed as "".
        htmlView.setStyleID(properties.optString("style_id"));
        htmlView.setInFocusActivityContext(activity);
        htmlView.setHtmlWebViewListener(new HtmlWebViewListener() {
            @Override
            public void onAdReady(boolean isReady, JSONObject adProperties) {
                loading = false;
                ready = isReady;
                if (isReady) events.onReady();
                else events.onNoOffers();
            }

            @Override
            public void onErrorReceived() {
                // A late error, after the ad is ready or while it is shown, does not reach the
                // listener.
                if (!loading) return;
                loading = false;
                events.onError();
            }

            @Override
            public void onRewarded() {
                if (events.rewardListener != null) events.rewardListener.onRewardReceived();
            }

            @Override
            public void onRewardedVideoStarted() {
                if (events.rewardListener != null) events.rewardListener.onRewardedVideoStarted();
            }
        });
        htmlView.loadAd(url);
    }

    /** Shows the ready page of the given type over the activity and starts it. */
    public void show(DorlebexAdFormat.AdType type) {
        // The view is looked up by the type passed in, not by adType.
        HtmlAdView html = HtmlViewManager.takeViewForType(activity, type);
        if (!ready || html == null) {
            DorlebexLog.logError("InterstitialView | Dorlebex interstitial is not ready, please load before showing.");
            return;
        }
        // Cleared first, so a second show reports not ready instead of opening a second dialog.
        ready = false;
        dialog = new BaseDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Only the page's close event ends the show. The back key does not.
        dialog.setCancelable(false);
        dialog.setContentView(html);
        dialog.openDialog();
        // The widget is opened before the ad starts.
        html.notifyWidgetOpen(getWidgetType().getValue());
        html.startAd();
        if (events.adListener != null) events.adListener.onInterstitialOpen();
    }

    /**
     * After this no close event arrives, and an open dialog is dismissed without
     * onInterstitialClose. A second call does nothing more.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().unregister(events);
        }
        if (dialog != null) dialog.safeDismiss();
        dialog = null;
        if (htmlView != null) htmlView.destroyWebView();
        htmlView = null;
        loading = false;
        ready = false;
    }

    /**
     * The listeners, and the EventBus subscriber that hears the page's close.
     */
    public class Events {

        private InterstitialBase.AdListener adListener;
        private InterstitialBase.RewardListener rewardListener;

        public void setAdListener(InterstitialBase.AdListener adListener) {
            this.adListener = adListener;
        }

        public void setRewardListener(InterstitialBase.RewardListener rewardListener) {
            this.rewardListener = rewardListener;
        }

        private void onReady() {
            if (adListener != null) adListener.onInterstitialReady();
        }

        private void onNoOffers() {
            if (adListener != null) adListener.onInterstitialNoOffers();
        }

        private void onError() {
            if (adListener != null) adListener.onInterstitialError();
        }

        /** Only the close of this view's widget type is taken. */
        @Subscribe
        public void onHandleEvent(GeneralSetting event) {
            // Example: GeneralSetting(10) with WIDGET_TYPE_INTERSTITIAL closes a plain
            // interstitial but not a rewarded one. The dialog null check drops a repeated close.
            if (event.getCode() != CLOSE_EVENT || event.getSettingType() != getWidgetType() || dialog == null) return;
            dialog.safeDismiss();
            dialog = null;
            if (adListener != null) adListener.onInterstitialClose();
            // The dialog is already null, so load is not blocked by isShowing.
            if (autoReload) load();
        }
    }
}
