/*
 * Drives one banner view through loading and showing an HTML ad, keeping a lifecycle state that
 * gates every public call. init reads stored properties once the SDK is initialised, or waits for
 * an EventBus event first, takes the page url from them, loads that page in the view and polls it
 * with a script until it answers. load() parks a callback that runs only after both that answer
 * and the view's onViewReady signal have arrived. The callback then asks the HtmlAdView to load
 * the banner and reports ready, error or no offers to the listener. show() asks the HtmlAdView to
 * show and, on success, has the view attach the web view; a page close hides it and returns to
 * CLOSED.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.DorlebexEvent;
import com.dorlebex.sdk.api.general.enums.SettingType;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlWebViewListener;
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class DorlebexBannerPresenter {

    /**
     * The banner this presenter controls; it loads the page url, runs scripts, attaches the web
     * view on show and removes it on close.
     */
    private DorlebexBannerView view;

    /**
     * Page url read from the html_url key; null until a successful parse, empty when the key is
     * missing, and load() fails at once in both cases.
     */
    private String bannerUrl;

    /**
     * Set by the listener's onViewReady and never cleared afterwards, so one signal serves every
     * later load.
     */
    private boolean viewReady;
    /**
     * Stored settings for this banner; style_id and html_url are read from it and the whole object
     * is passed to loadBanner.
     */
    private JSONObject properties;
    /**
     * Lifecycle state checked by load() and show(); starts as CLOSED.
     */
    private PresenterState state;
    private DorlebexBannerListener bannerListener;
    private HtmlWebViewListener htmlListener;

    /**
     * At most one waiting load; a later load() call replaces it, and it is set back to null as
     * soon as it fires.
     */
    private LoadCallback pendingLoad;


    public DorlebexBannerPresenter(DorlebexBannerView view) {

        state = PresenterState.CLOSED;

        this.view = view;
        // Focus changes are only logged; they never touch the state.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DorlebexLog.logDebugTagged("TAG", "********************************");
            }
        });

        this.viewReady = false;
        this.callbackAlive = false;
        this.checkAttempts = 0;
    }

    /**
     * Runs and drops the pending load once the script answer and the view-ready signal have both
     * arrived. It is called from each of those signals and from load(), so whichever comes last
     * starts the load; with no pending load nothing happens.
     */
    private void checkBannerReady() {
        DorlebexLog.logDebug("DorlebexBannerPresenter | checkConditionsForBannerReady..");
        if (callbackAlive && viewReady) {
            DorlebexLog.logDebug("DorlebexBannerPresenter | checkConditionsForBannerReady 1");
            if (pendingLoad != null) {
                DorlebexLog.logDebug("DorlebexBannerPresenter | checkConditionsForBannerReady 2");
                pendingLoad.onReady();
                pendingLoad = null;
            }
        }
    }

    /**
     * Becomes true on the first non-empty answer to the polled script and is never cleared, which
     * also stops further polling.
     */
    private boolean callbackAlive;
    /**
     * Number of scripts sent so far; capped at five and never reset, so polling happens at most
     * once per presenter.
     */
    private int checkAttempts;

    /**
     * Marks the banner LOADING, so load() and show() refuse to act meanwhile, then hands the
     * properties to the HtmlAdView; each of the three outcomes sets the final state and tells the
     * listener, if one is set.
     */
    private void internalLoad(HtmlAdView html) {

        this.state = PresenterState.LOADING;
        // optString gives an empty style id when the key is missing.
        if (properties != null) html.setStyleID(properties.optString("style_id"));

        DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "internalLoad() | calling html.loadBanner, mProperties = " + this.properties);

        html.loadBanner(this.properties, new HtmlAdView.BannerLoadListener() {

            @Override
            public void onLoadSuccess() {
                DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "internalLoad() | onSuccess()");

                state = PresenterState.LOADED;

                if (bannerListener != null) {
                    bannerListener.onBannerReady();
                }
            }

            @Override
            public void onLoadError(String errorCause) {
                DorlebexLog.logErrorTagged("DorlebexBannerPresenter", "internalLoad() | error: = " + errorCause);

                state = DorlebexBannerPresenter.PresenterState.ERROR;

                if (bannerListener != null) {
                    bannerListener.onBannerError(errorCause);
                }
            }

            // A finished load with no banner also ends in ERROR, but the listener hears it as no
            // offers rather than as an error.
            @Override
            public void onLoadFinished() {
                DorlebexLog.logErrorTagged("DorlebexBannerPresenter", "internalLoad() | error: = onNoOffers");

                state = DorlebexBannerPresenter.PresenterState.ERROR;
                if (bannerListener != null) {
                    bannerListener.onBannerNoOffers();
                }
            }
        });
    }
    private interface ParseCallback {
        void onParseSuccess();
        void onParseFailed();
    }
    /**
     * Reads this banner's properties from the database and calls back on the same thread; the
     * field is overwritten even when the read returns null, and null selects the failure path.
     */
    private void validateAndLoadAssets(final ParseCallback parseCallback) {

        DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "validateAndLoadAssets() | start");


        properties = DatabaseManager.getInstance().getProperties("DorlebexBannerPresenter");
        if (properties != null) {
            if (parseCallback != null) {
                DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "validateAndLoadAssets() | parse success");
                parseCallback.onParseSuccess();
            }
        } else {
            DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "validateAndLoadAssets() | parse failed");

            if (parseCallback != null) {
                parseCallback.onParseFailed();
            }
        }
    }

    /**
     * optString turns a missing html_url into an empty string, which the emptiness checks in
     * startLoad and load() treat like null.
     */
    private void parseProperties() {
        if (properties != null) {
            bannerUrl = properties.optString("html_url");
        }
    }

    /**
     * Polls the page for a live callback: every 2000 ms, while no answer has come and fewer than
     * five scripts have been sent, it evaluates the script and reschedules itself. Sends happen at
     * about 2, 4, 6, 8 and 10 seconds; the run at 12 seconds sees checkAttempts at 5 and stops,
     * yet a late answer still counts.
     */
    private void scheduleAliveCheck() {
        // The no-argument Handler posts to the looper of the calling thread, so this must run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!callbackAlive && checkAttempts < 5) {
                    DorlebexLog.logDebug("DorlebexBannerPresenter | calling check, try no. " + checkAttempts);
                    view.evaluateScript("check()", new HtmlAdView.UrlResponseListener() {

                        @Override
                        public void onUrlResponse(String urlResponse) {

                            // Any non-empty reply counts as the alive signal; an empty or null
                            // reply leaves polling running.
                            if (!TextUtils.isEmpty(urlResponse)) {
                                DorlebexLog.logDebug("DorlebexBannerPresenter | mDidGetCallbackAliveSignal = true");
                                callbackAlive = true;
                                checkBannerReady();
                            }
                        }
                    });
                    // Counted and rescheduled without waiting for the reply, which arrives
                    // asynchronously.
                    checkAttempts++;
                    scheduleAliveCheck();
                }
            }
        }, 2000);
    }

    /**
     * An empty URL sets ERROR without touching pendingLoad or the listener; load() reports it.
     */
    private void startLoad() {
        this.validateAndLoadAssets(new ParseCallback() {

            @Override
            public void onParseSuccess() {

                parseProperties();

                if (TextUtils.isEmpty(bannerUrl)) {
                    DorlebexLog.logError("DorlebexBanner | Dorlebex cannot load banner content. Configuration url is empty.");
                    state = PresenterState.ERROR;
                } else {
                    // Polling is scheduled before the page starts loading; the first script runs
                    // two seconds later.
                    scheduleAliveCheck();
                    loadBannerUrl();
                }
            }

            private void loadBannerUrl() {

                DorlebexLog.logDebugTagged("DorlebexBannerPresenter", "view.load(" + bannerUrl + ")");

                view.loadUrl(bannerUrl);
            }

            @Override
            public void onParseFailed() {
                DorlebexLog.logError("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                state = PresenterState.ERROR;

                // pendingLoad is normally still null here because init runs this before any
                // load(); a later load() sees the null url and fails on its own.
                if (pendingLoad != null) {
                    pendingLoad.onFailed();
                    pendingLoad = null;
                }
            }
        });
    }

    /**
     * LOADING is set only in internalLoad, LOADED only on load success and SHOWING only on show
     * success; CLOSED comes from construction, init and page close, ERROR from failures.
     */
    public enum PresenterState {
        LOADING,
        LOADED,
        SHOWING,
        CLOSED, ERROR, HIDDEN
    }

    public void setBannerListener(DorlebexBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }


    /**
     * Deferred part of load(): onReady starts the banner load and onFailed reports a failed start
     * to the listener.
     */
    private interface LoadCallback {
        void onReady();

        void onFailed();
    }

    /**
     * Guards run in order: SDK not initialised, SHOWING and LOADING return without telling the
     * listener, while LOADED re-sends onBannerReady. CLOSED, ERROR and HIDDEN go on to a new load,
     * so a banner that failed can be loaded again.
     */
    public void load(final HtmlAdView html) {

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 3");

        if (!DorlebexSDK.isInitialised()) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 4");

        if (this.state == PresenterState.SHOWING) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 5");

        // State becomes LOADING only inside internalLoad, so before both readiness signals arrive
        // this guard does not stop a repeat call, which then replaces the pending callback.
        if (this.state == PresenterState.LOADING) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner already loading, please wait.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 6");

        if (this.state == PresenterState.LOADED) {

            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner already loaded, no need to load again.");
            if (bannerListener != null) {
                bannerListener.onBannerReady();
            }
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 0");

        // Kept so the load runs once both readiness signals have arrived: at once below when they
        // already have.
        pendingLoad = new LoadCallback() {

            @Override
            public void onReady() {
                DorlebexLog.logDebug("DorlebexBannerPresenter | Load 1");
                internalLoad(html);
            }

            @Override
            public void onFailed() {
                DorlebexLog.logDebug("DorlebexBannerPresenter | Load 2");
                if (bannerListener != null) {
                    bannerListener.onBannerError("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                }
            }
        };

        DorlebexLog.logDebug("DorlebexBannerPresenter | Load 7");

        // A start that found no settings or no page url fails this load at once.
        if (TextUtils.isEmpty(bannerUrl)) {
            pendingLoad.onFailed();
            pendingLoad = null;
            return;
        }
        // With either signal still missing this does nothing; onViewReady or the script answer
        // starts the load later.
        checkBannerReady();
    }

    /**
     * Built once and cached, so the web view and any later caller share one listener bound to this
     * presenter.
     */
    public HtmlWebViewListener getHtmlListener() {

        if (htmlListener == null) {
            htmlListener = new HtmlWebViewListener() {

                @Override
                public void onClose() {
                    // After CLOSED, show() refuses until a new load; hideInternal removes the
                    // container, leaving the web view inside it.
                    super.onClose();
                    state = PresenterState.CLOSED;
                    view.hideInternal();
                    if (bannerListener != null) {
                        bannerListener.onBannerClose();
                    }
                }

                @Override
                public void onErrorReceived() {
                    super.onErrorReceived();
                    // A page script error moves to ERROR from any state, so show() refuses until a
                    // new load.
                    state = PresenterState.ERROR;
                    if (bannerListener != null) {
                        bannerListener.onBannerError("Unknown JS Error.");
                    }
                    DorlebexLog.logDebug("DorlebexBanner | IOnHtmlWebViewInterface | onErrorReceived()");
                }

                @Override
                public void onHtmlFinishedLoading() {
                    super.onHtmlFinishedLoading();
                    DorlebexLog.logDebug("DorlebexBanner | IOnHtmlWebViewInterface | onHtmlFinishedLoading()");

                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    DorlebexLog.logDebug("DorlebexBanner | IOnHtmlWebViewInterface | onViewReady()");

                    // Set before the check, so this call itself starts the pending load when the
                    // script answer came first.
                    viewReady = true;
                    checkBannerReady();
                }
            };
        }

        return htmlListener;
    }

    /**
     * Only LOADED or HIDDEN reach showBanner; every other state is logged and ignored. SHOWING is
     * set only in onShowSuccess, and a show error moves to ERROR.
     */
    public void show(final HtmlAdView html) {

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 0");

        if (!DorlebexSDK.isInitialised()) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 1");

        if (this.state == PresenterState.ERROR) {
            DorlebexLog.logDebug("Cannot show banner, banner is in ERROR state.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 2");

        if (this.state == PresenterState.CLOSED) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner not loaded, please load before showing.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 3");

        if (this.state == PresenterState.LOADING) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner is still loading, please wait for load to finish.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 4");

        if (this.state == PresenterState.SHOWING) {
            DorlebexLog.logDebug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }

        DorlebexLog.logDebug("DorlebexBannerPresenter | Show 5");


        html.showBanner(new HtmlAdView.BannerShowListener() {

            @Override
            public void onShowSuccess() {

                DorlebexLog.logDebug("DorlebexBannerPresenter | Show onSuccess()");

                // The page is told the banner widget opened before the state changes and the web
                // view is attached.
                html.notifyWidgetOpen(SettingType.WIDGET_TYPE_BANNER.getValue());

                // SHOWING makes load() and show() return early until the page closes.
                state = PresenterState.SHOWING;

                view.nativeShow();
            }

            @Override
            public void onShowError(String errorCause) {
                DorlebexLog.logError("DorlebexBannerPresenter | Show onError: " + errorCause);
                // ERROR blocks later show() calls, while load() may start again; the listener is
                // not called from here.
                state = PresenterState.ERROR;
            }
        });

    }

    /**
     * Resets to CLOSED, then reads properties now, or, when the SDK is not initialised, subscribes
     * to EventBus and waits for onHandleEvent. The isRegistered check matters because EventBus
     * rejects registering the same subscriber twice.
     */
    public void init() {
        state = DorlebexBannerPresenter.PresenterState.CLOSED;
        DorlebexLog.logDebug("DorlebexBannerPresenter | banner init()");

        if (!DorlebexSDK.isInitialised()) {

            DorlebexLog.logDebug("DorlebexBannerPresenter | sdk not init yet, registering event.");

            //wait for event
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            return;
        } else {

            this.startLoad();
        }


    }

    public boolean isShowing() {
        return this.state == PresenterState.SHOWING;
    }

    public boolean isLoaded() {
        return this.state == PresenterState.LOADED;
    }

    @Subscribe
    public void onHandleEvent(DorlebexEvent dorlebexEvent) {

        // Only events with code 1 trigger init.
        if (dorlebexEvent.getCode() == 1) {

            // Unregisters first so later events do not run init again.
            if (EventBus.getDefault().isRegistered(DorlebexBannerPresenter.this)) {
                EventBus.getDefault().unregister(DorlebexBannerPresenter.this);
            }

            DorlebexLog.logDebug("DorlebexBanner | Dorlebex wasn't init when presenter was built. calling init() from eventbus after sdk init");

            // init sets CLOSED again and starts loading if the SDK now reports initialised;
            // otherwise it registers again and waits for the next event.
            this.init();
        }

    }
}
