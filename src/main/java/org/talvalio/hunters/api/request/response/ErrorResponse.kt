/*
 * Holds an error code and message as strings; unlike its sibling types, it does not implement
 * IResponse.
 */
package org.talvalio.hunters.api.request.response

class ErrorResponse {
    var code: String? = null
    var message: String? = null
}
