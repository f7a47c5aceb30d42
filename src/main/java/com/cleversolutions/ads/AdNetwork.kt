package com.cleversolutions.ads

/**
 * Names of the networks the mediation knows. The order of values() is the order of the adapter
 * status mask, so new names go at the end.
 */
object AdNetwork {
    /**
     * A new array on each call, so a caller may change it without affecting others.
     */
    fun values(): Array<String> = arrayOf(
        "AdMob", "Facebook", "PSVTarget", "Yandex", "MAX", "FairBid", "Unity", "InMobi", "Fyber",
        "Chartboost", "myTarget", "SuperAwesome", "Tapjoy", "AdColony", "Vungle", "AppLovin",
        "Pangle", "IronSource", "Mintegral", "Dorlebex", "HyprMX"
    )
}
