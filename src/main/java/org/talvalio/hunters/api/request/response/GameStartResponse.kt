package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.user.UserInfo

/**
 * Holds the started game's id as a String, plus nullable user info.
 */
class GameStartResponse : IResponse {
    var gameId: String? = null
    var userInfo: UserInfo? = null
}
