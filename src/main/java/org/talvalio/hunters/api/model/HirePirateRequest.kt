/*
 * A request for Constants.METHOD.HIRE_PIRATE whose params object carries just the pirateId given
 * to the constructor.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class HirePirateRequest(pirateId: Int): BaseRequest() {

    private val params: Params

    private inner class Params: NullParams() {
        internal var pirateId: Int = 0
    }

    init {
        method = Constants.METHOD.HIRE_PIRATE
        params = Params()
        params.pirateId = pirateId
    }


}
