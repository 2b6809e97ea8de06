/*
 * Unchecked exception with an optional form string, null until someone sets it.
 */
package org.talvalio.hunters.net.exception

class FormException : RuntimeException() {
    var form: String? = null
}
