package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    /**
     * None has flag 0 and matches no type bit in a mask.
     */
    None;

    /** Bit flag of the type: Banner 1, Interstitial 2, Rewarded 4, None 0. */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        None -> 0
    }
}
