/*
 * Holds money, video count, watch reward and a Boolean result that defaults to false.
 */
package org.talvalio.hunters.api.request.response

class WatchVideoResponse : IResponse {
    var money: Int? = null
    var availableVideoCount: Int? = null
    var watchReward: Int? = null
    var isResult: Boolean = false
}
