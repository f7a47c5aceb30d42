/*
 * Builds the sections of an OpenRTB-style JSON bid request for a BiddingUnit, drawing on app,
 * device, targeting and privacy state from BiddingHelper and CAS. Each append method writes keys
 * into the caller's JSONStringer, which must already have the matching object open, and returns
 * the same stringer for chaining. requestBid sets the floor, arms the inherited TimeoutJob for the
 * unit and then calls unit.bid(this), which reads these sections back through the BidRequest
 * interface. Display metrics are loaded lazily and kept once a nonzero width is seen.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.internal.mediation.TimeoutJob
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONStringer

internal class JsonBidRequest(private val context: Context) : TimeoutJob(), BidRequest {

    /**
     * Stays 0.0 until setFloor or requestBid supplies a value.
     */
    private var floor = 0.0
    private var displayMetrics = DisplayMetrics()

    override fun appendAppInfo(source: JSONStringer): JSONStringer {
        val packageName = context.applicationContext.packageName
        // The store URL is derived from the application's package name.
        source.key("bundle").value(packageName)
        source.key("storeurl").value("https://play.google.com/store/apps/details?id=$packageName")
        source.key("privacypolicy").value(1L)
        // Name and version are omitted when BiddingHelper has not filled them in.
        if (BiddingHelper.appName.isNotEmpty()) {
            source.key("name").value(BiddingHelper.appName)
        }
        if (BiddingHelper.appVersion.isNotEmpty()) {
            source.key("ver").value(BiddingHelper.appVersion)
        }
        return source
    }

    override fun appendBodyInfo(source: JSONStringer): JSONStringer {
        // Currency is always USD and the bid time limit is 2000.
        source.key("cur").array().value("USD").endArray()
        source.key("tmax").value(2000L)
        // A null testMode counts as off.
        if (MediationGlobals.testMode == true) {
            source.key("test").value(1L)
        }
        return source
    }

    override fun appendDeviceInfo(source: JSONStringer): JSONStringer {
        // The geo object is always opened and closed, even if it ends up empty.
        source.key("geo").`object`()
        val location = CAS.targetingOptions.location
        if (location != null) {
            source.key("lat").value(location.latitude)
            source.key("lon").value(location.longitude)
            source.key("accuracy").value(location.accuracy)
            source.key("type").value(1L)
        }
        if (BiddingHelper.countryCode.isNotEmpty()) {
            source.key("country").value(BiddingHelper.countryCode)
        }
        source.endObject()
        source.key("ua").value(BiddingHelper.userAgent)
        source.key("dnt").value(0L)
        // lmt is written as 1 or 0 from the limit-ad-tracking flag.
        if (BiddingHelper.limitAdTracking) {
            source.key("lmt").value(1L)
        } else {
            source.key("lmt").value(0L)
        }
        source.key("ip").value(BiddingHelper.userIp)

        // The ad identifier is left out entirely when empty.
        if (advertId.isNotEmpty()) source.key("ifa").value(advertId)

        source.key("devicetype").value(BiddingHelper.deviceType)
        source.key("make").value(Build.BRAND)
        source.key("model").value(Build.MODEL)
        source.key("os").value("Android")
        source.key("osv").value(Build.VERSION.RELEASE)
        source.key("language").value(Locale.getDefault().language)
        source.key("carrier").value(BiddingHelper.operatorName)
        source.key("connectiontype").value(BiddingHelper.detectNetworkClass(context))

        val metrics = getDisplayMetrics()
        source.key("w").value(metrics.widthPixels)
        source.key("h").value(metrics.heightPixels)
        return source
    }

    override fun appendImpInfo(source: JSONStringer): JSONStringer {
        source.key("bidfloor").value(floor)
        source.key("bidfloorcur").value("USD")
        source.key("secure").value(BiddingHelper.cleartextTraffic)
        return source
    }

    override fun appendRegsInfo(source: JSONStringer): JSONStringer {
        // Audience 1 writes coppa 1, audience 2 writes coppa 0, and any other value omits the key.
        when (adSettings.taggedAudience) {
            1 -> source.key("coppa").value(1L)
            2 -> source.key("coppa").value(0L)
        }
        source.key("ext").`object`()
        // gdpr is only written when consent is nonzero; a zero consent omits it.
        if (adSettings.userConsent != 0) {
            source.key("gdpr").value(1L)
        }

        // The key is written first, and one value follows in every case, so the stringer stays
        // balanced; status 1 and 2 have their own strings, anything else gives "1---".
        source.key("us_privacy")
        when (adSettings.ccpaStatus) {
            1 -> source.value("1YY-")
            2 -> source.value("1YN-")
            else -> source.value("1---")
        }
        source.endObject()
        return source
    }

    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val metrics = getDisplayMetrics()
        // Pixels are divided by density and rounded; 1080 px at density 2.75 is 392.7, sent as
        // 393. Skipped when density is zero.
        if (metrics.density > 0) {
            source.key("w").value((metrics.widthPixels / metrics.density).roundToInt())
            source.key("h").value((metrics.heightPixels / metrics.density).roundToInt())
        }
        return source
    }

    override fun appendUserInfo(source: JSONStringer): JSONStringer {
        val targetingOptions = CAS.targetingOptions
        // Gender 1 maps to "M" and 2 to "F"; other values omit the key.
        when (targetingOptions.gender) {
            1 -> source.key("gender").value("M")
            2 -> source.key("gender").value("F")
        }
        if (targetingOptions.age > 0) {
            // User year of birth (YYYY format)
            try {
                // Age 30 in current year Y gives yob Y-30. A failure only logs, and the key is not
                // written.
                val yearNow = Calendar.getInstance().get(Calendar.YEAR)
                source.key("yob").value(yearNow - targetingOptions.age)
            } catch (ex: Throwable) {
                Log.e("CAS", "Catch Calculate User year of birth failed:" + ex.javaClass.name, ex)
            }
        }
        source.key("ext").`object`()
        // Consent 1 and 2 map to 1 and 0; other values leave ext empty.
        when (adSettings.userConsent) {
            1 -> source.key("consent").value(1L)
            2 -> source.key("consent").value(0L)
        }
        source.endObject()
        return source
    }

    override fun getAdSettings(): AdsSettings {
        return CAS.settings
    }

    override fun getAdvertId(): String {
        return BiddingHelper.advertisingId
    }

    override fun getContext(): Context {
        return context
    }

    override fun getFloor(): Double {
        return floor
    }

    override fun getFloorStr(): String {
        // English symbols keep a dot separator; up to two decimals with trailing zeros dropped, so
        // 2.0 becomes "2" and 1.236 becomes "1.24".
        val formatter = DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        return formatter.format(getFloor())
    }

    override fun isValidUserIP(): Boolean {
        return BiddingHelper.userIp.isNotEmpty()
    }

    fun setFloor(bidFloor: Double) {
        this.floor = bidFloor
    }

    fun requestBid(unit: BiddingUnit, floor: Double) {
        setFloor(floor)
        // The timeout is armed before the bid starts.
        schedule(unit, 5L)
        unit.bid(this)
    }

    private fun getDisplayMetrics(): DisplayMetrics {
        // A zero width marks the metrics as not loaded, so a read is tried again on each call
        // until it succeeds; on failure the empty instance is returned.
        if (displayMetrics.widthPixels == 0) {
            try {
                displayMetrics = context.resources.displayMetrics
            } catch (ex: Throwable) {
                Log.e("CAS", "Catch Get display metrics failed:" + ex.javaClass.name, ex)
            }
        }
        return displayMetrics
    }

}
