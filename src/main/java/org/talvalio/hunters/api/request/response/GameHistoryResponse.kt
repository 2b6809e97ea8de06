/*
 * Holds a nullable list of GameHistoryItem entries, each carrying an id, an amount kept as a
 * String rather than a number, and a date.
 */
package org.talvalio.hunters.api.request.response

import java.util.Date

class GameHistoryResponse : IResponse {
    var historyItems: List<GameHistoryItem>? = null

    public class GameHistoryItem {
        var id: Int? = null
        var amount: String? = null
        var date: Date? = null
    }
}
