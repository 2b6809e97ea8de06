/*
 * Holds a user's counters for level, experience, food, money and treasures, plus nested energy and
 * processing-queue data and a pirate list.
 */
package org.talvalio.hunters.api.request.response.user

class UserInfo {

    var nickName: String? = null

    var level: Int = 0

    var experience: Int = 0

    var food: Int = 0

    var money: Int = 0

    var treasures: Int = 0

    var energy: Energy? = null

    var processingQueue: ProcessingQueue? = null

    var pirates: List<ResponsePirate>? = null

    /**
     * An inner class, so each instance needs an enclosing UserInfo.
     */
    inner class Energy {

        var amount: Int = 0

        var updateTimestamp: Int = 0

        var refillSpeed: Int = 0

        var maxAmount: Int = 0
    }

    inner class ProcessingQueue {
        var timestampEnd: Int = 0

        var expectedTreasures: Int = 0

        var currentTimestamp: Int = 0
    }
}
