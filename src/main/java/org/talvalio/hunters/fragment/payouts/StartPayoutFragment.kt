/*
 * Lets the user pick a withdrawal type and a USD amount, shows that amount's cost in gold, and
 * sends a withdrawal request after a confirmation dialog. onCreateView builds the four types and
 * the type spinner. Each selection and each account edit runs renderCurrentWithdrawalType or
 * checkAccount, which enable the start button only when the account text and the user's treasures
 * both pass. The fragment shares currentWithdrawalType and currentAmount across its listeners;
 * every listener reads currentWithdrawalType with !!, so onCreateView must assign it before the
 * first render or text change.
 */
package org.talvalio.hunters.fragment.payouts

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.StartWithdrawalResponse
import org.talvalio.hunters.data.User

class StartPayoutFragment : AbstractPayoutTabFragment() {
    /**
     * The inflated tab layout; every view lookup after onCreateView goes through it, so nothing
     * else may run before it is set.
     */
    private var mainInflatedView: View? = null
    /**
     * The type the other methods price and validate against; replaced on each type spinner
     * selection.
     */
    var currentWithdrawalType: WithdrawalType? = null
    /**
     * The last USD amount picked on the amount spinner; renderCurrentWithdrawalType copies it into
     * whichever type is current before pricing it.
     */
    private var currentAmount = 1.0f
    var withdrawalAccount: EditText? = null


    /**
     * Builds the view, the four withdrawal types and both listeners, then runs one render so the
     * labels, hint, button and amount spinner are filled before the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainInflatedView = inflater!!.inflate(R.layout.fragment_payouts_tab1, container, false)

        val wtSpinner = mainInflatedView!!.findViewById<Spinner>(R.id.withdrawalTypeSpinner)
        val wtAdapter = WithdrawalTypeAdapter(context!!, R.layout.withdrawal_type_item)

        withdrawalAccount = mainInflatedView!!.findViewById<EditText>(R.id.withdrawalAccount)
        // Every change of the text, typed on any keyboard or pasted, rechecks the account. The
        // type is read when the text changes, so the watcher serves every type.
        withdrawalAccount?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                currentWithdrawalType!!.setOutputAccount(withdrawalAccount?.text.toString())
                checkAccount()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val amountDollarsLabel = mainInflatedView!!.findViewById<TextView>(R.id.amountDollarsLabel)
        // A plain first value; renderCurrentWithdrawalType replaces it with the same text followed
        // by the type's icon.
        amountDollarsLabel.text = App.t(Constants.LOCALE_KEY.TAB_W_PAYOUTS_LABEL_AMOUNT_DLR)

        // These amounts are strings because the amount adapter shows them as they are; the amount
        // listener turns the picked one into a float.
        val pirateBayFoodAmounts = ArrayList<String>()
        pirateBayFoodAmounts.add(0, "7500")
        pirateBayFoodAmounts.add(1, "15000")
        pirateBayFoodAmounts.add(2, "30000")
        pirateBayFoodAmounts.add(3, "75000")
        pirateBayFoodAmounts.add(4, "150000")

        // At rate 0.06, the smallest amount 7500 costs 7500 × 0.06 = 450 gold.
        val pirateBayFood = WithdrawalType(Constants.WITHDRAWAL.TYPE.PIRATE_BAY_FOOD, "Pirate Bay Bay Food", 0.06f, pirateBayFoodAmounts);
        pirateBayFood.accountCaption = "Telegram Pirate Bay Bay User Id"
        pirateBayFood.outputIcon = "\uD83C\uDF5E";

        // Built without an amount list, so it gets the default amounts 1.00, 2.00, 5.00 and 10.00.
        val pirateBayDecres = WithdrawalType(Constants.WITHDRAWAL.TYPE.PIRATE_BAY_DECRESS, "Pirate Bay Bay Decrees", 1000.0f);
        pirateBayDecres.accountCaption = "Telegram Pirate Bay Bay User Id"
        pirateBayDecres.outputIcon = "\uD83D\uDCDC";

        val payeer = WithdrawalType(Constants.WITHDRAWAL.TYPE.PAYEER, "Payeer", 1050.0f);
        payeer.accountCaption = App.t(Constants.LOCALE_KEY.TAB_W_PAYOUTS_CAPTION_ACCOUNT_PAYEER)

        val paypal = WithdrawalType(Constants.WITHDRAWAL.TYPE.PAYPAL, "PayPal", 1100f);
        paypal.accountCaption = App.t(Constants.LOCALE_KEY.TAB_W_PAYOUTS_CAPTION_ACCOUNT_PAYPAL)

        // Set before any render or text change, because both read it with !!.
        currentWithdrawalType = paypal

        // The order of these adds fixes the spinner positions: Payeer 0, PayPal 1, then the two
        // remaining types.
        wtAdapter.add(payeer)
        wtAdapter.add(paypal)
        wtAdapter.add(pirateBayFood)
        wtAdapter.add(pirateBayDecres)

        wtSpinner.adapter = wtAdapter

        wtSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Swapping the type is followed by a full render, which also rebuilds the amount
                // spinner from the new type's list.
                currentWithdrawalType = wtAdapter.getItem(position)
                assert(currentWithdrawalType != null)

                Log.d("wtSelected", currentWithdrawalType!!.title)
                renderCurrentWithdrawalType()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        renderCurrentWithdrawalType()

        return mainInflatedView
    }

    /**
     * Gives the amount spinner a fresh adapter holding the current type's amounts. Picking an
     * amount stores it in both the type and currentAmount, then renders without rebuilding this
     * spinner, so the list being picked from stays in place.
     */
    private fun initAmountSpinner() {
        val wAmountAdapter = WithdrawalAmountAdapter(context!!, R.layout.withdrawal_amount_item)

        wAmountAdapter.addAll(currentWithdrawalType!!.amounts)

        val amountSpinner = mainInflatedView!!.findViewById<Spinner>(R.id.withdrawalAmountSpinner)

        amountSpinner.adapter = wAmountAdapter
        amountSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Parses the shown string, such as "5.00" to 5.0; the amounts come only from the
                // lists built in this fragment.
                val amount = wAmountAdapter.getItem(position)!!.toFloat()

                currentWithdrawalType!!.withdrawalAmountInUsd = amount
                currentAmount = amount

                renderCurrentWithdrawalType(false)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Redraws everything tied to the current type: labels, account hint, gold cost, exchange rate,
     * the button's listener and its enabled state. The amount spinner is rebuilt only when
     * initAmount is true, as it is after a type change.
     */
    private fun renderCurrentWithdrawalType(initAmount: Boolean = true){
        // Pricing uses the shared amount, so it is pushed into the type before convertUsdToGold
        // runs. For example, PayPal at 2.00 shows 2.00 × 1100 = 2200 gold.
        currentWithdrawalType!!.withdrawalAmountInUsd = currentAmount

        val amountDollarsLabel = mainInflatedView!!.findViewById<TextView>(R.id.amountDollarsLabel)
        amountDollarsLabel.text = "" +
                App.t(Constants.LOCALE_KEY.TAB_W_PAYOUTS_LABEL_AMOUNT_DLR) +
                " " +
                currentWithdrawalType!!.outputIcon +
                ":"

        val errorMessage = mainInflatedView!!.findViewById<TextView>(R.id.errorMesage)
        // Hidden here; the checkAccount call below shows it again if the treasures fall short.
        errorMessage.visibility = android.view.View.GONE

        withdrawalAccount?.hint = currentWithdrawalType!!.accountCaption

        val labelExchangeRate = mainInflatedView!!.findViewById<TextView>(R.id.labelExchangeRate)
        val labelCostInGold = mainInflatedView!!.findViewById<TextView>(R.id.labelCostInGold)
        val labelCurrentTreasures = mainInflatedView!!.findViewById<TextView>(R.id.labelCurrentTreasures)

        labelCurrentTreasures.text = "Treasures: " + User.getInstance()?.treasures


        labelCostInGold.text = App.t(
                Constants.LOCALE_KEY.TAB_W_PAYOUTS_COST_IN_GOLD,
                currentWithdrawalType!!.convertUsdToGold().toString()
        )
        labelExchangeRate.text = App.t(
                Constants.LOCALE_KEY.TAB_W_PAYOUTS_EXCHANGE_RATE,
                currentWithdrawalType!!.exchangeRate.toString()
        )

        val btn = mainInflatedView!!.findViewById<Button>(R.id.btnStartWIthdrawal)

        btn.text = App.t(Constants.LOCALE_KEY.BTN_TAB_W_PAYOUTS_START_WITHDRAWAL)

        // Set again on every render; each call replaces the previous listener, so only one is
        // active at a time.
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                doWithdrawal()
            }
        })

        checkAccount()

        // Skipped when called from the amount listener, so choosing an amount keeps the spinner as
        // it is.
        if (initAmount) initAmountSpinner()
    }

    /**
     * Stores the typed account in the type, then asks for confirmation showing account, USD amount
     * and icon. Only the positive button sends the request, with the gold cost rounded to a whole
     * number.
     */
    private fun doWithdrawal() {
        Log.d("doWithdrawal", "yoyo")

        currentWithdrawalType?.setOutputAccount(withdrawalAccount?.text.toString());
        // This local string shadows the EditText field and is captured by the dialog callbacks; it
        // falls back to "undefined" only when no type is set.
        val withdrawalAccount  = currentWithdrawalType?.outputAccount ?: "undefined"


        AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(
                        App.t(
                                Constants.LOCALE_KEY.TAB_W_PAYOUTS_Q_DO_WITHDRAWAL
                        )
                )
                .setMessage(
                        App.t(
                                Constants.LOCALE_KEY.TAB_W_PAYOUTS_Q_DO_WITHDRAWAL_DESC,
                                withdrawalAccount,
                                currentWithdrawalType!!.withdrawalAmountInUsd.toString(),
                                currentWithdrawalType!!.outputIcon
                        )
                )
                .setPositiveButton(
                        App.t(
                                Constants.LOCALE_KEY.TAB_W_PAYOUTS_Q_INBTN_YES
                        ),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                Log.d("withdrawal", "start Request")

                                // Math.round gives the nearest whole gold value; 0.06 × 7500 is
                                // sent as 450.
                                ApiProvider.instance(activity!!).startWithdrawal(
                                        Math.round(currentWithdrawalType!!.convertUsdToGold()),
                                        currentWithdrawalType!!.type,
                                        withdrawalAccount,
                                        object : ApiProvider.StartWithdrawalCallback {

                                            override fun onDataNotAvailable() {
                                                // The reply can arrive after the fragment has left
                                                // its activity; without isAdded, activity!! would
                                                // throw. With nothing focused, the message anchors
                                                // on this tab's view.
                                                if (isAdded) {
                                                    Snackbar.make(
                                                            activity!!.currentFocus ?: mainInflatedView!!,
                                                            App.t(Constants.LOCALE_KEY.SNACKBAR_PAYOUTS_Q_SOMETHING_WRONG),
                                                            Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show()
                                                }
                                            }

                                            // An error reply shows the same message as missing
                                            // data; the value sent back is not shown.
                                            override fun onErrorResponse(value: String) {
                                                if (isAdded) {
                                                    Snackbar.make(
                                                            activity!!.currentFocus ?: mainInflatedView!!,
                                                            App.t(Constants.LOCALE_KEY.SNACKBAR_PAYOUTS_Q_SOMETHING_WRONG),
                                                            Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show()
                                                }
                                            }

                                            // Unlike the failure callbacks, the success message
                                            // needs a focused view and is skipped without one.
                                            override fun onRequestComplete(response: StartWithdrawalResponse) {
                                                Log.d("withdrawal", "RequestComplete")
                                                if (isAdded && activity!!.currentFocus != null) {
                                                    Snackbar.make(
                                                            activity!!.currentFocus!!,
                                                            App.t(Constants.LOCALE_KEY.SNACKBAR_PAYOUTS_WITHDRAWAL_ADDED),
                                                            Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show()
                                                }
                                            }
                                        }
                                )
                            }
                        }
                )
                .setNegativeButton(
                        App.t(
                                Constants.LOCALE_KEY.TAB_W_PAYOUTS_Q_INBTN_NO
                        ),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                Log.d("withdrawal", "Cancel")
                            }
                        }).show()
    }

    /**
     * Decides whether the start button is enabled: the account must pass the type's check, and the
     * user's treasures must cover the gold cost. A shortfall also shows the not-enough-gold
     * message. For example, with 2000 treasures and PayPal at 2.00 (cost 2200), the button is
     * disabled even for a valid account.
     */
    private fun checkAccount() {
        val inputAccountId = mainInflatedView!!.findViewById<EditText>(R.id.withdrawalAccount)
        val btn = mainInflatedView!!.findViewById<Button>(R.id.btnStartWIthdrawal)
        var accountAreValid = currentWithdrawalType!!.accountAreValid(inputAccountId.text.toString())
        val errorMessage   = mainInflatedView!!.findViewById<TextView>(R.id.errorMesage)
        errorMessage.visibility = android.view.View.GONE

        val current = User.getInstance(context!!).treasures
        // Cut to a whole number, and used only in the log line below.
        val totalAmount = currentWithdrawalType!!.convertUsdToGold().toInt()

        Log.d("payout", "checkAccount " + current +  " / " + totalAmount)

        // Compared with the unrounded cost, so 449 treasures fail against a cost of 450.
        if (User.getInstance(context!!).treasures < currentWithdrawalType!!.convertUsdToGold()) {
            accountAreValid = false
            errorMessage.visibility = android.view.View.VISIBLE
            errorMessage.text = App.t(
                    Constants.LOCALE_KEY.TAB_W_PAYOUTS_ERR_NOT_ENOUGH_GOLD
            )
        }

        btn.isEnabled = accountAreValid
    }

    /**
     * One payout method: its type code, title, gold-per-USD rate, selectable USD amounts, account
     * caption and icon. It also holds the chosen USD amount and the account typed for it, and it
     * prices the amount in gold.
     */
    inner class WithdrawalType {
        var title: String? = null
            private set
        internal var exchangeRate: Float? = 0.0f
        internal var outputAccount: String? = null
        lateinit var type: String
            private set
        var amounts = ArrayList<String>()
        val minPayoutAmount = 500

        /**
         * Only a starting value; renderCurrentWithdrawalType and the amount listener overwrite it
         * with the picked amount.
         */
        var withdrawalAmountInUsd: Float = 2.0f
            internal set
        /**
         * Read through App.t when the type is built, so a type built without its own caption shows
         * this text as the account hint.
         */
        var accountCaption = App.t(Constants.LOCALE_KEY.TAB_W_PAYOUTS_W_TYPE_ACCOUNT)
        var outputIcon = "$"

        private val exchangeRateAsString: String
            get() = exchangeRate!!.toString()

        internal constructor(title: String, exchangeRate: Float?, outputAccount: String) {
            this.title = title
            this.exchangeRate = exchangeRate
            this.outputAccount = outputAccount
        }

        /**
         * Gives the type the default amounts 1.00, 2.00, 5.00 and 10.00, added at positions 0 to 3
         * in display order.
         */
        internal constructor(type: String, title: String, exchangeRate: Float?) {
            this.title = title
            this.type = type
            this.exchangeRate = exchangeRate

            amounts.add(0,"1.00")
            amounts.add(1,"2.00")
            amounts.add(2,"5.00")
            amounts.add(3,"10.00")
        }

        /**
         * Keeps the given list object itself as its amounts.
         */
        internal constructor(type: String, title: String, exchangeRate: Float?, amounts: ArrayList<String>) {
            this.title = title
            this.type = type
            this.exchangeRate = exchangeRate
            this.amounts = amounts
        }

        fun setOutputAccount(outputAccount: String) {
            this.outputAccount = outputAccount
        }

        /**
         * Gold cost = USD amount × rate, for example 10.00 × 1050 = 10500 for Payeer.
         */
        internal fun convertUsdToGold(): Float {
            return this.withdrawalAmountInUsd * this.exchangeRate!!
        }

        /**
         * Only the length is checked: "abcd" passes and "abc" fails, whatever the type.
         */
        internal fun accountAreValid(data: String): Boolean {
            return data.length > 3
        }
    }

    inner class ViewHolder {
        internal var title: TextView? = null
    }

    /**
     * Type spinner adapter that shows each type's title in the given layout.
     */
    private inner class WithdrawalTypeAdapter(context: Context, @LayoutRes private val layout: Int) : ArrayAdapter<WithdrawalType>(context, layout) {

        internal var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun add(item: WithdrawalType?) {
            super.add(item)
        }

        override fun getItem(position: Int): WithdrawalType? {
            return super.getItem(position)
        }

        /**
         * A new row is inflated on every call and convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView = inflater.inflate(layout, parent, false);

            val togglerText = itemView.findViewById<TextView>(R.id.txt)

            val item = getItem(position)
            togglerText.text = item!!.title

            return itemView
        }

        /**
         * The drop-down rows use the same layout and title text as the closed spinner.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getView(position, convertView, parent)
        }

    }

    /**
     * Amount spinner adapter that shows each amount string as it is, with the same row building as
     * the type adapter.
     */
    private inner class WithdrawalAmountAdapter(context: Context, @LayoutRes private val layout: Int) : ArrayAdapter<String>(context, layout) {

        internal var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun add(item: String?) {
            super.add(item)
        }

        override fun getItem(position: Int): String? {
            return super.getItem(position)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView = inflater.inflate(layout, parent, false);

            val amount = itemView.findViewById<TextView>(R.id.amountItem)

            val item = getItem(position)
            amount.text = item

            return itemView
        }

        /**
         * The drop-down rows match the closed spinner by reusing getView.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getView(position, convertView, parent)
        }

    }
}
