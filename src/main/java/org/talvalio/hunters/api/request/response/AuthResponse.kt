/*
 * Holds the reply to an auth request: money, available video count and user info, each null until
 * assigned.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.user.UserInfo

class AuthResponse : IResponse {
    var money: Int? = null
    var availableVideoCount: Int? = null
    var userInfo: UserInfo? = null
}
