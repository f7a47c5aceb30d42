package com.cleversolutions.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Read-only status of one waterfall agent or bidding unit.
 */
public interface AdStatusHandler {
    @NonNull
    AdType getAdType();

    @NonNull
    String getNetwork();

    /**
     * 0 - the cpm is the configured floor, 1 - the cpm is a bid, 2 - the cpm is undisclosed.
     */
    int getPriceAccuracy();

    /**
     * For a bidding unit, the current bid's price, 0 without a bid.
     */
    double getCpm();

    @NonNull
    String getVersionInfo();

    /** Not annotated: agents of some networks override it with a nullable result. */
    String getIdentifier();

    @Nullable
    String getCreativeIdentifier();

    @NonNull
    String getStatus();

    @NonNull
    String getError();

    /**
     * For a bidding unit, true only while a bid is held and has not expired.
     */
    boolean isAdCached();

    /** Ignored handlers make no requests until toggled back (a test-suite tool). */
    void toggleIgnoreMode();
}
