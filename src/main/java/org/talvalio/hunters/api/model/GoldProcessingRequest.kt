/*
 * A request for Constants.METHOD.GOLD_PROCESSING; the amount passed in is the only params field
 * serialized into the body.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class GoldProcessingRequest(amount: Int): BaseRequest() {

    private val params: Params

    private inner class Params: NullParams() {
        internal var amount: Int = 0
    }

    init {
        method = Constants.METHOD.GOLD_PROCESSING
        params = Params()
        params.amount = amount
    }


}
