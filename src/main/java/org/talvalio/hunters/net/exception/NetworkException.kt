/*
 * Unchecked exception whose no-argument constructor uses the message "No network".
 */
package org.talvalio.hunters.net.exception

import kotlin.jvm.JvmOverloads

class NetworkException @JvmOverloads constructor(detailMessage: String = "No network") : RuntimeException(detailMessage)
