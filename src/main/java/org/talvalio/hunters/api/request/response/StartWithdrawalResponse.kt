/*
 * Carries a Boolean result, false until set, together with nullable user info and a nullable
 * Withdrawal record.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.startWithdrawal.Withdrawal
import org.talvalio.hunters.api.request.response.user.UserInfo

class StartWithdrawalResponse : IResponse {
    var result: Boolean = false
    var userInfo: UserInfo? = null
    var withdrawal: Withdrawal? = null
}
