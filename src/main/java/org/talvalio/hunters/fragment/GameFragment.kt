/*
 * Shows the user's energy, a start-game button and a list of past games. onCreateView binds the
 * views and wires the start button to a gameStart request. A successful start saves the returned
 * game id and swaps in PlayGameFragment; a failed one renders again and shows a snackbar. render
 * reads energy from the User singleton to set the button state and refill text, and a
 * CountDownTimer calls it each second while energy is below 10. History rows are copied from the
 * User instance into an adapter that wraps the shared data list, and the history is fetched from
 * the server first if it is not yet loaded.
 */
package org.talvalio.hunters.fragment

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.support.annotation.LayoutRes
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.yandex.metrica.YandexMetrica

import java.text.SimpleDateFormat
import java.util.Date

import org.talvalio.hunters.App.Companion.t
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GameHistoryResponse
import org.talvalio.hunters.api.request.response.GameStartResponse
import org.talvalio.hunters.data.User
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

class GameFragment : BasicFragment() {
    var energyAmount: TextView? = null
    var refillEnergy: TextView? = null
    var buttonStart: Button? = null
    /**
     * Set only by startTimer, and only when energy is below 10.
     */
    var mTimer: CountDownTimer? = null
    private var historyListAdapter: HistoryListAdapter? = null
    /**
     * Backing list passed to HistoryListAdapter, so the adapter's add and clear change this list.
     */
    private var data = ArrayList<HistoryGameElement>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_game, container, false)

        this.energyAmount = view.findViewById<TextView>(R.id.energyAmount)
        this.refillEnergy = view.findViewById<TextView>(R.id.bf_refillEnergy)
        this.buttonStart = view.findViewById<Button>(R.id.buttonStartGame)

        YandexMetrica.reportEvent("StartGameFragment", "{}")

        val captionEnergy = view.findViewById<TextView>(R.id.captionEnergy)
        val captionStartGame = view.findViewById<TextView>(R.id.captionStartGame)
        captionStartGame.text = t(LOCALE_KEY.G2048_CAPTION_START_GAME)
        captionEnergy.text = t(LOCALE_KEY.G2048_CAPTION_ENERGY)

        // Looked up as nullable, so a layout without this button just skips its listener and text.
        val btnToTop = view.findViewById<Button?>(R.id.btnToTop)

        btnToTop?.setOnClickListener {
            val topFragment = TopFragment()
            val fm = fragmentManager
            fm.beginTransaction()
                    .replace(R.id.content_main, topFragment)
                    .commit()
        }

        btnToTop?.setText(t(LOCALE_KEY.G2048_BTN_TO_TOP))

        buttonStart?.setText(t(LOCALE_KEY.G2048_BUTTON_START_GAME))
        buttonStart?.setOnClickListener {

            // Disabled before the request so repeated taps cannot send several starts. Only
            // render() turns it back on, and only when energy is above zero; a failed start
            // renders again, so the user can retry.
            buttonStart?.setEnabled(false)
            Log.d("game", "Start")
            YandexMetrica.reportEvent("StartGameRequest", "{\"type\":\"start\"}")

            ApiProvider.instance(activity).gameStart(object : ApiProvider.GameStartResponseCallback {
                override fun onRequestComplete(response: GameStartResponse) {
                    // The response can arrive after the fragment has left its activity; then
                    // nothing is saved and no navigation happens, only the event is reported.
                    if (activity === null) {
                        YandexMetrica.reportEvent("StartGameRequest", "{\"type\":\"activityIsNull\"}")
                        return
                    }

                    YandexMetrica.reportEvent("StartGameRequest", "{\"type\":\"success\"}")
                    // Saved before the transaction, so the id is already stored when the next
                    // fragment is created.
                    Storage.save(activity, Config.GAME_2048_ID, response.gameId)

                    val fragment = PlayGameFragment()
                    val fm = fragmentManager
                    fm.beginTransaction()
                            .replace(R.id.content_main, fragment)
                            .commit()
                }

                override fun onDataNotAvailable() {
                    render()
                    errorSnackbar()
                }

                override fun onErrorResponse(value: String) {
                    render()
                    errorSnackbar()
                }
            })
        }

        // Sets the button state and energy text once before any timer tick.
        render()

        val lv = view.findViewById<ListView>(R.id.gameHistoryList)
        historyListAdapter = HistoryListAdapter(activity, R.layout.history_game_item, data)
        lv.adapter = historyListAdapter

        val user = User.getInstance(activity)

        // The response itself is not read: renderHistory takes entries from the User instance.
        // Both failure callbacks do nothing, so the list stays empty.
        if (!user.gameHistoryInited) {
            ApiProvider.instance(activity).gameHistory(object : ApiProvider.GameHistoryCallback {
                override fun onRequestComplete(response: GameHistoryResponse) {
                    renderHistory()
                }

                override fun onDataNotAvailable() {

                }

                override fun onErrorResponse(value: String) {

                }
            })
        } else {
            renderHistory()
        }


        startTimer()

        return view
    }

    /**
     * Gives up when detached, because User.getInstance needs the activity.
     */
    fun render() {
        if (activity === null) return

        val user = User.getInstance(activity)
        user.updateQueue()
        // The !! throws if the user has no energy object, so later lines can treat energy as
        // present.
        val energy = user.energy!!

        // A missing or zero amount disables the button; for example, amount 0 gives false.
        this.buttonStart?.setEnabled((user.energy?.amount ?: 0) > 0)
        this.energyAmount?.setText(user.energy?.amount.toString())
        this.refillEnergy?.setText("")

        // Full energy leaves the refill text empty. Otherwise, 42 seconds to refill gives "+1 in
        // 42 seconds".
        if (energy.isFull) return

        this.refillEnergy?.setText("+1 in " + energy.secondsToOneRefill().toString() + " seconds")
    }

    fun errorSnackbar() {
        // The snackbar needs an anchor view. If the fragment has left its activity or nothing in
        // the activity has focus, no message is shown.
        val v = activity?.currentFocus

        if (v != null) {
            val msg = t(LOCALE_KEY.G2048_ERROR_STARTING)
            Snackbar.make(v, msg, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
        }
    }

    private fun renderHistory() {
        // This overload may return null; the list is then cleared and nothing is added.
        val user = User.getInstance()

        val history = user?.gameHistory ?: ArrayList()

        // Clearing first makes each call replace the rows instead of appending to them.
        historyListAdapter?.clear()

        for (item in history) {
            // A missing or non-numeric amount becomes 0 and a missing date becomes the current
            // time.
            historyListAdapter?.add(HistoryGameElement(
                    item.amount?.toIntOrNull() ?: 0,
                    item.date ?: Date()
            ))
        }
    }

    /**
     * Inflates each row once and caches its text views in a ViewHolder stored as the view tag.
     * Recycled rows reuse that holder and are refilled with the item at the new position.
     */
    private inner class HistoryListAdapter(context: Context, @param:LayoutRes private val layout: Int, objects: List<HistoryGameElement>) : ArrayAdapter<HistoryGameElement>(context, layout, objects) {

        override fun add(`object`: HistoryGameElement?) {
            super.add(`object`)
        }

        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
            var result: View? = _convertView

            if (_convertView == null) {
                val convertView: View

                val inflater = LayoutInflater.from(context)
                convertView = inflater.inflate(layout, parent, false)

                // getItem reads the shared data list at this position.
                val sourceItem = getItem(position)

                val viewHolder = ViewHolder()
                viewHolder.date = convertView.findViewById<TextView>(R.id.historyGameItemDate)
                viewHolder.amount = convertView.findViewById<TextView>(R.id.historyGameItemAmount)

                viewHolder.date?.setText(sourceItem.dateAsString)
                viewHolder.amount?.setText(sourceItem.amount.toString())

                assert(sourceItem != null)
                convertView.tag = viewHolder
                result = convertView
            } else {
                Log.d(LOG_TAG, "position:" + position.toString())
                // Every view this adapter creates gets a ViewHolder tag, so the cast holds for
                // rows it recycles.
                val mainViewHolder = result!!.tag as ViewHolder
                val currentItem = getItem(position) as HistoryGameElement
                mainViewHolder.date?.setText(currentItem.dateAsString)
                mainViewHolder.amount?.setText(currentItem.amount.toString())
            }

            return result!!
        }
    }

    /**
     * Holds a row's text views so refilling a recycled row skips findViewById.
     */
    private inner class ViewHolder {

        internal var title: TextView? = null
        internal var date: TextView? = null
        internal var amount: TextView? = null
    }

    private class HistoryGameElement(internal val amount: Int, private val date: Date) {

        /**
         * Builds a new SimpleDateFormat on each read with the default locale: abbreviated month,
         * day, year, then 12-hour time with an AM/PM marker.
         */
        internal val dateAsString: String
            get() = SimpleDateFormat("MMM dd,yyyy  hh:mm a").format(date)
    }

    /**
     * Starts a countdown only when energy exists and its amount is below 10. A null amount counts
     * as 10, so no timer starts. The timer runs once per call and ticks every 1000 ms; both ticks
     * and the finish call render.
     */
    private fun startTimer() {
        val user = User.getInstance(activity)

        if (user.energy == null ||
                (user.energy?.amount ?: 10) >= 10) return

        // For example, 30 seconds to refill gives a 30000 ms countdown.
        val millis = User.getInstance(activity).energy?.let { it.secondsToOneRefill() * 1000 }

        // let yields null only when energy is null; this fetches the instance again after the
        // check above.
        if (millis === null) return

        mTimer = object : CountDownTimer(millis.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                render()
            }

            override fun onFinish() {
                render()
            }
        }

        mTimer?.start()
    }

    companion object {
        /**
         * Tag for the row-recycling log line in HistoryListAdapter.getView.
         */
        private var LOG_TAG = "faqFgt"
    }
}
