/*
 * Base fragment that forwards integer event ids to one listener set through onCalledEvent.
 * callEvent does nothing until a listener is set, and a new registration replaces the old one.
 * EVENTS holds the shared id values.
 */
package org.talvalio.hunters.fragment

import android.app.Fragment

abstract class BasicFragment : Fragment() {

    protected var calledEvent: FragmentCalledEvents? = null
    open fun callEvent(eventId: Int) {
        if (calledEvent != null) {
            calledEvent!!.onCall(eventId)
        }
    }

    fun onCalledEvent(calledEvent: FragmentCalledEvents) {
        this.calledEvent = calledEvent
    }

    interface FragmentCalledEvents {
        fun onCall(eventId: Int)
    }

    internal object EVENTS {
        var EVENT_ADCEL_VIDEO_READY = 15
        var EVENT_ADCEL_VIDEO_CLOSED = 16
        var EVENT_RADIO_BUTTON_SELECTED = 100
        var EVENT_NATIVEX_READY = 666
    }

    companion object {

        protected var LOG_TAG = "basic"


        val instance: BasicFragment?
            get() = null
    }
}
