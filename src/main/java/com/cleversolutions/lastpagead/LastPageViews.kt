package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.internal.DebugLogger

/** The headline and text of the content; a tap on it opens the destination URL. */
internal fun createLastPageView(context: Context, content: LastPageAdContent, onClick: () -> Unit) =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(TextView(context).apply { text = content.headline; textSize = 20f })
        addView(TextView(context).apply { text = content.adText })
        setOnClickListener {
            onClick()
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Throwable) {
                DebugLogger.e("Open Last Page Ad destination", e)
            }
        }
    }
