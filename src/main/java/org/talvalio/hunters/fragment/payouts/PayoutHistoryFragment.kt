/*
 * Shows the user's withdrawal history as a list. onCreateView attaches an empty WithdrawalsAdapter
 * to the ListView. onViewCreated, which runs after it, shows a start snackbar and requests the
 * withdrawal transactions. When the request completes, the returned items are appended to the
 * adapter and a second snackbar reports how many arrived. Each row shows one item through the
 * localized TAB_W_HISTORY_ITEM template, filled with the amount, status and date.
 */
package org.talvalio.hunters.fragment.payouts

import android.content.Context
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.widget.Snackbar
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
import org.talvalio.hunters.api.request.response.WithdrawalTransactionsResponse
import org.talvalio.hunters.api.request.response.withdrawals.WithdrawalItem

class PayoutHistoryFragment : AbstractPayoutTabFragment() {
    inner class ViewHolder {
        internal var title: TextView? = null
    }

    private var adapter: WithdrawalsAdapter? = null

    /**
     * This runs after onCreateView, so the adapter used by the callback below already exists when
     * the request starts.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("payoutHF", "onViewCreated")
        // A snackbar needs a view to attach to, so it is shown only while the activity has a
        // focused view.
        val currentFocusView = activity!!.currentFocus
        currentFocusView?.let {
            Snackbar
                    .make(it, App.t(Constants.LOCALE_KEY.SNACKBAR_REQUEST_WITHDRAWAL_HISTORY_START), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
        }

        val api = ApiProvider.instance(activity!!)
        api.withdrawalTransactions(object : ApiProvider.WithdrawalTransactionsCallback {
            override fun onDataNotAvailable() {

            }

            override fun onRequestComplete(response: WithdrawalTransactionsResponse) {
                // The response can arrive after the fragment has been removed. Returning here
                // keeps the code below from calling activity!! and touching the adapter.
                if (!isAdded) return
                // Stays 0 when the response has no item list, so the completion message then
                // reports "0".
                var addedCount = 0
                response.withdrawalItemList?.let {
                    // Items are appended without clearing first, and addAll refreshes the list
                    // view.
                    adapter!!.addAll(it)
                    addedCount = it.size
                }

                val currentFocusView = activity!!.currentFocus
                currentFocusView?.let {
                    Snackbar
                            .make(
                                    it,
                                    App.t(
                                            Constants.LOCALE_KEY.SNACKBAR_REQUEST_WITHDRAWAL_HISTORY_COMPLETE,
                                            addedCount.toString()
                                    ),
                                    Snackbar.LENGTH_LONG
                            )
                            .setAction("Action", null).show()
                }
            }

            override fun onErrorResponse(value: String) {

            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_payouts_tab2, container, false)
        val lv = v.findViewById<ListView>(R.id.withdrawalsList)
        // This constructor takes no list, so the adapter starts empty and keeps its own storage.
        adapter = WithdrawalsAdapter(activity!!, R.layout.withdrawal_item)

        lv.adapter = adapter
        return v
    }

    private inner class WithdrawalsAdapter(context: Context, @LayoutRes private val layout: Int) : ArrayAdapter<WithdrawalItem>(context, layout) {

        override fun add(obj: WithdrawalItem?) {
            super.add(obj)
        }

        override fun addAll(collection: Collection<WithdrawalItem>) {
            super.addAll(collection)
        }

        override fun getItem(position: Int): WithdrawalItem? {
            return super.getItem(position)
        }

        /**
         * A new row is inflated, given a ViewHolder in its tag and filled with its text. A
         * recycled row reuses its holder and is filled with the text of the item now at this
         * position.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
            var convertView = _convertView
            if (_convertView == null) {
                val vi = LayoutInflater.from(context)
                convertView = vi.inflate(layout, parent, false)

                val withdrawalItem = getItem(position)

                val viewHolder = ViewHolder()
                viewHolder.title = convertView!!.findViewById(R.id.withdrawalItemTitle)

                assert(withdrawalItem != null)
                // If the item is null, the amount is rendered by toString as "null", while the
                // status and the date fall back to blank text.
                val historyItemText = App.t(
                        Constants.LOCALE_KEY.TAB_W_HISTORY_ITEM,
                        withdrawalItem?.amount.toString(),
                        withdrawalItem?.status?:"",
                        withdrawalItem?.dateAsString?:""
                )
                viewHolder.title!!.text = historyItemText

                // The recycled branch below casts this tag back to ViewHolder, so every inflated
                // row must store one here.
                convertView.tag = viewHolder

            } else {
                val mainViewHolder = convertView!!.tag as ViewHolder
                val withdrawalItem = getItem(position)
                if (withdrawalItem==null) Log.d("adMenuItem", "isNull")
                // Recycled rows must show the text of their new item
                mainViewHolder.title?.text = App.t(
                        Constants.LOCALE_KEY.TAB_W_HISTORY_ITEM,
                        withdrawalItem?.amount.toString(),
                        withdrawalItem?.status?:"",
                        withdrawalItem?.dateAsString?:""
                )
            }

            return convertView
        }

    }

}
