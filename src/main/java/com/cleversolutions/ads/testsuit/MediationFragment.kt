/*
 * Shows the mediation list for one ad type and drives the shared ad objects held by
 * CASTestActivity. Load, show and hide buttons call its manager or banner, and the callbacks this
 * fragment implements turn the results into toasts. onCreate reads the type and bid mode from the
 * fragment arguments. onCreateView then builds a MediationListAdapter and, for banners, a size
 * spinner that writes the shared bannerSize and refreshes the waterfall. The last shown ad's
 * description is saved per type flag in shared preferences and read back in onResume, which also
 * picks up a banner size changed elsewhere.
 */
package com.cleversolutions.ads.testsuit

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASHandler

/**
 * Shared preferences file holding one entry per type flag, keyed "ad_" plus the flag, such as
 * "ad_4" when typeFlag is 4.
 */
private const val lastInfoPrefsKey = "casTestSuitLastInfo"

/**
 * Acts as the callback for full-screen shows, banner view events and manager load events alike, so
 * each of these paths ends in makeToast.
 */
internal class MediationFragment : Fragment(), AdCallback, AdLoadCallback, View.OnClickListener,
    AdViewListener {

    /**
     * Stays None when the fragment has no arguments.
     */
    private var type: AdType = AdType.None
    /**
     * Derived from type once in onCreate; it picks the branch in onClick and makeToast and forms
     * the preferences key.
     */
    private var typeFlag = 0
    /**
     * Passed to MediationListAdapter; when true the fragment never joins the manager's
     * onAdLoadEvent, so manager load results give it no toasts.
     */
    private var bid = false
    /**
     * Kept so onResume can update the banner size of the list built in onCreateView.
     */
    private var listAdapter: MediationListAdapter? = null
    private var lastInfoView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The argument is an ordinal into AdType.values(), so it must match the enum order the
            // sender used.
            type = AdType.values()[it.getInt(CASTestActivity.AD_TYPE_VALUE)]
            bid = it.getBoolean(CASTestActivity.AD_IS_BID)
        }
        typeFlag = type.toFlag()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mediation_list, container, false)
        view.findViewById<Button>(R.id.loadAction).setOnClickListener(this)
        view.findViewById<Button>(R.id.showAction).setOnClickListener(this)
        // Only the banner list subscribes to the shared banner's events and shows the hide button.
        if (type === AdType.Banner) {
            CASTestActivity.banner?.setAdListener(this)
            view.findViewById<Button>(R.id.hideAction)?.apply {
                visibility = View.VISIBLE
                setOnClickListener(this@MediationFragment)
            }
        }
        lastInfoView = view.findViewById(R.id.lastActiveInfo)
        val adapter = MediationListAdapter(type, bid)
        // The stored size is set before the list attaches the adapter, which loads its waterfall.
        if (type === AdType.Banner) adapter.adSize = CASTestActivity.bannerSize
        // Shows the empty-list label whenever a full data change leaves zero items; item-range
        // notifications don't reach this observer, since only onChanged is overridden.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                view.findViewById<TextView>(R.id.emptyMediation)?.apply {
                    visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            }
        })
        view.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@MediationFragment.context)
            this.adapter = adapter
        }
        // This registration is matched by the removal in onDestroy under the same bid check.
        if (!bid) CASTestActivity.manager?.onAdLoadEvent?.add(this)
        if (type === AdType.Banner) {
            view.findViewById<AppCompatSpinner>(R.id.bannerSize)?.apply {
                visibility = View.VISIBLE
                this.adapter = ArrayAdapter(
                    requireContext(), android.R.layout.simple_spinner_dropdown_item,
                    arrayOf("Standard", "Adaptive", "Leaderboard", "MREC")
                )
                val listener = BannerSizeSelectorListener(adapter)
                // The selection is set before the listener is assigned; if the spinner still
                // reports it later, the listener finds the size unchanged and does nothing.
                setSelection(listener.currentSizeIndex, true)
                onItemSelectedListener = listener
            }
        }
        listAdapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads the text saved by onShown, which may come from an earlier session, or "Not
        // found" when nothing was stored for this type.
        lastInfoView?.text = context?.getSharedPreferences(lastInfoPrefsKey, Context.MODE_PRIVATE)
            ?.getString("ad_$typeFlag", "Not found")

        listAdapter?.let { adapter ->
            if (type === AdType.Banner && adapter.adSize != CASTestActivity.bannerSize) {
                adapter.adSize = CASTestActivity.bannerSize
                adapter.refreshWaterfall()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!bid) CASTestActivity.manager?.onAdLoadEvent?.remove(this)
    }

    /**
     * The description is built as network, then price, then creative id, saved under this type's
     * key and shown at once; with accuracy 0 it reads the network followed by "(floor:", the
     * formatted cpm and "$)".
     */
    override fun onShown(ad: AdStatusHandler) {
        val message = "Ad shown"
        Log.w("CAS Debugger", "${type.name} Menu Callback shown")
        val name = StringBuilder()
            .append(ad.network)
        // Price accuracy: 0 is the floor price, 1 is the bid price
        when (ad.priceAccuracy) {
            1 -> name.append("(bid:")
                .append(CASTestActivity.priceToString(ad.cpm)).append("$)")
            0 -> name.append("(floor:")
                .append(CASTestActivity.priceToString(ad.cpm)).append("$)")
            else -> name.append("(unknown price)")
        }
        ad.creativeIdentifier?.let { name.append(" Id:").append(it) }
        val resultName = name.toString()
        context?.getSharedPreferences(lastInfoPrefsKey, Context.MODE_PRIVATE)
            ?.edit()?.putString("ad_$typeFlag", resultName)?.apply()
        lastInfoView?.text = resultName
        makeToast(message, false)
    }

    /**
     * Banner view events are forwarded to the same handlers as full-screen ads, so banners get
     * identical toasts and stored info.
     */
    override fun onAdViewLoaded(view: CASBannerView) {
        onAdLoaded(AdType.Banner)
    }

    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
        onAdFailedToLoad(AdType.Banner, error.message)
    }

    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
        onShown(info)
    }

    override fun onAdViewClicked(view: CASBannerView) {
        onClicked()
    }

    override fun onShowFailed(message: String) {
        val text = "Show failed: $message"
        Log.e("CAS Debugger", "${type.name} Menu Callback show failed: $message")
        makeToast(text, true)
    }

    override fun onClicked() {
        val message = "Ad clicked"
        Log.w("CAS Debugger", "${type.name} Menu Callback clicked")
        makeToast(message, false)
    }

    override fun onComplete() {
        val message = "You have been rewarded"
        Log.w("CAS Debugger", "${type.name} Menu Callback Completed")
        makeToast(message, false)
    }

    override fun onClosed() {
        val message = "${type.name} Ad closed"
        Log.w("CAS Debugger", "${type.name} Menu Callback closed")
        makeToast(message, false)
    }

    /**
     * Manager load events arrive for every ad type; only those for this fragment's type make a
     * toast.
     */
    override fun onAdLoaded(type: AdType) {
        if (type === this.type) {
            val message = "${type.name} Loaded"
            Log.w("CAS", message)
            makeToast(message, false)
        }
    }

    override fun onAdFailedToLoad(type: AdType, error: String?) {
        if (type === this.type) {
            val message = "${type.name} Load Failed: $error"
            Log.w("CAS", message)
            makeToast(message, true)
        }
    }

    /**
     * The position depends on the flag: bottom for 1, top for 4, centered otherwise. Red toasts
     * have their background tinted with SRC_IN, which replaces its color while keeping its shape.
     */
    private fun makeToast(message: String, isRed: Boolean) {
        // Type flags: 1 is banner, 2 is interstitial, 4 is rewarded
        val gravity =
            when (typeFlag) {
                1 -> Gravity.BOTTOM
                4 -> Gravity.TOP
                else -> Gravity.CENTER
            }
        // The context is read when this block runs, not when makeToast is called.
        CASHandler.main {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
                setGravity(gravity, 0, 0)
                if (isRed) view?.background?.setColorFilter(
                    this@MediationFragment.resources.getColor(android.R.color.holo_red_dark),
                    PorterDuff.Mode.SRC_IN
                )
            }.show()
        }
    }

    /**
     * A null manager or banner makes the matching button do nothing, with no message.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.showAction -> {
                when (typeFlag) {
                    2 -> {
                        CASTestActivity.manager?.let {
                            // Shows only when the manager reports ready; otherwise a red toast
                            // replaces the show call.
                            if (it.isInterstitialReady) it.showInterstitial(
                                requireActivity(),
                                this
                            )
                            else makeToast("Interstitial video not ready", true)
                        }
                    }
                    4 -> {
                        CASTestActivity.manager?.let {
                            if (it.isRewardedAdReady) it.showRewardedAd(
                                requireActivity(),
                                this
                            )
                            else makeToast("Rewarded video not ready", true)
                        }
                    }
                    // For banners, show and hide only toggle the visibility of the shared view,
                    // and loading goes through loadNextAd.
                    1 -> CASTestActivity.banner?.setVisibility(View.VISIBLE)
                }
            }
            R.id.loadAction -> {
                when (typeFlag) {
                    2 -> CASTestActivity.manager?.loadInterstitial()
                    4 -> CASTestActivity.manager?.loadRewardedAd()
                    1 -> CASTestActivity.banner?.loadNextAd()
                }
            }
            R.id.hideAction -> {
                if (typeFlag == 1) CASTestActivity.banner?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Spinner positions follow the array order set in onCreateView: 0 Standard, 1 Adaptive, 2
     * Leaderboard, 3 MREC.
     */
    private class BannerSizeSelectorListener(
        val adapter: MediationListAdapter
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A null parent gives no context for measuring the adaptive size, so the event is
            // ignored.
            if (parent == null) return
            val newSize = when (position) {
                2 -> AdSize.LEADERBOARD
                3 -> AdSize.MEDIUM_RECTANGLE
                // Reselecting adaptive while the shared size is already adaptive returns early,
                // keeping the size computed before instead of measuring the screen again.
                1 -> {
                    if (CASTestActivity.bannerSize.isAdaptive()) {
                        return
                    }
                    AdSize.getAdaptiveBannerInScreen(parent.context)
                }
                else -> AdSize.BANNER
            }

            // Writes the shared size first so onResume in other lists sees it, then reloads this
            // list's waterfall.
            if (newSize != CASTestActivity.bannerSize) {
                CASTestActivity.bannerSize = newSize
                adapter.adSize = newSize
                adapter.refreshWaterfall()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}

        /**
         * Inverse of onItemSelected; any non-adaptive size other than leaderboard and MREC maps to
         * 0, the Standard entry.
         */
        val currentSizeIndex: Int
            get() = when {
                CASTestActivity.bannerSize.isAdaptive() -> 1
                CASTestActivity.bannerSize == AdSize.LEADERBOARD -> 2
                CASTestActivity.bannerSize == AdSize.MEDIUM_RECTANGLE -> 3
                else -> 0
            }
    }
}
