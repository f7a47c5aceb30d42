// Stand-in for the InMobi SDK's description of a fetched ad: creative, bid and its source.
package com.inmobi.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMetaInfo {
    private final String creativeId;
    private final double bid;

    AdMetaInfo(String creativeId, double bid) {
        this.creativeId = creativeId;
        this.bid = bid;
    }

    public String getCreativeID() {
        return creativeId;
    }

    /** The bid's CPM in USD. */
    public double getBid() {
        return bid;
    }

    public JSONObject getBidInfo() {
        try {
            // The bid info holds only two fixed fields in this stub, whatever the ad.
            return new JSONObject().put("adSourceName", "InMobi").put("bid", bid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
