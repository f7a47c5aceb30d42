package com.cleversolutions.ads.testsuit

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Test dialog opened from the General tab, to check that ads and the banner keep working while a
 * dialog covers the screen.
 */
class TestFragment : DialogFragment() {

    /**
     * The positive button has no listener; AlertDialog dismisses itself on any button, so OK only
     * closes it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireContext throws while detached, but onCreateDialog runs only for an attached
        // fragment.
        return AlertDialog.Builder(requireContext())
            .setTitle("CAS Test dialog")
            .setMessage("Dialog over the test suite")
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
