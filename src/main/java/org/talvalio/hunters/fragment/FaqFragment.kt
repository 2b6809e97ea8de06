/*
 * Shows a list of four localized question-and-answer pairs and a bottom message. onCreateView
 * fills the data list with translated strings, the fourth answer filled in with the stored user
 * id. It then hands the list to FaqListAdapter. The adapter inflates rows on demand and stores
 * each row's two TextViews in a ViewHolder kept as the row's tag, so recycled rows are refilled
 * without looking the views up again.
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
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

class FaqFragment : BasicFragment() {

    /**
     * Backing list passed to the adapter, which reads the same object, so items added here are
     * what the list shows.
     */
    private val data = ArrayList<FaqElement>()

    companion object {

        private var LOG_TAG = "faqFgt"
    }

    class FaqElement(val title: String, val description: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_faq, container, false)
        this.data.add(FaqElement(App.t(Constants.LOCALE_KEY.FAQ_QUESTION_1), App.t(Constants.LOCALE_KEY.FAQ_ANSWER_1)))
        this.data.add(FaqElement(App.t(Constants.LOCALE_KEY.FAQ_QUESTION_2), App.t(Constants.LOCALE_KEY.FAQ_ANSWER_2)))
        this.data.add(FaqElement(App.t(Constants.LOCALE_KEY.FAQ_QUESTION_3), App.t(Constants.LOCALE_KEY.FAQ_ANSWER_3)))
        /**
         * The user id falls back to "undefined" when none is stored.
         */
        this.data.add(FaqElement(App.t(Constants.LOCALE_KEY.FAQ_QUESTION_4), App.t(Constants.LOCALE_KEY.FAQ_ANSWER_4, Storage.load(activity, Config.USER_ID, "undefined"))))
        val lv = rootView.findViewById(R.id.faqList) as ListView
        val faqListAdapter = FaqListAdapter(activity, R.layout.faq_item, this.data)
        lv.adapter = faqListAdapter
        val bottomFaqMessage = rootView.findViewById(R.id.bottomFaqMessage) as TextView
        bottomFaqMessage.text = App.t(Constants.LOCALE_KEY.FAQ_BOTTOM_MESSAGE)
        return rootView
    }

    /**
     * Caches a row's title and description views so they are found once per inflated row.
     */
    internal inner class ViewHolder {
        internal var title: TextView? = null
        internal var description: TextView? = null
    }

    private inner class FaqListAdapter(context: Context, @LayoutRes private val layout: Int, objects: List<FaqElement>) : ArrayAdapter<FaqElement>(context, layout, objects) {

        override fun getItem(position: Int): FaqElement? {
            return super.getItem(position)
        }

        /**
         * Both branches set title and description from the item at this position; they differ only
         * in whether the row is newly inflated or recycled.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {

            var convertView = _convertView
            val mainViewholder: ViewHolder
            val faqElement = getItem(position)
            // A null convertView means no recycled row is available, so one is inflated and its
            // views are looked up.
            if (convertView == null) {
                val inflater = LayoutInflater.from(context)
                convertView = inflater.inflate(layout, parent, false)
                mainViewholder = ViewHolder()
                mainViewholder.title = convertView!!.findViewById(R.id.faqItemTitle) as TextView
                if (mainViewholder.title != null) {
                    // A missing item shows "undefined" rather than leaving stale text.
                    mainViewholder.title?.setText(if (faqElement != null) faqElement.title else "undefined")
                }
                mainViewholder.description = convertView.findViewById(R.id.faqItemDescription) as TextView
                if (mainViewholder.description != null) {
                    mainViewholder.description?.setText(if (faqElement != null) faqElement.description else "undefined")
                }
                // The tag is what the recycled branch reads back, so it must be set before the row
                // is returned.
                convertView.setTag(mainViewholder)

            } else {
                Log.d(LOG_TAG, "position: " + position.toString())
                // The tag is expected to be the ViewHolder set when this row was first inflated.
                mainViewholder = convertView.getTag() as ViewHolder

                if (mainViewholder.title != null) {
                    mainViewholder.title?.setText(if (faqElement != null) faqElement.title else "undefined")
                }
                if (mainViewholder.description != null) {
                    mainViewholder.description?.setText(if (faqElement != null) faqElement.description else "undefined")
                }
            }

            return convertView!!
        }
    }
}
