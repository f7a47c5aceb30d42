/*
 * Hosts an HTML ad banner: a FrameLayout container inside this RelativeLayout holds the
 * HtmlAdView, and the container is sized and aligned from the smart-banner flag and the chosen
 * position. Construction creates the presenter, builds the web view with the presenter's listener
 * and calls the presenter's init, so loading may start before any public call. load() and show()
 * forward to the presenter with the web view, and the presenter calls back into loadUrl,
 * evaluateScript, nativeShow and hideInternal. The web view joins the layout only on a successful
 * show or a configuration change.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.general.enums.SettingType;
import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.general.utils.DeviceUtils;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView;
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;

public class DorlebexBannerView extends RelativeLayout {

    /**
     * Construction context; the web view, container and screen-size helpers are built from it.
     */
    private Context context;
    private HtmlAdView htmlView;
    /**
     * Created once during construction; every public call after that goes through it.
     */
    private DorlebexBannerPresenter presenter;
    /**
     * False by default, giving the fixed 320 by 50 dp size; true sizes from the screen and
     * re-sizes on each layout change.
     */
    private boolean smartBanner;
    /**
     * Sized and aligned by updateLayoutParams; the web view fills it.
     */
    private FrameLayout container;
    /**
     * null until setBannerPosition; until then the container is only centered horizontally.
     */
    private BannerPosition bannerPosition;

    public DorlebexBannerView(Context context) {
        super(context);
        init(context);
    }

    private void createPresenter() {
        presenter = new DorlebexBannerPresenter(this);
    }

    /**
     * The presenter must exist before setupWebView, which installs its listener. init runs last
     * because it may start loading into the web view.
     */
    private void init(Context context) {
        this.context = context;

        createPresenter();
        setupWebView();
        presenter.init();
    }

    private void setupWebView() {
        this.htmlView = new HtmlAdView(context, true);
        this.container = new FrameLayout(context);

        // The construction context stays in use until setActivity supplies an activity.
        htmlView.setInFocusActivityContext(context);
        htmlView.setAllowJSResize(false);
        // The container has no layout params yet, so new ones are made; smartBanner is still false
        // here, so the size is 320 by 50 dp.
        updateLayoutParams();
        // The presenter's cached listener receives the view-ready, error and close signals from
        // the page.
        htmlView.setHtmlWebViewListener(presenter.getHtmlListener());
        clearBackground();

        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the smart size depends on the screen, so a fixed-size banner is not
                // recomputed on layout.
                if (smartBanner) {
                    updateLayoutParams();
                }
            }
        });
    }

    /**
     * Clears this layout, re-adds the container and moves the web view into it filling the
     * container. The web view is first removed from any parent because Android refuses to add a
     * view that already has one.
     */
    private void attachWebView() {

        removeAllViews();
        addView(container);
        ViewGroup parent = (ViewGroup) htmlView.getParent();
        if (parent != null) {
            parent.removeView(htmlView);
        }
        container.addView(htmlView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private Point getBannerDimensions() {

        Point size = DeviceUtils.getScreenSize(context, true);

        int width = Math.min(size.x, size.y);
        int height = (int) (width / 6.4f);

        return new Point(width, height);
    }

    /**
     * Fixed 320 by 50 dp, converted to pixels.
     */
    private Point getRealBannerDimensions() {

        int width = (int) DisplayUtils.convertDpToPx(320f);
        int height = (int) DisplayUtils.convertDpToPx(50f);
        return new Point(width, height);
    }

    /**
     * Width is the full screen width; the height is picked in dp from the screen height and device
     * class and converted to pixels at the end.
     */
    private Point getSmartBannerDimensions() {
        Point sizeDisplay = DeviceUtils.getScreenSize(context, true);

        int width = sizeDisplay.x;
        int height = (int) (width / 6.4f);

        int pixelHeight = (int) DisplayUtils.getScreenHeight(getContext());
        // These three ranges cover every value, so the width / 6.4 height is always replaced by
        // 32, 50 or 90 before the minimums below.
        if (pixelHeight <= 400) {
            height = 32;
        }
        if (pixelHeight > 400 && pixelHeight <= 720) {
            height = 50;
        }
        if (pixelHeight > 720) {
            height = 90;
        }

        double screenInches = DisplayUtils.getScreenSizeInches(getContext());
        int orientation = DisplayUtils.getOrientation(getContext());
        // Minimums only raise the height: tablets of 7 inches or more need at least 90 in
        // portrait, and in landscape 50 below 10 inches and 90 from there; under 7 inches the
        // bucket stays. Example: a screen height of 640 gives 50, which an 8 inch tablet in
        // portrait raises to 90.
        if (DisplayUtils.isTablet(getContext())) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (screenInches < 7) {
                    // small screens keep the computed height
                } else if (screenInches >= 7 && screenInches < 10) {
                    height = Math.max(90, height);
                } else if (screenInches >= 10) {
                    height = Math.max(90, height);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (screenInches < 7) {
                    // small screens keep the computed height
                } else if (screenInches >= 7 && screenInches < 10) {
                    height = Math.max(50, height);
                } else if (screenInches >= 10) {
                    height = Math.max(90, height);
                }
            }
        } else {
            // Phones get at least 50 in portrait and 32 in landscape, so a screen height of 360 in
            // portrait gives 32, raised to 50.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                height = Math.max(50, height);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = Math.max(32, height);
            }
        }

        // Only the height is converted; the width is used as getScreenSize returned it.
        return new Point(width, (int) DisplayUtils.convertDpToPx(height));
    }

    private void clearBackground() {
        // Transparent, so only the page's own content shows in the banner area.
        htmlView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Applies the current mode's size and position to the container, reusing its existing params
     * when present so that rules from an earlier position are cleared rather than stacked.
     */
    private void updateLayoutParams() {

        Point dimensions = null;
        if (smartBanner) {
            dimensions = getSmartBannerDimensions();
        } else {
            dimensions = getRealBannerDimensions();
        }
        int width = dimensions.x;
        int height = dimensions.y;

        RelativeLayout.LayoutParams params;

        if (container.getLayoutParams() != null) {

            params = (LayoutParams) container.getLayoutParams();

            //remove old rules
            params.addRule(ALIGN_PARENT_TOP, 0);
            params.addRule(ALIGN_PARENT_BOTTOM, 0);
            params.addRule(CENTER_VERTICAL, 0);
            params.addRule(ALIGN_PARENT_LEFT, 0);
            params.addRule(ALIGN_PARENT_RIGHT, 0);
            // Width and height are refreshed too, so a switch between fixed and smart size takes
            // effect here.
            params.width = width;
            params.height = height;

        } else {
            params = new LayoutParams(width, height);
        }

        //center horizontally by default
        params.addRule(CENTER_HORIZONTAL);

        // With no position set, no vertical rule is added and RelativeLayout places the container
        // at the top.
        if (bannerPosition != null) {
            switch (bannerPosition) {
                // The deprecated TOP and BOTTOM act like TOP_CENTER and BOTTOM_CENTER.
                case TOP:
                case TOP_CENTER:
                    params.addRule(ALIGN_PARENT_TOP);
                    break;
                case BOTTOM:
                case BOTTOM_CENTER:
                    params.addRule(ALIGN_PARENT_BOTTOM);
                    break;
                case CENTER:
                    params.addRule(CENTER_VERTICAL);
                    break;
                case TOP_LEFT:
                    params.addRule(ALIGN_PARENT_TOP);
                    params.addRule(ALIGN_PARENT_LEFT);
                    break;
                case TOP_RIGHT:
                    params.addRule(ALIGN_PARENT_TOP);
                    params.addRule(ALIGN_PARENT_RIGHT);
                    break;
                case BOTTOM_LEFT:
                    params.addRule(ALIGN_PARENT_BOTTOM);
                    params.addRule(ALIGN_PARENT_LEFT);
                    break;
                case BOTTOM_RIGHT:
                    params.addRule(ALIGN_PARENT_BOTTOM);
                    params.addRule(ALIGN_PARENT_RIGHT);
                    break;
                default:
                    break;
            }
        }
        // Setting the params asks the container for a new layout.
        container.setLayoutParams(params);
    }

    public void onDetached() {

    }

    /**
     * An empty url is only logged; otherwise the widget type is set on the web view before the ad
     * page is requested.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            DorlebexLog.logError("DorlebexBanner | Dorlebex banner requested to load empty url.");
        } else {
            htmlView.setWidgetType(SettingType.WIDGET_TYPE_BANNER.getValue());
            htmlView.loadAd(url);
        }
    }

    /**
     * Called by the presenter after a successful show; before that, the web view is not in this
     * layout.
     */
    protected void nativeShow() {
        DorlebexLog.logDebug("DorlebexBannerPresenter | nativeShow() 0");
        attachWebView();
    }

    /**
     * The reply reaches the callback asynchronously rather than as a return value.
     */
    public void evaluateScript(String expression, HtmlAdView.UrlResponseListener callback) {
        this.htmlView.invokeJsWithCallback(expression, callback);
    }

    /**
     * Removes the container from this layout; the web view stays inside the container, and the
     * next nativeShow moves it back.
     */
    protected void hideInternal() {

        DorlebexLog.logDebug("DorlebexBannerPresenter | hideInternal() 0");
        removeAllViews();

    }

    /**
     * Destroys the web view held by this banner; the presenter keeps its state.
     */
    public synchronized void release() {
        htmlView.destroyWebView();
    }

    public synchronized boolean isShowing() {
        return this.presenter.isShowing();
    }

    public synchronized boolean isLoaded() {
        return this.presenter.isLoaded();
    }

    /**
     * Applies the position and size set so far to the banner's container before it loads.
     */
    public synchronized void prepare() {
        updateLayoutParams();
    }

    /**
     * load and show hand the view's own web view to the presenter, which then drives it.
     */
    public synchronized void load() {
        presenter.load(htmlView);
    }

    public synchronized void show() {
        presenter.show(htmlView);
    }


    /**
     * A configuration change re-adds the container and web view to this layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        attachWebView();
    }

    public void setActivity(Activity activity) {
        if (htmlView != null) {
            htmlView.setInFocusActivityContext(activity);
        }
    }

    /**
     * Takes effect at once by recomputing the container's params.
     */
    public synchronized void setBannerPosition(BannerPosition bannerPosition) {
        this.bannerPosition = bannerPosition;
        updateLayoutParams();
    }

    public synchronized void setDorlebexBannerListener(DorlebexBannerListener dorlebexBannerListener) {
        presenter.setBannerListener(dorlebexBannerListener);
    }

    /**
     * Does not resize immediately; the new mode applies at the next prepare or setBannerPosition
     * call, and turning it on also at the next layout change.
     */
    public synchronized void setSmartBanner(boolean isSmart) {
        this.smartBanner = isSmart;
    }
}
