// Stand-in for the IronSource SDK's banner sizes; the banner's layout params come from the caller.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    /**
     * Sizes carry no dimensions in this stub.
     */
    public static final ISBannerSize BANNER = new ISBannerSize();
    public static final ISBannerSize LARGE = new ISBannerSize();
    public static final ISBannerSize RECTANGLE = new ISBannerSize();

    private ISBannerSize() {
    }
}
