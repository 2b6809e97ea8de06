/*
 * Wraps a nullable list of WithdrawalItem entries; a null list and an empty list are separate
 * states.
 */
package org.talvalio.hunters.api.request.response

import org.talvalio.hunters.api.request.response.withdrawals.WithdrawalItem

class WithdrawalTransactionsResponse : IResponse {
    var withdrawalItemList: List<WithdrawalItem>? = null
}
