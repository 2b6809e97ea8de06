/*
 * A generic request whose free-form string params map is written into the body by
 * BaseRequest.getBody.
 */
package org.talvalio.hunters.api.model

class BasicRequest: BaseRequest() {

    var params: MutableMap<String, String>? = null

}
