/*
 * Shows the user's history as a list filled from the API. onCreateView binds a HistoryListAdapter
 * over the fragment's data list and then requests the history. The response callback clears the
 * adapter and adds one HistoryElement per raw item. getView draws each row through a ViewHolder
 * kept in the row's tag. HistoryElement turns a raw item into display text, translating the gate
 * name and marking small amounts as video offers so that an empty title gets a caption.
 */
package org.talvalio.hunters.fragment

import android.content.Context
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.HistoryResponse
import org.talvalio.hunters.api.request.response.history.HistoryItem

class HistoryFragment : BasicFragment() {

    private var apiProvider: ApiProvider? = null
    private var historyListAdapter: HistoryListAdapter? = null
    /**
     * Lives as long as the fragment, not its view, so an adapter built in a later onCreateView
     * starts with the rows of the last response until the new one arrives.
     */
    private var data: ArrayList<HistoryElement> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.fragment_history, container, false)
        val lv = inflatedView.findViewById<ListView>(R.id.historyList)
        // Needs the fragment to be attached, since activity!! throws when it is null.
        historyListAdapter = HistoryListAdapter(activity!!, R.layout.history_item, data)
        lv.adapter = historyListAdapter
        // Each call to onCreateView sends a new request. The results replace the rows through the
        // adapter, which refreshes the list.
        getHistoryData()
        return inflatedView
    }

    private fun getHistoryData() {
        // The callback runs after the request completes and writes into the adapter current at
        // that moment, the one made by the latest onCreateView.
        ApiProvider.instance(activity!!).history(object : ApiProvider.HistoryCallback {
            override fun onRequestComplete(response: HistoryResponse) {
                // A null item list throws here, before the old rows are cleared.
                val reqItems: List<HistoryItem> = response.historyItems!!
                // Clearing first makes each response replace the rows instead of appending to
                // them.
                historyListAdapter?.clear()
                for (i in reqItems.indices) {
                    val item = reqItems[i]
                    historyListAdapter?.add(HistoryElement.fromRawItem(item))
                    Log.d(LOG_TAG, "item: " + item.id + " " + item.title + " " + item.amount + " ")
                }
                // Counts the items shown, because the adapter shares this list.
                Log.d(LOG_TAG, "onRequestComplete: " + data.size.toString())
            }

            // An error response, like missing data below, leaves the current rows as they are.
            override fun onErrorResponse(value: String) {

            }

            override fun onDataNotAvailable() {

            }
        })
    }

    /**
     * Keeps the row layout id so getView can inflate new rows itself.
     */
    private inner class HistoryListAdapter(context: Context,
                                           @LayoutRes private val layout: Int,
                                           objects: List<HistoryElement>)
        : ArrayAdapter<HistoryElement>(context, layout, objects) {

        override fun add(obj: HistoryElement?) {
            super.add(obj)
        }

        /**
         * A new row is inflated, given a ViewHolder and filled. A recycled row reuses the holder
         * from its tag and is refilled with the element now at this position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var itemView: View? = convertView
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(layout, parent, false)
                val el = getItem(position)
                val vh = ViewHolder()
                vh.title = itemView.findViewById<TextView>(R.id.historyItemTitle)
                vh.date = itemView.findViewById<TextView>(R.id.historyItemDate)
                vh.amount = itemView.findViewById<TextView>(R.id.historyItemAddAmount)
                vh.gateTitle = itemView.findViewById<TextView>(R.id.gateTitle)
                assert(el != null)
                vh.update(el)
                itemView.tag = vh
            } else {
                Log.d(LOG_TAG, "position:" + position.toString())
                // The cast holds because rows reach this branch only after the first branch has
                // set their tag.
                val vh = itemView.tag as ViewHolder
                val item = getItem(position) as HistoryElement
                vh.update(item)
            }
            return itemView!!
        }

    }

    /**
     * The fields stay null until getView looks them up, and update skips any view that was not
     * found.
     */
    private inner class ViewHolder {
        internal var title: TextView? = null
        internal var date: TextView? = null
        internal var amount: TextView? = null
        internal var gateTitle: TextView? = null

        internal fun update(el: HistoryElement) {
            title?.text = el.resultTitle
            date?.text = el.dateAsString
            amount?.text = el.amount
            gateTitle?.text = el.gate
        }
    }

    private class HistoryElement(private val title: String, internal val amount: String,
                                 private val date: Date, internal val gate: String) {

        /**
         * Stays false unless fromRawItem finds a numeric amount of 15 or less.
         */
        private var isVideo: Boolean? = false

        internal val dateAsString: String
            get() {
                // Formats with the default locale and time zone as abbreviated month, day, year
                // and 12-hour time with an AM/PM marker, using a new formatter on each read.
                return SimpleDateFormat("MMM dd,yyyy  hh:mm a").format(date)
            }

        // An empty title on a video offer falls back to the localized video caption
        internal val resultTitle: String
            get() {
                // A null raw title becomes "undefined" in fromRawItem, which is not empty, so it
                // shows as that text and not as the video caption.
                if (title.isEmpty()) {
                    if (isVideo!!) {
                        return App.t(Constants.LOCALE_KEY.OFFER_TITLE_VIDEO)
                    }
                }

                return title
            }

        companion object {

            /**
             * Null fields get fallbacks: title "undefined", amount "amount", date the current time
             * and gate "none".
             */
            internal fun fromRawItem(historyItem: HistoryItem): HistoryElement {

                var gate: String? = historyItem.gate
                if (gate == null) {
                    gate = "none"
                }

                Log.d("HistoryElement", "gate: $gate < ${historyItem.amount}/${historyItem.title}")

                // Gates of two or more characters, "none" included, go through App.t. An empty or
                // one-character gate is shown as it is.
                if (gate.length > 1) gate = App.t(gate)
                Log.d("HistoryElement", "gate translated:" + gate)

                val el = HistoryElement(historyItem.title ?: "undefined",
                        historyItem.amount ?: "amount",
                        historyItem.date ?: Date(), gate)

                // Parses the raw amount, not the fallback. A null or non-numeric amount is not
                // taken for a video.
                val amount = historyItem.amount?.toIntOrNull()

                // For example "10" and "15" mark a video offer, "20" does not, and "-3" does,
                // because toIntOrNull accepts a sign.
                if (amount != null && amount <= 15) {
                    el.isVideo = true
                }

                return el
            }
        }

    }


    companion object {
        private val LOG_TAG = "histFgt"
    }
}
