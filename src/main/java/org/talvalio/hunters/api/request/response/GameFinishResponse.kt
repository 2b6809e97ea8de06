/*
 * Bundles food, user info and history items; the items reuse the GameHistoryItem type nested in
 * GameHistoryResponse.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.user.UserInfo

class GameFinishResponse : IResponse {
    var food: Int? = null
    var userInfo: UserInfo? = null
    var historyItems: List<GameHistoryResponse.GameHistoryItem>? = null
}
