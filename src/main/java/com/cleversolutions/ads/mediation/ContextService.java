package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gives adapters and agents the current activity and the application.
 */
public interface ContextService {
    /** The current activity; throws ActivityNotFoundException when there is none. */
    @NonNull
    Activity getActivity() throws ActivityNotFoundException;

    /**
     * Null when there is no current activity, where getActivity would throw instead.
     */
    @Nullable
    Activity getActivityOrNull();

    @NonNull
    Context getContext();

    @NonNull
    Application getApplication();
}
