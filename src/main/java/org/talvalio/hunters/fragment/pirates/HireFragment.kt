/*
 * Shows the user's pirates as a list, one row each with stats and a hire button, and sends a hire
 * request when a row's button is pressed. onCreateView inflates the tab, puts a PiratesAdapter on
 * the list and fills it with one PirateHireItem per entry of the user's pirate list. The adapter
 * keeps a PirateViewHolder in each row view's tag and rebinds the texts, logo and click listener
 * every time a row is shown. A click checks whether the hire is allowed, takes the cost locally,
 * shows the loading panel and marks the holder busy until the API callback either gives the food
 * back or raises the amount and redraws the list.
 */
package org.talvalio.hunters.fragment.pirates

import android.content.Context
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.HirePirateResponse
import org.talvalio.hunters.data.User
import org.talvalio.hunters.data.manager.pirates.Pirate
import org.talvalio.hunters.settings.lib.Library

class HireFragment : AbstractPiratesTabFragment() {
    /**
     * Set in onCreateView and null before it, so every use goes through a safe call.
     */
    private var piratesAdapter: PiratesAdapter<PirateViewHolder, PirateHireItem> ?= null
    /**
     * Root of the tab, kept so that click handlers and API callbacks can anchor snackbars to it
     * and find the shared loadingPanel.
     */
    var inflatedView: View ?= null

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Throws if the inflater is null; attachToRoot is false because the fragment returns the
        // view for the system to attach.
        inflatedView = inflater!!.inflate(R.layout.fragment_piretes_tab1, container, false)
        val lv = inflatedView!!.findViewById(R.id.piratesHireList) as ListView
        piratesAdapter = PiratesAdapter(activity, R.layout.pirate_hire_item)
        lv.adapter = piratesAdapter
        // If there is no current user, the list stays empty.
        var user = User.getInstance()
        if (user != null) {
            // Rows appear in the order of pirateList, and each ArrayAdapter add notifies the list
            // by default.
            for (pirate in user.piratesManager.pirateList) {
                val libPirate = pirate.libPirate
                Log.d("hire", "name: " + libPirate?.name)
                piratesAdapter?.add(PirateHireItem.createFromUserList(pirate))
            }
        }
        return inflatedView

    }

    fun initPirates() {

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("piratesHire", "onViewCreated")
    }

    /**
     * Holds a row's views so a recycled row is not searched again; inProcessing lives here, so it
     * belongs to the row view that is reused, not to a pirate item.
     */
    internal inner class PirateViewHolder {
        var inProcessing: Boolean = false
        internal var pirateLogo: ImageView? = null
        internal var pirateStrength: TextView? = null
        internal var pirateHealth: TextView? = null
        internal var pirateProduction: TextView? = null
        internal var titleTxt: TextView? = null
        internal var btnHire: Button? = null
        internal var pirateCapacity: TextView? = null
        internal var pirateUserAmount: TextView? = null
    }

    /**
     * Inner so that row binding can reach the fragment's inflatedView, resources and activity;
     * layout is the row layout inflated for each new row.
     */
    inner class PiratesAdapter<T, C : PirateHireItem?>(context: Context, @LayoutRes private val layout: Int): ArrayAdapter<C>(context, layout) {
        override fun add(`object`: C?) {
            super.add(`object`)
        }

        override fun addAll(collection: MutableCollection<out C>) {
            super.addAll(collection)
        }

        /**
         * Returns the element as C; a null element still passes the cast because C's bound is
         * nullable, which attachPirateToViewHolder checks.
         */
        override fun getItem(position: Int): C {
            return super.getItem(position) as C
        }

        /**
         * With no convertView a new row is inflated and given a holder; otherwise the holder is
         * read back from the recycled row's tag and rebound.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val  pirateViewHolder: PirateViewHolder?
            if (convertView == null) {
                // Not attached to parent, since the ListView adds the returned row itself.
                val itemView = LayoutInflater.from(context).inflate(layout, parent, false)
                val pirateItem: C = this.getItem(position)
                pirateViewHolder = PirateViewHolder()
                pirateViewHolder.titleTxt = itemView.findViewById(R.id.titleTxt) as TextView
                pirateViewHolder.pirateStrength = itemView.findViewById(R.id.pirateStrength) as TextView
                pirateViewHolder.pirateHealth = itemView.findViewById(R.id.pirateHealth) as TextView
                pirateViewHolder.pirateUserAmount = itemView.findViewById(R.id.pirateUserAmount) as TextView
                pirateViewHolder.pirateProduction = itemView.findViewById(R.id.pirateProduction) as TextView
                pirateViewHolder.pirateCapacity = itemView.findViewById(R.id.pirateCapacity) as TextView
                pirateViewHolder.pirateLogo = itemView.findViewById(R.id.pirateLogo) as ImageView
                pirateViewHolder.btnHire = itemView.findViewById(R.id.btnPirateHire) as Button
                attachPirateToViewHolder(pirateViewHolder, pirateItem)

                // Stored so a later call receiving this view as convertView can recover the holder
                // without findViewById.
                itemView.tag = pirateViewHolder

                return itemView

            } else {

                // A recycled view without a holder in its tag makes this cast throw.
                pirateViewHolder = convertView.tag as PirateViewHolder

                if (pirateViewHolder != null) {
                    val newItem = this.getItem(position)
                    // Rebinding replaces the texts and the click listener, so the button always
                    // acts on the item now at this position.
                    attachPirateToViewHolder(pirateViewHolder, newItem)
                }

                return convertView
            }
        }

        /**
         * A null item leaves whatever the row showed before.
         */
        internal fun attachPirateToViewHolder(pirateViewHolder: PirateViewHolder, pirateHireItem: C?) {

            if (pirateHireItem != null) {
                pirateViewHolder.titleTxt!!.text = App.t(pirateHireItem.name)
                // Each stat line is the locale string for its key filled with the value as text.
                pirateViewHolder.pirateStrength!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_STRENGTH, pirateHireItem.strength.toString())
                pirateViewHolder.pirateHealth!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_HEALTH, pirateHireItem.health.toString())
                pirateViewHolder.pirateProduction!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_PRODUCTION, pirateHireItem.productionPerHour.toString())
                pirateViewHolder.pirateCapacity!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_CAPACITY, pirateHireItem.getCapacity().toString())
                pirateViewHolder.pirateUserAmount!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_AMOUNT, pirateHireItem.amount.toString())
                // Resolves a full name such as the default "@mipmap/hero01" against the activity's
                // package; getIdentifier returns 0 when nothing matches.
                val imageResource = resources.getIdentifier(pirateHireItem.logo, null, activity.packageName)
                pirateViewHolder.pirateLogo!!.setImageResource(imageResource)
                pirateViewHolder.btnHire!!.text = App.t(LOCALE_KEY.HIRE_PIRATE_BTN_HIRE,  pirateHireItem.getCost().toString())
                // A new listener per bind, capturing this holder and this item.
                pirateViewHolder.btnHire!!.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(it: View?) {
                        Log.d("pirateHire", "click " + pirateHireItem.name)
                        val user = User.getInstance()
                        // Without a user or a root view, the click does nothing.
                        if (user != null && inflatedView != null) {
                            // A refused check shows the not-enough-food message, and nothing is
                            // taken or sent.
                            if (!user.piratesManager.canHirePirate(pirateHireItem.getId())) {
                                Snackbar
                                    .make(inflatedView!!, App.t(LOCALE_KEY.SNACKBAR_NOT_ENOUGH_FOOD), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show()
                                return
                            }

                            // While this row's hire is in processing, only the snackbar is shown:
                            // no cost is taken and no second request is sent.
                            if (pirateViewHolder.inProcessing) {
                                Log.d("pirateHire", "click " + pirateHireItem.name + " already")
                                if (inflatedView == null) {
                                    return
                                }
                                Snackbar
                                    .make(inflatedView!!, App.t(LOCALE_KEY.SNACKBAR_HIRING_ALREADY_IS_ACTIVE), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show()
                                return
                            }

                            // The cost is taken locally before the request is sent, and given back
                            // if the hire fails.
                            user.piratesManager.takeHireCost(pirateHireItem.getId())

                            // The panel belongs to the whole tab, not to the row, so it covers the
                            // list during any row's request.
                            inflatedView!!.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE

                            // Set before the request so that a second click while waiting reaches
                            // the inProcessing check above.
                            pirateViewHolder.inProcessing = true
                            val apiProvider = ApiProvider.instance(context)
                            apiProvider.hirePirate(pirateHireItem.getId(), object: ApiProvider.PirateHireCallback {
                                override fun onDataNotAvailable() {
                                    // No data: adds the cost back to food, so with a price of 50
                                    // food rises by 50, clears the flag and hides the panel.
                                    user.food += pirateHireItem.getCost()
                                    pirateViewHolder.inProcessing = false
                                    inflatedView!!.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                                }

                                // Same rollback as onDataNotAvailable; the error text is not used.
                                override fun onErrorResponse(value: String) {
                                    user.food += pirateHireItem.getCost()
                                    pirateViewHolder.inProcessing = false
                                    inflatedView!!.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                                }

                                override fun onRequestComplete(response: HirePirateResponse) {
                                    // A positive result shows the success snackbar, when the root
                                    // view is still there.
                                    if (response.isResult) {
                                        if (inflatedView != null) {
                                            Snackbar
                                                .make(
                                                    inflatedView!!, App.t(LOCALE_KEY.SNACKBAR_HIRING_SUCCESS),
                                                    Snackbar.LENGTH_LONG
                                                )
                                                .setAction("Action", null).show()
                                        }

                                        // Raises the local amount by one and redraws the rows so
                                        // the amount text updates, for example from 2 to 3.
                                        pirateHireItem.incrementAmount()
                                        this@PiratesAdapter.notifyDataSetChanged()
                                    } else if (response.userInfo == null) {
                                        // A refusal without userInfo leaves the cost taken above;
                                        // with userInfo, the server's food is already applied.
                                        user.food += pirateHireItem.getCost()
                                    }
                                    // Hidden and cleared whether or not the result is positive,
                                    // so the row accepts another hire.
                                    inflatedView!!.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                                    // Cleared last, after the panel is hidden, in every branch of
                                    // the response.
                                    pirateViewHolder.inProcessing = false
                                }
                            })
                        }

                    }

                })
            }
        }
    }


    /**
     * Row data copied from a pirate and its library entry; the field defaults apply only to an
     * item built directly, not through createFromUserList.
     */
    class PirateHireItem {
        companion object {
            /**
             * With no library entry the item gets an empty logo, the translated "Hunter" name,
             * zero stats and no libItem, so its cost, capacity and id are 0 as well.
             */
            fun createFromUserList(pirate: Pirate): PirateHireItem {
                val lib = pirate.libPirate
                var item = PirateHireItem()
                item.libItem = lib
                item.logo = lib?.logo ?: ""
                item.name = App.t(lib?.name ?: "Hunter")
                item.strength = lib?.strength ?: 0
                item.health = lib?.health ?: 0
                item.productionPerHour = lib?.productionPerHour ?: 0
                // The owned count comes from the user's pirate, not from the library entry.
                item.amount = pirate.amount

                return  item
            }
        }

        /**
         * Kept so price, capacity and id are read from the library entry when asked for.
         */
        private var libItem: Library.LibPirate ?= null
        var amount: Int = 0
        var logo: String = "@mipmap/hero01"
            private set
        var name:String = "Kidd"
            private set
        var strength:Int = 3
            private set
        var health:Int = 3
            private set
        var productionPerHour:Int = 10
            private set
        /**
         * Price from the library entry, or 0 when there is none; this is the amount added back to
         * food on failure.
         */
        fun getCost(): Int { return libItem?.price ?: 0; }
        fun getCapacity(): Int { return libItem?.capacity ?: 0; }
        fun incrementAmount() { amount++; }

        /**
         * 0 when there is no library entry; this id goes to canHirePirate, takeHireCost and
         * hirePirate.
         */
        fun getId() = libItem?.id ?: 0

    }

}
