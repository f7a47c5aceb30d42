/*
 * Gathers the device, app and user data used in bid requests and keeps it as shared mutable state
 * on one object. Each call to applyRemoteData refreshes the IP, country and app name. The
 * remaining fields are filled only once: app version, user agent, device type, advertising ID,
 * operator name, and a background IP lookup when no IP is known. Other helpers build targeting and
 * location JSON, estimate a network's eCPM, cache the connection class for a minute, pick the
 * matching bid out of a seatbid/bid response and expand auction macros in URLs.
 */
package com.cleversolutions.internal.bidding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import androidx.annotation.WorkerThread
import androidx.core.app.ActivityCompat
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.FormatUtils
import com.cleversolutions.internal.NetworkRegistry
import com.cleversolutions.internal.mediation.MediationGlobals
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Calendar
import java.util.Locale

internal object BiddingHelper {

    private const val TYPE_WIFI = 2
    private const val TYPE_OTHER = 3
    private const val TYPE_2G = 4
    private const val TYPE_3G = 5
    private const val TYPE_LTE = 6

    /**
     * Guards the one-time part of applyRemoteData; once set, it is never cleared.
     */
    private var initialized = false

    /**
     * appName, userIp and countryCode have public setters, and applyRemoteData overwrites them
     * only when the remote config supplies a value.
     */
    var appName = ""
    var appVersion = ""
        private set

    var userAgent = ""
        private set
    var userIp = ""

    var countryCode = ""

    var advertisingId = ""
        private set
    var limitAdTracking = false
        private set
    var operatorName = ""
        private set

    /**
     * Set to 1 only on API 23 or later when the platform security policy permits cleartext
     * traffic; otherwise 0.
     */
    var cleartextTraffic = 0
        private set
    /**
     * Stays 1 until detectDeviceType runs. The outer catch in detectDeviceType also sets it back
     * to 1.
     */
    var deviceType = 1
        private set

    fun getLocationJson(): JSONObject {
        val result = JSONObject()
        // With no location in the targeting options, an empty object is returned.
        CAS.targetingOptions.location?.let { location ->
            result.put("lat", location.latitude)
                .put("lon", location.longitude)
                .put("accuracy", location.accuracy)
                .put("type", 1) // GPS
        }
        return result
    }

    fun getTargetingJson(): JSONObject {
        val result = JSONObject()
        val options = CAS.targetingOptions
        // The birth year is estimated from age, so an age of 25 gives the current calendar year
        // minus 25; an age of 0 or less leaves yob out.
        if (options.age > 0) {
            val year = Calendar.getInstance().get(Calendar.YEAR)
            result.put("yob", year - options.age)
        }
        if (options.gender == 1) {
            result.put("gender", "M")
        } else if (options.gender == 2) {
            result.put("gender", "F")
        }
        return result
    }

    fun getNetworkEcpm(net: String, adType: Int): Double {
        val adapter = MediationGlobals.getAdapter(net)
        if (adapter != null) {
            // adType 1, 2 and 4 read slots 0, 1 and 2 of adTypeECPM; any other ad type returns
            // 0.001 at once, with no fallback.
            val ecpm = when (adType) {
                1 -> adapter.adTypeECPM[0]
                2 -> adapter.adTypeECPM[1]
                4 -> adapter.adTypeECPM[2]
                else -> return 0.001
            }
            if (ecpm > 0f) return ecpm.toDouble()
        }
        // A network with no adapter or no positive eCPM is priced just below AdMob: if AdMob's
        // value for that ad type is 0.5, the other network gets 0.49. AdMob itself bottoms out at
        // 0.001.
        if (net == "AdMob") return 0.001
        return getNetworkEcpm("AdMob", adType) - 0.01
    }

    private fun detectDeviceType(context: Context) {
        try {
            val metrics = context.resources.displayMetrics
            try {
                // 4 is the default; 5 is used only for an extra-large screen layout at one of the
                // listed densities. A failure in this inner block keeps the previous deviceType.
                var size = 4
                val type = context.resources.configuration.screenLayout and
                        Configuration.SCREENLAYOUT_SIZE_MASK
                if (type == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    val density = metrics.densityDpi
                    if (density == DisplayMetrics.DENSITY_DEFAULT
                        || density == DisplayMetrics.DENSITY_HIGH
                        || density == DisplayMetrics.DENSITY_TV
                        || density == DisplayMetrics.DENSITY_XHIGH
                    ) {
                        size = 5
                    }
                }
                deviceType = size
            } catch (t: Throwable) {
                DebugLogger.e("Get Screen config metrics", t)
            }
        } catch (t: Throwable) {
            deviceType = 1
            DebugLogger.e("Get Display metrics", t)
        }
    }

    private var lastNetworkCheck = 0L
    private var networkType: Int = 0

    fun detectNetworkClass(context: Context): Int {
        val currTime = System.currentTimeMillis()
        // Results are cached for 60000 ms. With lastNetworkCheck at 100000 and the clock at
        // 150000, 100000 > 90000, so the stored value is returned.
        if (lastNetworkCheck > currTime - 60000L) return networkType
        try {
            // The timestamp is set before the lookup. After a failure this call returns 0, and
            // calls inside the window return the earlier networkType.
            lastNetworkCheck = currTime
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            if (cm.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI) {
                networkType = TYPE_WIFI
                return TYPE_WIFI
            }
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager

            val newType: Int = when (tm.networkType) {
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN,
                -> TYPE_2G

                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                -> TYPE_3G

                // Only LTE maps to TYPE_LTE; any telephony type not listed above maps to
                // TYPE_OTHER.
                TelephonyManager.NETWORK_TYPE_LTE -> TYPE_LTE
                else -> TYPE_OTHER
            }
            networkType = newType
            return newType
        } catch (ex: Exception) {
            DebugLogger.e("Get network class", ex)
        }
        return 0
    }

    /**
     * Blocking network read; inside this object it is called only from the thread started by
     * applyRemoteData.
     */
    @WorkerThread
    private fun fetchGlobalIp() {
        try {
            val ip = URL("https://icanhazip.com/").readText().trim()
            // Accepts four dot-separated digit groups with no range check, so a non-IPv4 reply is
            // logged and userIp stays unchanged.
            if (ip.matches(Regex("^([0-9]+?\\.){3}([0-9]+)$"))) {
                userIp = ip
            } else DebugLogger.w("Invalid ip: \'$ip\'")
        } catch (t: Throwable) {
            DebugLogger.e("Call public API to find global IP", t)
        }
    }

    fun getNetworkVersion(net: String): String {
        try {
            val adapter = MediationGlobals.getAdapter(net)
            if (adapter != null) {
                return adapter.versionAndVerify
            }
        } catch (ignored: Throwable) {
        }
        return ""
    }

    /**
     * Returns the first bid, scanning seats in order, whose impid equals auctionId. The seat comes
     * from the enclosing seat object, and bidid and cur come from the top level, with cur
     * defaulting to USD. A missing array is logged, and that case and a failed match both give
     * null.
     */
    fun parseBidResponse(obj: JSONObject, auctionId: String): BidResponse? {
        try {
            val answerList = obj.getJSONArray("seatbid")
            var i = 0
            val seatCount = answerList.length()
            while (i < seatCount) {
                val item = answerList.getJSONObject(i++)
                val bidList = item.getJSONArray("bid")
                var j = 0
                val bidCount = bidList.length()
                while (j < bidCount) {
                    val bidItem = bidList.getJSONObject(j++)
                    if (bidItem.optString("impid") == auctionId) {
                        val seatId = item.optString("seat")
                        val bidId = obj.optString("bidid")
                        val currency = obj.optString("cur", "USD")
                        return BidResponse(bidItem, seatId, bidId, currency)
                    }
                }
            }
        } catch (e: Exception) {
            DebugLogger.e("Create bid response", e)
        }
        return null
    }

    /**
     * Returns an Int: 1 when the permission is granted, 0 when it is denied or the check throws.
     */
    fun hasStoragePermission(context: Context): Int {
        var result = 0
        try {
            val permissionStatus = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                result = 1
            }
        } catch (t: Throwable) {
            DebugLogger.e("Check External storage permission", t)
        }
        return result
    }

    /**
     * AUCTION_ID and AUCTION_IMP_ID both take the bid's impid, and missing fields become empty
     * strings. AUCTION_MBR is currentPrice divided by the bid price, so 2.0 against 0.5 gives 4.0.
     * A price below 1e-5 divides by 1.0 instead, so a zero price cannot divide by zero.
     */
    fun applyAuctionMacros(
        url: String,
        currentPrice: Double,
        loseReason: Int,
        response: BidResponse
    ) = url.replace(
        "\${AUCTION_ID}",
        response.obj?.optString("impid") ?: ""
    ).replace(
        "\${AUCTION_IMP_ID}",
        response.obj?.optString("impid") ?: ""
    ).replace(
        "\${AUCTION_BID_ID}",
        response.bidId
    ).replace(
        "\${AUCTION_SEAT_ID}",
        response.seatId
    ).replace(
        "\${AUCTION_AD_ID}",
        response.obj?.optString("adid") ?: ""
    ).replace(
        "\${AUCTION_CURRENCY}",
        response.currency
    ).replace(
        "\${AUCTION_PRICE}",
        FormatUtils.formatDouble(currentPrice)
    ).replace(
        "\${AUCTION_MBR}",
        FormatUtils.formatDouble(currentPrice / (if (response.price < 1e-5) 1.0 else response.price))
    ).replace(
        "\${AUCTION_LOSS}",
        String.format(Locale.ENGLISH, "%d", loseReason)
    )

    /**
     * Each character is drawn on its own from 36 symbols, a to z and 0 to 9, using SecureRandom; a
     * length of 0 gives an empty string.
     */
    fun randomAlphanumeric(length: Int): String {
        val alphabet = ('a'..'z') + ('0'..'9')
        val rnd = SecureRandom()
        val uuid = ByteArray(length)
        rnd.nextBytes(uuid)
        return StringBuilder(length + 1).apply {
            for (i in 0 until length)
                append(alphabet[rnd.nextInt(alphabet.size)])
        }.toString()
    }

    fun applyRemoteData(context: Context, remoteData: AdsInternalConfig, managerId: String) {
        remoteData.userIP?.let {
            userIp = it
        }

        // userCountry is stored as given. Only when it is absent is Location converted, so "US"
        // yields "USA". If both are missing, countryCode keeps its previous value.
        if (remoteData.userCountry != null) {
            countryCode = remoteData.userCountry!!
        } else {
            val location = remoteData.Location
            if (location != null && location.isNotEmpty()) {
                countryCode = try {
                    Locale("en", location).isO3Country
                } catch (e: Exception) {
                    DebugLogger.e("Convert Country ISO code 2 to 3", e)
                    ""
                }
            }
        }

        remoteData.appName?.let {
            appName = it
        }

        // Everything below runs on the first call only; later calls refresh just the three values
        // above.
        if (initialized) return
        initialized = true

        appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            DebugLogger.e("Get app version", e)
            ""
        }

        userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            DebugLogger.e("Get user agent", e)
            ""
        }

        cleartextTraffic = try {
            if ((Build.VERSION.SDK_INT >= 23)
                && NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 1 else 0
        } catch (t: Throwable) {
            0
        }

        detectDeviceType(context)
        // The advertising ID is queried on the calling thread, so the first call blocks until that
        // lookup returns.
        loadAdvertisingId(context)

        try {
            val tManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager
            // The operator name is read only for GSM phones and stored URL-encoded; other phone
            // types leave it empty.
            if (tManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                operatorName = URLEncoder.encode(tManager.networkOperatorName, "UTF-8")
            }
        } catch (e: Exception) {
            DebugLogger.e("Get network operator name", e)
        }

        // The lookup starts only if neither the remote config nor an earlier fetch supplied an IP.
        // Its result arrives later, so userIp can still be empty when this method returns.
        if (userIp.isEmpty()) {
            try {
                Thread {
                    fetchGlobalIp()
                }.start()
            } catch (t: Throwable) {
                DebugLogger.e("Call public API to find global IP", t)
            }
        }
    }

    private fun loadAdvertisingId(context: Context) {
        // Tracking state 1 forces limited tracking and an empty ID without querying the device.
        if (NetworkRegistry.getTrackingState() == 1) {
            limitAdTracking = true
            advertisingId = ""
        } else {
            try {
                // Class.forName throws when the Play services identifier library is absent; that
                // and any lookup error both end in the same warning.
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                getAdvertisingId(context)
            } catch (t: Throwable) {
                DebugLogger.w("Google Advertising ID is not available in this device.")
            }
        }
    }

    @WorkerThread
    private fun getAdvertisingId(context: Context) {
        val res = AdvertisingIdClient.getAdvertisingIdInfo(context)
        limitAdTracking = res.isLimitAdTrackingEnabled
        // A null ID is stored as an empty string.
        advertisingId = res.id ?: ""
    }

}
