package org.talvalio.hunters.api.request.response.user

class ResponsePirate {
    var id: Int = 0
    var amount: Int = 0
}
