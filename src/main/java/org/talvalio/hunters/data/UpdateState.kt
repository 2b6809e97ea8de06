/*
 * Limits state fetches from the API to one per five minutes unless forced. Returned events go to
 * the current User, then the server is asked to clear events up to the highest id seen.
 * lastUpdateTimestamp is shared between update and reduceStateTimer, and reduceStateTimer can
 * bring the next allowed fetch closer.
 */
package org.talvalio.hunters.data

import android.util.Log
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.ClearEventsResponse
import org.talvalio.hunters.api.request.response.StateResponse

/**
 * [UpdateState] can update state from [ApiProvider]
 */
class UpdateState {

    /**
     * Minimum gap between fetches: 300000 ms.
     */
    private val UPDATE_STATE_TIMER = 300 * 1000.toLong()
    /**
     * Starts at zero, so the first call to update always fetches.
     */
    private var lastUpdateTimestamp: Long = 0
    private val LOG_TAG = "app"

    /**
     * Moves lastUpdateTimestamp back so that at most 40 s of cooldown remain. For example, with
     * 200 s left it subtracts 160000 ms, which leaves 40 s. With 40 s or less left it does
     * nothing.
     */
    fun reduceStateTimer() {
        Log.d(LOG_TAG, "reduceStateTimer")
        val timeToUpdateState = 40 * 1000.toLong()
        // Despite its name, this is the cooldown time still left, in ms.
        val elapsedTime = UPDATE_STATE_TIMER - (System.currentTimeMillis() - lastUpdateTimestamp)
        if (elapsedTime > timeToUpdateState) {
            lastUpdateTimestamp -= elapsedTime - timeToUpdateState
        }
    }

    fun update(isForce: Boolean = false) {
        Log.d(LOG_TAG, "tryUpdateState")
        val passedTime = System.currentTimeMillis() - lastUpdateTimestamp
        // isForce skips only this check; the timestamp is still reset below.
        if (passedTime < UPDATE_STATE_TIMER && !isForce) {
            Log.d(LOG_TAG, "tryUpdateState: cooldown(ms)=" + (UPDATE_STATE_TIMER - passedTime))
            return
        }
        // Set before the request, so an attempt that fails or finds no API still starts a full
        // cooldown.
        lastUpdateTimestamp = System.currentTimeMillis()
        Log.d(LOG_TAG, "tryUpdateState: start")
        val requestManager = ApiProvider.getInstance()
        if (requestManager == null) {
            Log.d(LOG_TAG, "api instance is null")
            return
        }
        requestManager.state(object : ApiProvider.StateCallback {
            override fun onRequestComplete(response: StateResponse) {
                val eventsCount = if (response.events != null) response.events!!.size else 0
                if (eventsCount <= 0) {
                    return
                }

                // Starting at 0 means clearing runs only if some event id is positive.
                var eventMaxId = 0
                for (event in response.events!!) {
                    Log.d(LOG_TAG, "event: " + event.type)
                    eventMaxId = Math.max(eventMaxId, event.id)
                }

                val userInstance = User.getInstance()
                // Events are delivered before clearing. If there is no User instance they are
                // dropped, but clearing still runs.
                userInstance?.newEvents(response.events!!)
                Log.d(LOG_TAG, "eventMaxId: $eventMaxId")
                if (eventMaxId > 0) {
                    val requestManager = ApiProvider.getInstance()
                    // Replies and errors from clearing are ignored.
                    requestManager?.clearEvents(eventMaxId, object : ApiProvider.ClearEventsCallback {
                        override fun onRequestComplete(response: ClearEventsResponse) {
                        }

                        override fun onDataNotAvailable() {}
                        override fun onErrorResponse(value: String) {}
                    })
                }
            }

            // Failures are ignored; the cooldown has already restarted.
            override fun onDataNotAvailable() {}
            override fun onErrorResponse(value: String) {}
        })
    }

}
