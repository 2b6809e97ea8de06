/*
 * Holds a state event's type, id and reward data.
 */
package org.talvalio.hunters.api.request.response.state

class Event {

    var type: String? = null

    var data: EventData? = null

    var id: Int = 0


    /**
     * If data is null, the text ends in the word null.
     */
    val message: String
        get() {
            return "Received reward: " + data?.amount
        }

    inner class EventData {
        var amount: Int = 0

        var service: String? = null
    }
}
