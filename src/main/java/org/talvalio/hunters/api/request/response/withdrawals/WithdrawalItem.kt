/*
 * Holds one withdrawal's type, amount, creation time and status, and formats that time for
 * display.
 */
package org.talvalio.hunters.api.request.response.withdrawals

import java.text.SimpleDateFormat
import java.util.Date

class WithdrawalItem {

    var type: String? = null

    var amount: Int = 0

    var createTimestamp: Date? = null

    var status: String? = null

    /**
     * Returns the createTimestamp converted to string
     * @return [String]
     */
    val dateAsString: String get() {
        @Suppress("LocalVariableName") val DATETIME_FORMAT = "MMM dd,yyyy  hh:mm a"
        // Uses the default locale, so month names follow the device language.
        val dateFormat = SimpleDateFormat(DATETIME_FORMAT)
        // A null createTimestamp makes format throw, so it must be set first.
        return dateFormat.format(createTimestamp)
    }
}
