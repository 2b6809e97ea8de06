/*
 * Holds a target's id, food, level and list of pirates.
 */
package org.talvalio.hunters.api.request.response.user

class Target {
    var id: Int = 0

    var food: Int = 0

    var level: Int = 0

    var pirates: List<ResponsePirate>? = null
}
