/*
 * Contract for a request that runs with an Android Context and returns a String, takes headers,
 * and uses an ErrorHandler to map a code and error text to an exception.
 */
package org.talvalio.hunters.net.methods

import android.content.Context

interface HttpMethod {
    fun perform(context: Context): String
    fun addHeader(key: String, value: String)
    fun setErrorHandler(errorHandler: ErrorHandler)

    interface ErrorHandler {
        // Returns the exception rather than throwing it, leaving the throw to the caller.
        fun handle(code: Int, error: String): RuntimeException
    }

    companion object {
        val NET_PROBLEM_ERROR_CODE = "NET_PROBLEM_ERROR_CODE"
    }
}
