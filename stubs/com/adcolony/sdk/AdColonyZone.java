// Stand-in for the AdColony SDK's zone info: only what the project reads.
package com.adcolony.sdk;

public class AdColonyZone {
    static final int INTERSTITIAL = 0;
    static final int BANNER = 1;

    private final String zoneId;
    private final int type;

    AdColonyZone(String zoneId, int type) {
        this.zoneId = zoneId;
        this.type = type;
    }

    public String getZoneID() {
        return zoneId;
    }

    public int getZoneType() {
        return type;
    }

    /** An empty zone id is never valid. */
    public boolean isValid() {
        return !zoneId.isEmpty();
    }

    public boolean isRewarded() {
        return type == INTERSTITIAL;
    }
}
