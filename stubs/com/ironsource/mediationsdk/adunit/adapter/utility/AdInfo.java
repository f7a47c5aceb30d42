// Stand-in for the IronSource SDK's description of a loaded ad: auction, network and revenue.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String auctionId;
    private final String adNetwork;
    private final double revenue;

    public AdInfo(String auctionId, String adNetwork, double revenue) {
        this.auctionId = auctionId;
        this.adNetwork = adNetwork;
        this.revenue = revenue;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    /** Revenue of one impression in USD. */
    public double getRevenue() {
        return revenue;
    }

    /** The stand-in reports its revenue in the clear, so it has no encrypted CPM. */
    public String getEncryptedCPM() {
        return null;
    }
}
