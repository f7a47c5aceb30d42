/*
 * Provides seven tabs: a settings page at position 0, then a MediationFragment for each of banner,
 * interstitial and rewarded, each in a non-bid and a bid variant. Each mediation page receives its
 * ad type ordinal and bid flag through its arguments bundle.
 */
package com.cleversolutions.ads.testsuit

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cleversolutions.ads.AdType

class SectionsPagerAdapter(private val context: Context, fm: FragmentManager)
    : FragmentPagerAdapter(fm) {

    /**
     * Any position outside 1..6, including 0, yields the settings page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        1 -> createInstance(AdType.Banner, false)
        2 -> createInstance(AdType.Banner, true)
        3 -> createInstance(AdType.Interstitial, false)
        4 -> createInstance(AdType.Interstitial, true)
        5 -> createInstance(AdType.Rewarded, false)
        6 -> createInstance(AdType.Rewarded, true)
        else -> CASSettingsFragment()
    }

    /**
     * Titles follow the same position order as getItem, so both must change together.
     */
    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "General"
        1 -> "Banner"
        2 -> "BanBid"
        3 -> "Inter"
        4 -> "IntBid"
        5 -> "Reward"
        6 -> "RewBid"
        else -> "0"
    }

    private fun createInstance(adType: AdType, bid: Boolean): Fragment {
        val fragment = MediationFragment()
        fragment.arguments = Bundle().apply {
            // The type is stored as its enum ordinal, so the enum order must match the reader.
            putInt(CASTestActivity.AD_TYPE_VALUE, adType.ordinal)
            putBoolean(CASTestActivity.AD_IS_BID, bid)
        }
        return fragment
    }

    /**
     * Must equal the number of positions that getItem and getPageTitle map.
     */
    override fun getCount() = 7
}
