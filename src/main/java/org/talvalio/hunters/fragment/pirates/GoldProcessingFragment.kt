/*
 * Shows the gold-processing tab: processing speed and queued gold, treasures owned, and a button
 * that sends the pending money to the server for processing. onCreateView binds the views once. On
 * each resume, and after a successful request, activate re-renders the queue, restarts a
 * Handler-driven timer, then refreshes the button, caption and treasure count. The timer
 * re-renders the queue whenever the next payment is due and stops while the fragment is hidden.
 * Every figure is read from the User singleton at render time; the fragment keeps only view
 * references.
 */
package org.talvalio.hunters.fragment.pirates

import android.annotation.SuppressLint
import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GoldProcessingResponse
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.OffersFragment

class GoldProcessingFragment : AbstractPiratesTabFragment() {

    /**
     * These view references are set in onCreateView and are null before then, so every update
     * reaches them through safe calls.
     */
    internal var currentProcessingGold: TextView? = null
    internal var currentProcessingSpeed: TextView? = null
    internal var currentTreasuresAmount: TextView? = null

    internal var btnProcessing: Button? = null
    internal var processingCaption: TextView? = null

    /**
     * Created along with the fragment, so its Handler binds to the looper of the thread that
     * constructs the fragment, and every start call shares that one Handler.
     */
    internal val processingTimer: ProcessingTimer = ProcessingTimer()

    inner class ViewHolder {
        internal var title: TextView? = null
    }

    override fun onResume() {
        super.onResume()
        Log.d("goldPro", "onResume")
        activate()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_piretes_tab2, container, false)
        Log.d("goldPro", "onCreateView")
        btnProcessing = v.findViewById(R.id.btnProcessing) as Button
        processingCaption = v.findViewById(R.id.processingCaption) as TextView
        currentProcessingGold = v.findViewById(R.id.currentProcessingGold) as TextView
        currentProcessingSpeed = v.findViewById(R.id.currentProcessingSpeed) as TextView
        currentTreasuresAmount = v.findViewById(R.id.currentTreasuresAmount) as TextView

        val labelProcessingRatio = v.findViewById(R.id.labelProcessingRatio) as TextView
        val labelDescription = v.findViewById(R.id.labelDescription) as TextView
        val labelCurrentTreasures = v.findViewById(R.id.labelCurrentTreasures) as TextView

        labelProcessingRatio.text = App.t(Constants.LOCALE_KEY.GOLD_PRODUCTION_RATIO)
        labelDescription.text = App.t(Constants.LOCALE_KEY.GOLD_PRODUCTION_DESCRIPTION)
        labelCurrentTreasures.text = App.t(Constants.LOCALE_KEY.GOLD_CURRENT_TREASURES)

        // Sends the whole pending amount in one request, and a zero amount sends nothing. Only a
        // successful response refreshes the screen; the no-data and error callbacks leave it
        // unchanged.
        btnProcessing?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val currentUser = User.getInstance(activity)
                val moneyToProcess = currentUser.getMoneyToProcessing()
                if (moneyToProcess != 0) {
                    ApiProvider.instance(context)
                            .goldProcessing(moneyToProcess, object : ApiProvider.GoldProcessingCallback {
                                override fun onRequestComplete(response: GoldProcessingResponse) {
                                    renderProcessingQueue()
                                    activate()
                                }

                                override fun onDataNotAvailable() {

                                }

                                override fun onErrorResponse(value: String) {

                                }
                            })
                }
            }
        })

        val btnToOffers = v.findViewById(R.id.btnToOffers) as Button

        btnToOffers.text = App.t(Constants.LOCALE_KEY.GOLD_BTN_TO_OFFERS)

        // Replaces the main content area with the offers screen without adding a back-stack entry,
        // so Back does not return to this tab.
        btnToOffers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val offersFragment: Fragment = OffersFragment()
                val fragmentManager = activity.fragmentManager
                fragmentManager.beginTransaction().replace(R.id.content_main, offersFragment).commit()
            }
        })

        // Starts the payment timer as soon as the views exist. The onResume that follows calls
        // start again, which first drops this pending tick, so the two calls never leave two
        // chains running.
        processingTimer.start()

        return v
    }

    /**
     * Also starts the timer again, since a tick while the fragment was hidden ended its chain.
     */
    @SuppressLint("SetTextI18n")
    override fun activate() {
        super.activate()
        renderProcessingQueue()
        processingTimer.start()
        Log.d("GoldPro", "activate")
        // The no-argument lookup can return null, and then the button, caption and treasure count
        // keep their previous values.
        val currentUser = User.getInstance()
        if (currentUser != null) {
            val moneyToProcess = currentUser.getMoneyToProcessing()
            val currentTreasures = currentUser.moneyToTreasures(moneyToProcess)
            btnProcessing?.text = moneyToProcess.toString()
            // For example, 0 pending money shows "0" on a disabled button, while 250 shows "250"
            // and enables it.
            btnProcessing?.isEnabled = moneyToProcess > 0
            processingCaption?.text = App.t(Constants.LOCALE_KEY.GOLD_PROCESSING_TREASURES_RESULT, currentTreasures.toString())
            currentTreasuresAmount?.text = currentUser.treasures.toString()
        }
    }

    fun renderProcessingQueue() {
        val currentUser = User.getInstance()
        if (currentUser != null) {
            currentUser.updateQueue() // Для актуальных данных должно быть
            // Speed comes from the pirates manager and production from the gold-processing state,
            // and both are read after updateQueue so they show its result.
            currentProcessingSpeed?.text = App.t(Constants.LOCALE_KEY.GOLD_QUEUE_CURRENT_SPEED, currentUser.piratesManager.fullProcessingSpeed.toString())
            currentProcessingGold?.text = App.t(Constants.LOCALE_KEY.GOLD_QUEUE_CURRENT_PRODUCTION, currentUser.goldProcessing!!.currentGoldProcessing.toString())
            currentTreasuresAmount?.text = currentUser.treasures.toString()
        }
    }

    /**
     * Re-renders the queue each time the next processing payment is due. The chain ends when there
     * is no user, processing is inactive, or the fragment is not visible. Only one chain runs.
     */
    inner class ProcessingTimer internal constructor() {
        private val handler = Handler()

        fun start() {
            // Clearing every pending callback on the shared handler before scheduling is what
            // stops a second start from adding a parallel chain.
            handler.removeCallbacksAndMessages(null)
            nextStep()
        }

        fun nextStep() {
            val currentUser = User.getInstance()
            val processing = currentUser?.goldProcessing
            if (processing != null && processing.isActive) {
                // For example, 12 seconds to the next payment gives a 12000 ms delay, and 0
                // seconds posts the tick as soon as the looper reaches it.
                val millisecondsForNextPayment = processing.secondsToNextProcessing * 1000
                Log.d("goldProcessing", "processingTimer seconds " + millisecondsForNextPayment)
                handler.postDelayed(Runnable {
                    // A hidden fragment neither renders nor schedules another tick. Only a new
                    // start() call, as activate() makes, resumes the chain.
                    if (isVisible) {
                        renderProcessingQueue()
                        // Each tick schedules the next one from freshly read state, so the delay
                        // follows secondsToNextProcessing as it changes.
                        nextStep()
                    }
                }, millisecondsForNextPayment.toLong())
            }
        }
    }
}
