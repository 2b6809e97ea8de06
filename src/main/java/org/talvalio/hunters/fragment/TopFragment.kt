/*
 * Shows a ranked list of users, each row holding a place, a name and an experience value.
 * onCreateView sets the localized header, binds a TopListAdapter to the fragment's data list and
 * then asks ApiProvider for the top list. When the request completes, the callback replaces the
 * adapter's rows with TopElement values built from the raw response items. getView fills each row
 * through a ViewHolder that is stored in the row's tag, so recycled rows skip the findViewById
 * lookups.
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

import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.ResponseData

class TopFragment : BasicFragment() {
    /**
     * ArrayAdapter is given this list as its backing store, so its clear and add change this same
     * list, which always holds the rows on screen.
     */
    private val data = ArrayList<TopElement>()

    companion object {
        private val LOG_TAG = "histFgt"
    }

    /**
     * Stays null until onCreateView runs, which is why the response callback reaches it only
     * through safe calls.
     */
    private var topListAdapter: TopListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_top, container, false)
        val lv = v.findViewById<ListView>(R.id.topList)
        // The adapter is set before getTopData is called, so a completed request always finds an
        // adapter to fill.
        topListAdapter = TopListAdapter(activity!!, R.layout.top_item, data)

        val labelHeader = v.findViewById<TextView>(R.id.captionTopHeader)
        labelHeader.text = App.t(Constants.LOCALE_KEY.G2048_TOP_HEADER)

        lv.adapter = topListAdapter
        // A new request is sent each time the view is created, and each response replaces the
        // earlier rows.
        getTopData()
        return v
    }

    private fun getTopData() {
        // No request is sent when the fragment has no activity, because ApiProvider needs one.
        activity?.let {
            val api = ApiProvider.instance(it)
            api.getTop(object : ApiProvider.GetTopCallback {
                override fun onDataNotAvailable() {

                }

                override fun onRequestComplete(response: ResponseData.GetTop) {
                    // A null top list counts as empty; the rows are replaced, each item going through
                    // add, which refreshes the ListView.
                    topListAdapter?.clear()
                    (response.top ?: ArrayList()).map {
                        topListAdapter?.add(TopElement.fromRawItem(it))
                    }
                }

                override fun onErrorResponse(value: String) {

                }

            })
        }
    }

    /**
     * Row model with no nulls, so the ViewHolder can bind every field directly.
     */
    private class TopElement(internal val position: Int, internal val userName: String, internal val experience: Int) {
        companion object {
            /**
             * Missing fields get defaults: a null place becomes 0 and shows as "#0.", a null name
             * becomes "undefined", and a null experience becomes 0.
             */
            internal fun fromRawItem(topItem: ResponseData.GetTop.UserTopItem): TopElement {
                return TopElement(
                        topItem.place ?: 0,
                        topItem.userName ?: "undefined",
                        topItem.experience ?: 0
                )
            }
        }
    }

    private inner class TopListAdapter(context: Context, @LayoutRes private val layout: Int, objects: List<TopElement>) : ArrayAdapter<TopElement>(context, layout, objects) {

        override fun add(obj: TopElement?) {
            super.add(obj)
        }

        /**
         * A new row is inflated and given a ViewHolder in its tag. A recycled row reuses the
         * holder from its tag and is rebound to the item now at this position.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
            var convertView = _convertView
            if (convertView == null) {
                val vi = LayoutInflater.from(context)
                convertView = vi.inflate(layout, parent, false)

                val topElement = getItem(position)

                val viewHolder = ViewHolder()
                viewHolder.topUserName = convertView!!.findViewById(R.id.topUserName)
                viewHolder.position = convertView.findViewById(R.id.topPosition)
                viewHolder.experience = convertView.findViewById(R.id.topScore)

                assert(topElement != null)
                viewHolder.update(topElement!!)

                // Every inflated row gets its holder here, and the recycled branch below relies on
                // that when it casts the tag.
                convertView!!.tag = viewHolder

            } else {
                Log.d(LOG_TAG, "position:" + position.toString())

                val mainViewHolder = convertView!!.tag as ViewHolder
                val topElement = getItem(position) as TopElement
                mainViewHolder.update(topElement)
            }

            return convertView
        }

    }

    /**
     * Holds the three TextViews of one row, looked up once when the row is inflated.
     */
    private inner class ViewHolder {
        internal var topUserName: TextView? = null
        internal var position: TextView? = null
        internal var experience: TextView? = null

        internal fun update(topElement: TopElement) {
            topUserName?.text = topElement.userName
            // For example, position 3 is shown as "#3.".
            position?.text = "#${topElement.position}."
            experience?.text = topElement.experience.toString()
        }
    }
}
