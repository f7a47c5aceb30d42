/*
 * Shows one mediation waterfall in a RecyclerView, for a single ad type in either bid or non-bid
 * mode, with a colored status line and a price/error line per entry. Row data live in two parallel
 * lists, infos and statuses, taken together from the Pair that the manager's getInternalRef
 * returns; statuses sets the item count and infos is read at the same position. Attaching to a
 * RecyclerView subscribes the adapter to the manager's onStatusChanged and loads the lists, and
 * detaching unsubscribes it. A status callback redraws one row when that entry kept its index,
 * otherwise the whole list.
 */
package com.cleversolutions.ads.testsuit

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler

class MediationListAdapter(
    private val type: AdType,
    private val bid: Boolean
) : RecyclerView.Adapter<MediationListAdapter.ViewHolder>(), View.OnClickListener, AdStatusListener {

    /**
     * Passed to getInternalRef, so a new value only takes effect on the next refresh or status
     * callback.
     */
    var adSize = AdSize.BANNER

    private var infos: List<MediationInfo> = emptyList()
    /**
     * Entries may be null; a null handler is drawn as a grey "Pending" row.
     */
    private var statuses: MutableList<AdStatusHandler?> = mutableListOf()
    /**
     * Reallocated to the statuses size whenever the lists are replaced, and filled as rows are
     * bound.
     */
    private var views: Array<ViewHolder?> = emptyArray()

    /**
     * Keeps the old lists when there is no manager; if the reference is not a Pair, both lists are
     * emptied.
     */
    fun refreshWaterfall() {
        val manager = CASTestActivity.manager
        if (manager != null) {
            val managerRef = getManagerRef(manager)
            if (managerRef != null) {
                infos = managerRef.first
                statuses = managerRef.second
            } else {
                infos = emptyList()
                statuses = mutableListOf()
            }
            views = arrayOfNulls(statuses.size)
            notifyDataSetChanged()
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // The tag holds the adapter position set in onBindViewHolder, which picks the handler
            // whose ignore mode is toggled.
            val position = v.tag as Int
            statuses[position]?.toggleIgnoreMode()
        }
    }

    override fun onAdStatusChanged(status: AdStatusHandler) {
        // Drops events from the other mode: a bid adapter accepts only nonzero priceAccuracy and a
        // non-bid adapter only zero, so priceAccuracy 2 reaches a bid adapter.
        if (bid != (status.priceAccuracy != 0)) {
            return
        }
        val manager = CASTestActivity.manager
        if (status.adType == type && manager != null) {
            val managerRef = getManagerRef(manager) ?: return
            val newInfos = managerRef.first
            statuses = managerRef.second
            // A single-row update needs an unchanged length and the identifier at the same index
            // in old and new infos; "X" at index 3 in both lists gives notifyItemChanged(3).
            if (newInfos.size == infos.size) {
                val id = status.identifier
                for ((index, info) in newInfos.withIndex()) {
                    if (info.identifier == id) {
                        if (infos[index].identifier == id) {
                            CASHandler.main { notifyItemChanged(index) }
                            return
                        }
                        // The entry moved to another index, so the loop stops and a full refresh
                        // follows.
                        break
                    }
                }
            }
            infos = newInfos
            views = arrayOfNulls(statuses.size)
            notifyDataSetChangedMainThread()
        }
    }

    /**
     * Yields null when the returned object is not a Pair, and callers treat that as no data.
     */
    private fun getManagerRef(manager: MediationManager) = manager.getInternalRef(type, bid, adSize) as?
            Pair<List<MediationInfo>, MutableList<AdStatusHandler?>>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_mediation_item, parent, false)
        val holder = ViewHolder(view)
        // The adapter itself handles clicks on every row.
        holder.mView.setOnClickListener(this)
        return holder
    }

    private fun notifyDataSetChangedMainThread() = CASHandler.main { notifyDataSetChanged() }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        CASTestActivity.manager?.onStatusChanged?.add(this)
        refreshWaterfall()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        CASTestActivity.manager?.onStatusChanged?.remove(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both lists are read at one position, so infos must be at least as long as statuses.
        val handler = statuses[position]
        val info = infos[position]
        views[position] = holder

        val builder = StringBuilder()
        // Grey for a null handler or one of these four statuses, green when an ad is cached, red
        // otherwise.
        if (handler == null || handler.status == "Pending" || handler.status == "Init failed"
            || handler.status == "Not supported" || handler.status == "Awake"
        ) {
            builder.append("<font color='#646464'>")
        } else if (handler.isAdCached) {
            builder.append("<font color='#008000'>")
        } else {
            builder.append("<font color='#ff0000'>")
        }
        builder.append(position + 1)
        builder.append(". ")
        builder.append(info.identifier)
        builder.append("</font>")

        if (info.lvl != 0) {
            builder.append(" lvl")
            builder.append(info.lvl)
        }
        var network = ""
        if (handler == null) {
            builder.append(": Pending")
            holder.mDescriptionView.text = ""
        } else {
            if (!handler.status.isEmpty()) {
                builder.append(": ")
                builder.append(handler.status)
            }

            builder.append('(')
            builder.append(handler.versionInfo)
            builder.append(')')

            val priceTitle = when (handler.priceAccuracy) {
                0 -> "Floor cpm"
                1 -> "Bid cpm"
                else -> "Undisclosed cpm"
            }
            // The network name is shown only when the identifier does not already start with it,
            // so "AdMob_x" with network "AdMob" leaves it blank.
            if (!handler.identifier.startsWith(handler.network)) {
                network = handler.network
            }
            // With no network name, priceAccuracy 1 and cpm 1.5 this gives " Bid cpm: 1.5000. "
            // plus the error text with its line breaks removed.
            holder.mDescriptionView.text =
                "$network $priceTitle" + String.format(": %.4f. ", handler.cpm) +
                        handler.error.replace("\n", "")
        }
        if (Build.VERSION.SDK_INT >= 24) {
            holder.mContentView.text =
                Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            holder.mContentView.text = Html.fromHtml(builder.toString())
        }
        // Read back by onClick to find this row's handler.
        holder.mView.tag = position
    }

    override fun getItemCount(): Int = statuses.size

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.content)
        val mDescriptionView: TextView = mView.findViewById(R.id.description)
        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

}
