/*
 * Unchecked exception; MESSAGE matches the default detail message, so callers can compare a
 * message against it.
 */
package org.talvalio.hunters.net.exception

import kotlin.jvm.JvmOverloads

class UnauthorizedException @JvmOverloads constructor(detailMessage: String = "UnauthorizedException") : RuntimeException(detailMessage) {

    companion object {
        val MESSAGE = "UnauthorizedException"
    }

}
