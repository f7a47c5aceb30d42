/*
 * Resolves a mediation network name to an adapter instance by reflection, and maps network names
 * to alternative names and short codes. create is the only stateful step: it tries to build the
 * adapter and returns a result that tells three cases apart. An empty name gives an empty result.
 * A missing adapter class gives a failed result. A class that loads but gives no usable adapter
 * gives an unfailed result with a null adapter.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.DebugLogger
import java.util.Locale

internal class AdapterResult private constructor(val isEmpty: Boolean, val isFailed: Boolean, val adapter: MediationAdapter?) {

    companion object Factory {
        private fun loadAdapter(net: String): MediationAdapter? {
            // The class name is the network name with its first letter upper-cased plus "Adapter",
            // so "unity" and "Unity" both load UnityAdapter.
            val cls = Class.forName("com.cleversolutions.adapters.${net.capitalize(Locale.ENGLISH)}Adapter")
            return cls.newInstance() as? MediationAdapter
        }

        fun create(net: String): AdapterResult {
            // An empty name skips the class lookup and is reported as both empty and failed, with
            // no adapter.
            if (net.isEmpty()) return AdapterResult(true, true, null)
            var result: MediationAdapter? = null
            // notFound is cleared only once loadAdapter returns, so a missing class keeps isFailed
            // true. Any other throwable is logged and leaves isFailed false with a null adapter.
            var notFound = true
            try {
                result = loadAdapter(net)
                notFound = false
            } catch (ignored: NoClassDefFoundError) {
            } catch (ignored: ClassNotFoundException) {
            } catch (e: Throwable) {
                DebugLogger.d("Create [$net]: $e")
                result = null
                notFound = false
            }
            // If the created instance is not a MediationAdapter, the as? cast gives null, so the
            // adapter is null while isFailed is false.
            return AdapterResult(false, notFound, result)
        }

        /**
         * "MAX" and "FairBid" map to null, and any name not listed is returned unchanged.
         */
        fun getAdapterName(net: String) = when (net) {
            "AdMob" -> "GoogleAds"
            "Facebook" -> "AudienceNetwork"
            "PSVTarget" -> "CrossPromo"
            "Yandex" -> "YandexAds"
            "MAX", "FairBid" -> null
            "Unity" -> "UnityAds"
            else -> net
        }

        /**
         * Any name not listed maps to an empty string.
         */
        fun getShortName(net: String) = when (net) {
            "InMobi" -> "IM"
            "Fyber" -> "F"
            "Chartboost" -> "CB"
            "myTarget" -> "MT"
            "SuperAwesome" -> "SuA"
            "Tapjoy" -> "TJ"
            "PSVTarget" -> "P"
            "Facebook" -> "FB"
            "Unity" -> "U"
            "Yandex" -> "Ya"
            "AdColony" -> "AC"
            "Vungle" -> "V"
            "AppLovin" -> "AL"
            "Pangle" -> "Pa"
            "IronSource" -> "IS"
            "AdMob" -> "AM"
            "Mintegral" -> "MB"
            "Dorlebex" -> "K"
            "HyprMX" -> "HMX"
            else -> ""
        }
    }
}
