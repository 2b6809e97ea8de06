/*
 * Holds a single nullable Int result, which stays null until something assigns it.
 */
package org.talvalio.hunters.api.request.response

class ClearEventsResponse : IResponse {
    var result: Int? = null
}
