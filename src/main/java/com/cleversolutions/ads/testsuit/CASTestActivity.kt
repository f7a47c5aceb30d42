/*
 * Hosts the test-suite screen and keeps process-wide, weakly held handles to the mediation manager
 * and to the banner view that the settings fragment reads. openDebugger stores the manager before
 * starting this activity. onCreate stores the banner from its layout and attaches a ViewPager of
 * sections to the tab bar. Both handles return null if they were never set or have been
 * garbage-collected.
 */
package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class CASTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_castest)

        // Held weakly so the static companion does not keep this banner view, and with it the
        // activity, alive after the activity is destroyed.
        weakBanner = WeakReference(findViewById(R.id.bannerView))
        findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = SectionsPagerAdapter(this@CASTestActivity, supportFragmentManager)
            this@CASTestActivity.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(this)
        }
    }

    companion object {
        const val AD_IS_BID = "adBid"
        const val AD_TYPE_VALUE = "adType"

        private var weakManager: WeakReference<MediationManager>? = null
        private var weakBanner: WeakReference<CASBannerView>? = null

        /**
         * Locale.ENGLISH fixes '.' as the separator. "0.#" with up to 4 fraction digits gives 2.0
         * -> "2" and 0.123456 -> "0.1235".
         */
        private val priceFormat = DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale
                .ENGLISH)).apply {
            maximumFractionDigits = 4
        }
        var bannerSize: AdSize = AdSize.BANNER

        val manager: MediationManager?
            get() = weakManager?.get()
        val banner: CASBannerView?
            get() = weakBanner?.get()

        fun priceToString(price: Double): String {
            return priceFormat.format(price)
        }

        @JvmStatic
        fun openDebugger(activity: Activity, manager: MediationManager) {
            val intent = Intent(activity, CASTestActivity::class.java)
            // Set before startActivity so the new activity's fragments can already find the
            // manager; only the manager from the latest call is kept.
            weakManager = WeakReference(manager)
            activity.startActivity(intent)
        }
    }
}
