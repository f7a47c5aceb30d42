// Stand-in for the AdColony SDK's request options; they have no effect on the stand-in.
package com.adcolony.sdk;

public class AdColonyAdOptions {
    /**
     * Options are ignored here.
     */
    public AdColonyAdOptions setOption(String key, String value) {
        return this;
    }
}
