package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A banner agent: its view is placed in the banner container once loaded.
 */
public abstract class MediationBannerAgent extends MediationAgent {
    @NonNull
    private AdSize size = AdSize.BANNER;
    /**
     * getRefreshPaused hands out this same object, so callers see later pause and resume changes.
     */
    private final AtomicBoolean refreshPaused = new AtomicBoolean(false);

    @Nullable
    public abstract View getView();

    @NonNull
    public final AdSize getSize() {
        return size;
    }

    public final void setSize(@NonNull AdSize size) {
        this.size = size;
    }

    /** 0 - banner, 1 - leaderboard, 2 - medium rectangle; taken from the size height. */
    public final int getSizeId() {
        int height = size.getHeight();
        // Uses the same height thresholds as getRemoteField. For example, 250 gives 2, 90 gives 1
        // and 50 gives 0.
        return height >= 250 ? 2 : height >= 90 ? 1 : 0;
    }

    /** Layout params of the size in pixels. */
    @NonNull
    public final ViewGroup.LayoutParams createLayoutParams() {
        Context context = getContext();
        // Both dimensions are converted with the agent's context, which may be the showing
        // activity.
        return new ViewGroup.LayoutParams(size.widthPixels(context), size.heightPixels(context));
    }

    /** True while the banner is hidden, so its refresh waits. */
    @NonNull
    public final AtomicBoolean getRefreshPaused() {
        return refreshPaused;
    }

    /** Whether the container may replace this banner with a new load. */
    public boolean getRefreshable() {
        return true;
    }

    /** Called once the banner impression is counted. */
    public void impressionComplete() {
    }

    /** Called when the banner view is shown in its container. */
    public void resume() {
        // Overrides should call super, or the refresh stays paused.
        refreshPaused.set(false);
    }

    /** Called when the banner view is hidden. */
    public void pause() {
        // Overrides should call super, or refresh goes on while the banner is hidden.
        refreshPaused.set(true);
    }
}
