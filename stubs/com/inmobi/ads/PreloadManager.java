// Stand-in for the InMobi SDK's two-step load of an ad: fetch first, render later.
package com.inmobi.ads;

public interface PreloadManager {
    /** Fetches an ad and reports the fetch only. */
    void preload();

    /** Renders the fetched ad, fetching it first when none was, and reports the load. */
    void load();
}
