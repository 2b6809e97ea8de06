/*
 * A request for Constants.METHOD.REGISTER that sends deviceId in params and sets noAuth to true, a
 * flag kept out of the JSON body.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class RegisterRequest(deviceId: String): BaseRequest() {

    private val params: Params


    private inner class Params(private val deviceId: String? = null): NullParams()

    init {
        method = Constants.METHOD.REGISTER
        params = Params(deviceId)
        this.noAuth = true
    }


}
