/*
 * Holds the registered user's id, registration date and hashAuth string, all nullable.
 */
package org.talvalio.hunters.api.request.response

import java.util.Date

class RegisterResponse : IResponse {
    var userId: String? = null
    var registerDate: Date? = null
    var hashAuth: String? = null
}
