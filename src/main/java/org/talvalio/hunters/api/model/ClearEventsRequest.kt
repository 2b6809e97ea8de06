/*
 * A request for Constants.METHOD.CLEAR_EVENTS whose params carry maxId; for example, maxId 5
 * serializes as {"maxId":5}.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class ClearEventsRequest(maxId: Int): BaseRequest() {

    private val params: Params

    private inner class Params: NullParams() {
        internal var maxId: Int = 0
    }

    init {
        method = Constants.METHOD.CLEAR_EVENTS
        params = Params()
        params.maxId = maxId
    }
}
