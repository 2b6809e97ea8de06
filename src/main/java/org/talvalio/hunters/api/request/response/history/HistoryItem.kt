/*
 * Holds one history entry's id, title, amount, date and gate, all nullable until set.
 */
package org.talvalio.hunters.api.request.response.history

import java.util.Date

class HistoryItem {

    var id: Int? = null

    var title: String? = null

    var amount: String? = null

    var date: Date? = null

    var gate: String? = null
}
