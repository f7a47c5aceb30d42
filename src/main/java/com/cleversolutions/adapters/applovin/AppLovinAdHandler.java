/*
 * Attaches mediation info to an AppLovin handler and exposes its underlying MaxAd.
 */
package com.cleversolutions.adapters.applovin;

import com.applovin.mediation.MaxAd;
import com.cleversolutions.ads.mediation.MediationInfo;

public interface AppLovinAdHandler {
    void setMediationInfo(MediationInfo mediationInfo);

    MaxAd getMaxAd();
}
