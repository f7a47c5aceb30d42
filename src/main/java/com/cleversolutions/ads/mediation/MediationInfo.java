package com.cleversolutions.ads.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One network entry of the remote configuration.
 */
public interface MediationInfo {
    /**
     * Network name of the entry; getIdentifier joins it with the label when there is one.
     */
    @NonNull
    String getNet();

    @NonNull
    String getLabel();

    /** Waterfall level; higher levels are requested in earlier passes. */
    int getLvl();

    /** Settings JSON of the entry. */
    @NonNull
    String getSettings();

    /** net, or net_label when the entry has a label. */
    @NonNull
    String getIdentifier();

    boolean isDemo();

    void setLoadingModeDefault(int mode);

    /**
     * The setting named field, of demoValue's type; throws NotFoundIDException when missing.
     */
    @NonNull
    <R> R value(@NonNull String field, @NonNull R demoValue);

    /** The setting named field, or defaultValue when missing. */
    @NonNull
    <R> R value(@NonNull String field, @NonNull R demoValue, @NonNull R defaultValue);

    /**
     * minValue may be null; then only defaultValue applies when the id is missing.
     */
    @NonNull
    String getString(@NonNull String id, @NonNull String defaultValue, @Nullable String minValue);

    int getInt(@NonNull String id, int defaultValue, @Nullable Integer minValue);

    long getLong(@NonNull String id, long defaultValue, @Nullable Long minValue);

    /**
     * The settings of this entry as a JSON object, read by key.
     */
    @NonNull
    MediationSettings readSettings();
}
