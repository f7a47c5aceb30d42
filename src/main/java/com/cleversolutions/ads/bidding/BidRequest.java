package com.cleversolutions.ads.bidding;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cleversolutions.ads.AdsSettings;

import org.json.JSONStringer;

/**
 * Parts of the OpenRTB request a bidding unit sends; each append writes its fields into the open
 * object of source and returns source.
 */
public interface BidRequest {
    /**
     * Since each append returns source, the parts can be chained into one open object.
     */
    @NonNull
    JSONStringer appendAppInfo(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendBodyInfo(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendDeviceInfo(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendImpInfo(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendRegsInfo(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendScreenSizeDP(@NonNull JSONStringer source);

    @NonNull
    JSONStringer appendUserInfo(@NonNull JSONStringer source);

    @NonNull
    AdsSettings getAdSettings();

    /** Advertising id, empty when unknown. */
    @NonNull
    String getAdvertId();

    @NonNull
    Context getContext();

    /** Bid floor in USD. */
    double getFloor();

    @NonNull
    String getFloorStr();

    boolean isValidUserIP();
}
