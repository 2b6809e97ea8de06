/*
 * Builds signed JSON request bodies. Subclasses set method and a params object, getBody serializes
 * the whole object with Gson, and getSign hashes userId, method, that body and token together.
 */
package org.talvalio.hunters.api.model

import com.google.gson.GsonBuilder
import org.talvalio.hunters.utils.Utils

open class BaseRequest {

    open var method: String = "base"

    @Transient var noAuth: Boolean? = false

    @Transient var userId: String = ""

    @Transient var token: String = ""

    open inner class NullParams
    inner class RegisterParams(val deviceId: String): NullParams()

    private var errorCallback : ErrorCallback? = null


    interface ErrorCallback{
        fun error()
    }


    fun setErrorCallback(errorCallback: ErrorCallback)
    {
        this.errorCallback =  errorCallback
    }

    fun errorCallbackExists() : Boolean
    {
        return errorCallback != null
    }

    /**
     * This throws if no callback was set, so check errorCallbackExists first.
     */
    fun callErrorCallback()
    {
        errorCallback!!.error()
    }

    fun getBody(): String {
        // HTML escaping is off, so characters such as < or & appear literally in the body that
        // gets signed.
        val gson = GsonBuilder().disableHtmlEscaping().create()
        return gson.toJson(this)
    }

    /**
     * For example, userId "7", method "m" and token "t" give "7:m:<body>:t".
     */
    fun getSignBody(): String = "$userId:$method:${getBody()}:$token"

    fun getSign(): String = Utils.Crypto.md5(getSignBody())

}
