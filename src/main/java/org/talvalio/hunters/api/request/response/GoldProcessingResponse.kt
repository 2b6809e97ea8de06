/*
 * Pairs a Boolean result, false by default, with nullable user info.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.user.UserInfo

class GoldProcessingResponse : IResponse {
    var isResult: Boolean = false
    var userInfo: UserInfo? = null
}
