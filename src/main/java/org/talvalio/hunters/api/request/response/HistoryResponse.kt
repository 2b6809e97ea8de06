/*
 * Wraps a nullable list of HistoryItem entries; a null list is a different state from an empty
 * one.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.history.HistoryItem

class HistoryResponse : IResponse {
    var historyItems: List<HistoryItem>? = null
}
