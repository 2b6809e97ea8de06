/*
 * Holds money, available video count and a nullable list of Event entries.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.state.Event

class StateResponse : IResponse {
    var money: Int? = null
    var availableVideoCount: Int? = null
    var events: List<Event>? = null
}
