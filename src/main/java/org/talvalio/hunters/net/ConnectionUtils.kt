package org.talvalio.hunters.net

/**
 * Holds the address that connections are made to.
 */
open class ConnectionUtils {

    companion object {
        var url: String? = null
            private set

        fun init(url: String) {
            this.url = url
        }
    }
}
