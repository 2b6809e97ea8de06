/*
 * A request for Constants.METHOD.GAME_FINISH whose params hold gameId and the fields array, which
 * Gson writes as a JSON number array.
 */
package org.talvalio.hunters.api.model

import org.talvalio.hunters.Constants

class GameFinishRequest(gameId:String,  fields: IntArray): BaseRequest() {

    private val params: Params

    private inner class Params(internal var fields: IntArray): NullParams() {
        internal var gameId: String = ""
    }

    init {
        method = Constants.METHOD.GAME_FINISH
        params = Params(fields)
        params.gameId = gameId
    }
}
