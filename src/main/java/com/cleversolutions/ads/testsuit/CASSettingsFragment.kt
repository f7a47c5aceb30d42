/*
 * Binds the test-suite settings screen to the global CAS.settings and to the manager and banner
 * held by CASTestActivity. onCreateView fills each control from the current value and only then
 * attaches a listener, so showing a value never writes it back. After that, each user change flows
 * through onCheckedChanged, onClick, the nested TextWatcher or the spinner listeners straight into
 * the settings or the manager. The ad-type switches depend on CASTestActivity.manager, which stays
 * null until openDebugger has stored one.
 */
package com.cleversolutions.ads.testsuit

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler

/**
 * Acts as its own checked-change and click listener, so both callbacks dispatch on the view id and
 * ignore ids they do not know.
 */
class CASSettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_casmenu, container, false)
        // The switch is checked before the listener is attached; in the reverse order, setting
        // isChecked would fire onCheckedChanged and rewrite debugMode with the value it already
        // has.
        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.also {
            it.isChecked = CAS.settings.debugMode
            it.setOnCheckedChangeListener(this)
        }
        view.findViewById<SwitchCompat>(R.id.switchMute)?.also {
            it.isChecked = CAS.settings.mutedAdSounds
            it.setOnCheckedChangeListener(this)
        }

        view.findViewById<Button>(R.id.openNextActivity)?.setOnClickListener(this)

        view.findViewById<Button>(R.id.exitApp)?.setOnClickListener(this)
        view.findViewById<Button>(R.id.openTestFragment)?.setOnClickListener(this)
        view.findViewById<Button>(R.id.openTestActivity)?.setOnClickListener(this)

        // Each interval field gets its own IntervalWatcher, and the boolean picks the target:
        // false for bannerRefreshInterval, true for interstitialInterval.
        view.findViewById<EditText>(R.id.editBannerRefresh)?.also {
            it.setText(CAS.settings.bannerRefreshInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, false))
        }
        view.findViewById<EditText>(R.id.editInterInterval)?.also {
            it.setText(CAS.settings.interstitialInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, true))
        }
        view.findViewById<AppCompatSpinner>(R.id.bannerSize)?.also {
            // These item positions must match BannerSizeSelectorListener: 0 Standard, 1 Adaptive,
            // 2 Smart, 3 Leaderboard, 4 MREC.
            val sizeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                    arrayOf("Standard", "Adaptive", "Smart", "Leaderboard", "MREC"))
            it.adapter = sizeAdapter
            val selector = BannerSizeSelectorListener()
            // The selection is restored from the live banner before the listener is assigned, so
            // restoring the index does not call setSize again.
            it.setSelection(selector.currentSizeIndex, true)
            it.onItemSelectedListener = selector
        }
        view.findViewById<AppCompatSpinner>(R.id.managerMode)?.also {
            // The spinner position is stored as the loading mode itself, so position n here shows
            // loadingMode n and the six labels must keep that order.
            val managerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                    arrayOf("FastestRequests", "FastRequests", "Optimal", "HighPerformance", "HighestPerformance", "Manual"))
            it.adapter = managerAdapter
            it.setSelection(CAS.settings.loadingMode)
            it.onItemSelectedListener = LoadingModeSelectorListener()
        }

        val frag = this
        // The ad-type switches are bound in a block handed to CASHandler.main with 1000 rather
        // than inline. They read CASTestActivity.manager inside that block and show unchecked when
        // it is null.
        CASHandler.main(1000) {
            view.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.also {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Banner) ?: false
                it.setOnCheckedChangeListener(frag)
            }
            view.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.also {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Interstitial) ?: false
                it.setOnCheckedChangeListener(frag)
            }
            view.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.also {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Rewarded) ?: false
                it.setOnCheckedChangeListener(frag)
            }
        }

        return view
    }

    /**
     * A null view or an unknown id falls through the when. The three ad-type cases do nothing
     * while no manager is held.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchDebugMode -> CAS.settings.debugMode = isChecked
            R.id.switchMute -> CAS.settings.mutedAdSounds = isChecked
            R.id.switchBannerEnabled -> CASTestActivity.manager?.setEnabled(AdType.Banner, isChecked)
            R.id.switchInterEnabled -> CASTestActivity.manager?.setEnabled(AdType.Interstitial, isChecked)
            R.id.switchRewardedEnabled -> CASTestActivity.manager?.setEnabled(AdType.Rewarded, isChecked)
        }
    }

    /**
     * openNextActivity only logs a warning. openTestFragment shows TestFragment as a dialog
     * targeted at this fragment with request code 300. openTestActivity finishes the host and
     * relaunches CASTestActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.openNextActivity -> {
                if(activity != null) {
                    Log.w("CAS","Go to next Activity!")
                }
            }
            R.id.exitApp -> {
                activity?.finish()
            }
            R.id.openTestFragment -> {
                val dialog = TestFragment()
                dialog.setTargetFragment(this@CASSettingsFragment, 300)
                dialog.show(fragmentManager!!, "fragment_edit_name")
            }
            R.id.openTestActivity -> {
                requireActivity().finish()
                requireActivity().startActivity(Intent(
                        requireContext().applicationContext, CASTestActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                )
            }
        }
    }

    /**
     * Writes the field's number into CAS.settings after every edit, reading view.text rather than
     * the Editable passed in.
     */
    private class IntervalWatcher(val view: EditText, val isInterstitial: Boolean): TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            try {
                // Text that is not an integer, such as a cleared field or "12a", throws in
                // parseInt, and the catch leaves the setting unchanged. With isInterstitial true,
                // "45" sets interstitialInterval to 45.
                val seconds = Integer.parseInt(view.text.toString())
                if(isInterstitial)
                    CAS.settings.interstitialInterval = seconds
                else
                    CAS.settings.bannerRefreshInterval = seconds
            }catch (ignored: Throwable){}
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    private class BannerSizeSelectorListener : AdapterView.OnItemSelectedListener {

        /**
         * Maps the banner's current size back to a spinner position. No banner gives 0, any
         * adaptive size gives 1, and a size matching none of the cases also falls back to 0.
         */
        val currentSizeIndex: Int
        get() {
            val size = CASTestActivity.banner?.getSize() ?: return 0
            return when {
                size.isAdaptive -> 1
                size == AdSize.LEADERBOARD -> 3
                size == AdSize.MEDIUM_RECTANGLE -> 4
                else -> 0
            }
        }

        /**
         * Does nothing when parent is null or no banner is held. Positions 1 and 2 build sizes
         * from parent.context, 3 and 4 use fixed constants, and any other position is treated as
         * Standard.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            parent ?: return
            CASTestActivity.banner?.also {
                val size: AdSize = when (position) {
                    1 -> AdSize.getAdaptiveBannerInScreen(parent.context)
                    2 -> AdSize.getSmartBanner(parent.context)
                    3 -> AdSize.LEADERBOARD
                    4 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                }
                it.setSize(size)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private class LoadingModeSelectorListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Passes the position straight through, so picking "Optimal" at index 2 sets
            // loadingMode to 2.
            CAS.settings.loadingMode = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }
}
