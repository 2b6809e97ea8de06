/*
 * A request for Constants.METHOD.START_WITHDRAWAL whose params carry the constructor's type,
 * account and amount along with a fixed treasures flag.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class StartWithdrawalRequest(type: String, account: String, amount: Int): BaseRequest() {

    private val params: Params

    private inner class Params: NullParams() {
        internal var account: String? = null
        var amount: Int = 0
        internal var type: String? = null
        /**
         * Gson still serializes private vals, so every body includes "treasures":true.
         */
        private val treasures: Boolean = true
    }

    init {
        method = Constants.METHOD.START_WITHDRAWAL
        params = Params()
        params.type = type
        params.account = account
        params.amount = amount
    }


}
