package com.cleversolutions.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.content.BannerContent;
import com.cleversolutions.internal.mediation.MediationManagerImpl;

/**
 * Banner container of the global manager: it queues on the manager's BannerController of its
 * size, shows the loaded BannerContent and loads the next one every
 * CAS.settings.bannerRefreshInterval seconds. The public banner view extends it and reports the
 * on-hooks to its listener; they run on the main thread.
 */
public abstract class AdContainer extends ViewGroup {
    @NonNull
    private AdSize size = AdSize.BANNER;
    @Nullable
    private BannerContent content;
    /**
     * One instance, so removeCallbacks can drop a pending refresh.
     */
    private final Runnable refreshJob = this::refresh;
    /**
     * Show failures, completion and close do not reach the container's hooks.
     */
    private final AdCallback contentCallback = new AdCallback() {
        @Override
        public void onShown(@NonNull AdStatusHandler ad) {
            onAdPresented(ad);
        }

        @Override
        public void onShowFailed(@NonNull String message) {
        }

        @Override
        public void onClicked() {
            onAdClicked();
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onClosed() {
        }
    };

    public AdContainer(@NonNull Context context) {
        super(context);
    }

    public AdContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @NonNull
    public AdSize getSize() {
        return size;
    }

    /** A new size drops the current banner and loads one of that size when autoload is on. */
    public void setSize(@NonNull AdSize size) {
        // The same size keeps the current banner.
        if (this.size.equals(size)) return;
        this.size = size;
        // The old banner is dropped before the load of the new size starts.
        removeContent();
        requestLayout();
        tryLoadAd();
    }

    @Nullable
    public MediationManager getManager() {
        return CAS.getManager();
    }

    public boolean isAdReady() {
        // True only while a banner is attached; cleared on a size change or when the view leaves
        // its window.
        return content != null;
    }

    /** Banners load by themselves in every loading mode but the manual one (5). */
    public boolean isAutoloadEnabled() {
        return CAS.getSettings().getLoadingMode() != 5;
    }

    /** Requests a banner from the manager; the shown one counts as an impression then. */
    public void loadNextAd() {
        // A pending refresh is dropped so it does not request a second banner on top of this one.
        removeCallbacks(refreshJob);
        MediationManager manager = getManager();
        // Any other MediationManager cannot serve banners here; only a warning is logged.
        if (manager instanceof MediationManagerImpl) {
            ((MediationManagerImpl) manager).requestBanner(this, content);
        } else {
            DebugLogger.INSTANCE.w("Banner load requires an initialized Mediation Manager");
        }
    }

    public void tryLoadAd() {
        if (isAutoloadEnabled()) loadNextAd();
    }

    public void onBannerReady(@NonNull BannerContent newContent) {
        // Results may arrive on the worker thread; the view is changed only on the main thread.
        CASHandler.INSTANCE.main(() -> {
            BannerContent old = content;
            newContent.setCallback(contentCallback);
            newContent.bindLoadListener(null);
            // Content that cannot attach to this container is destroyed, and the current banner
            // stays.
            if (!newContent.attach(this)) {
                newContent.destroy();
                return;
            }
            newContent.setPendingWrap(true);
            content = newContent;
            // The same content delivered again is kept, not destroyed, since it is now the current
            // one.
            if (old != null && old != newContent) {
                old.detach(this, false);
                old.destroy();
            }
            onAdLoaded();
            // Each new banner restarts the refresh interval.
            scheduleRefresh();
        });
    }

    public void onBannerEmpty(@NonNull AdError error) {
        // The current banner, if any, stays shown; only the hook is told.
        CASHandler.INSTANCE.main(() -> onAdFailed(error));
    }

    protected void onAdLoaded() {
    }

    protected void onAdFailed(@NonNull AdError error) {
    }

    protected void onAdPresented(@NonNull AdStatusHandler info) {
    }

    protected void onAdClicked() {
    }

    private void removeContent() {
        BannerContent current = content;
        // Cleared before teardown, so isAdReady is already false while the old banner is
        // destroyed.
        content = null;
        if (current != null) {
            current.detach(this, true);
            current.destroy();
        }
    }

    private void scheduleRefresh() {
        removeCallbacks(refreshJob);
        int interval = CAS.getSettings().getBannerRefreshInterval();
        // 0 or below turns auto refresh off. E.g. 30 s gives a 30000 ms delay.
        if (interval > 0) postDelayed(refreshJob, interval * 1000L);
    }

    /** A banner whose refresh is paused, or that refreshes itself, is kept. */
    private void refresh() {
        BannerContent current = content;
        // A banner that is not refreshable or has its refresh paused is kept and checked again
        // after another interval.
        if (current != null && current.isRefreshable() && !current.isRefreshPaused()) {
            loadNextAd();
        } else {
            scheduleRefresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view with no banner loads one; one that kept its banner only restarts the refresh
        // timer.
        if (content == null) tryLoadAd();
        else scheduleRefresh();
    }

    /** A view that leaves its window releases its banner; attached again, it loads anew. */
    @Override
    protected void onDetachedFromWindow() {
        // Stopped first, so no refresh fires after the content is gone.
        removeCallbacks(refreshJob);
        removeContent();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        Context context = getContext();
        // resolveSize keeps the size's pixels unless the parent's spec is EXACTLY, or AT_MOST a
        // smaller value.
        setMeasuredDimension(resolveSize(size.widthPixels(context), widthMeasureSpec),
                resolveSize(size.heightPixels(context), heightMeasureSpec));
    }

    /** Children are centered in the container. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A child larger than the container gets a negative offset and overflows both sides
            // equally. E.g. 320 wide in 360 gives x = 20.
            int x = (right - left - child.getMeasuredWidth()) / 2;
            int y = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
