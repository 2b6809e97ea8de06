/*
 * Base for API clients that send JSON POST requests through a Volley queue to the host from
 * Constants.URL. Each reply is sorted into one of three ResponseCallback outcomes. getRequest
 * builds requests that carry the stored user id and a method name. callPost adds headers, a
 * signature and a UTF-8 body, then queues the request. Requests that must wait can be parked with
 * delayedPost, and tryDelayedRequests sends them later after copying in fresh credentials. A
 * transport failure goes first to the request's own error callback or else to the shared
 * ErrorHandler, and then to the caller as no data.
 */
package org.talvalio.hunters.api

import android.content.Context
import android.util.Log

import com.alibaba.fastjson.JSON
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.io.UnsupportedEncodingException

import org.talvalio.hunters.Constants
import org.talvalio.hunters.api.model.BaseRequest
import org.talvalio.hunters.api.model.BasicRequest
import org.talvalio.hunters.api.request.ResponseData
import org.talvalio.hunters.api.request.response.ErrorResponse
import org.talvalio.hunters.net.methods.HttpMethod
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

abstract class BasicApi(protected val context: Context) {
    /**
     * Requests parked by delayedPost. The list is emptied each time tryDelayedRequests runs.
     */
    private val delayedRequests = ArrayList<PostRequest>()
    /**
     * One Volley queue per instance, shared by every callPost. Volley delivers its listener calls
     * on the main thread.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(context)
    var authComplete: Boolean? = false
    /**
     * Fallback for network failures when a request has no error callback of its own. While it is
     * null, such failures reach only the caller's onDataNotAvailable.
     */
    private var errorHandler: ErrorHandler? = null

    /**
     * Each stored request gets the current user id and token from Storage just before it is posted
     * again, and then leaves the list, so it is posted once.
     */
    fun tryDelayedRequests() {
        if (delayedRequests.size != 0)
            for (req in delayedRequests) {
                prepareAuthRequest(req.request)
                callPost(req.request, req.callback)
            }
        // The list is cleared after the loop rather than item by item, so it never changes while
        // being iterated. callPost only queues and never adds to it.
        delayedRequests.clear()
    }

    /**
     * Builds a request by reflection. className needs a public no-argument constructor and must be
     * a BasicRequest, or newInstance throws or the cast fails. No token is set here;
     * prepareAuthRequest sets it.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    protected fun <T : Any> getRequest(method: String, className: Class<T>): BaseRequest {
        val req = className.newInstance() as BasicRequest
        req.userId = Storage.load(context, Config.USER_ID) as String
        req.method = method

        return req
    }

    /**
     * Only stores the pair. Nothing is sent until tryDelayedRequests runs.
     */
    fun delayedPost(request: BaseRequest, callback: ResponseCallback) {
        delayedRequests.add(PostRequest(request, callback))
    }

    /**
     * Queues the POST and returns at once. Each reply later calls exactly one of the callback's
     * three methods. For example, a body that parses to a ResponseData with a non-null error goes
     * to onErrorResponse, and one whose error is null goes to onResponse.
     */
    fun callPost(request: BaseRequest, callback: ResponseCallback) {
        val host = Constants.URL.host()
        val stringRequest = object : StringRequest(
                Request.Method.POST,
                host,
                Response.Listener<String> {
                    response ->

                    Log.d("Test", "stringResponse: ${response}")

                    val responseData: ResponseData? = try {
                        JSON.parseObject(response, ResponseData::class.java)
                    }
                    catch (e: Exception) {
                        // A body that fastjson cannot parse is reported as no data, and no error
                        // object is built.
                        Log.d("Test", "fail parsing reponse")
                        callback.onDataNotAvailable()
                        return@Listener
                    }

                    Log.d("Test", "onResponse")

                    // A null parse result becomes an empty ErrorResponse, so the caller gets an
                    // error instead of onResponse with null. This also keeps the !! below from
                    // ever meeting null.
                    val errorResponse: ErrorResponse? = if (responseData == null) ErrorResponse() else responseData.error

                    if (errorResponse != null) {
                        callback.onErrorResponse(errorResponse)
                    }
                    else {
                        callback.onResponse(responseData!!)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        Log.d("Test", "onErrorResponse:errorEvent: ${error.message}${error.toString()}")

                        // Failures are handled in two steps. The request's own error callback
                        // takes precedence over the shared handler, and onDataNotAvailable is
                        // called in both cases.
                        if (request.errorCallbackExists())
                            request.callErrorCallback()
                        else
                            defaultErrorHandler()

                        callback.onDataNotAvailable()
                    }
                }
        )
        {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = bodyContentType
                params["Accept"] = "*/*"
                params["x-build-version"] = "v12"
                params["x-build-version-name"] = "v0.3.0"
                params[HEADER_KEY_USER_AGENT] = HEADER_USER_AGENT_VALUE

                // noAuth is read with !!, so it must be set on every request that gets here. An
                // unauthenticated request sends x-no-auth in place of the user id.
                if (request.noAuth!!)
                    params["x-no-auth"] = "1"
                else
                    params["x-user-id"] = request.userId

                // The request computes its own signature, and every request carries it,
                // authenticated or not.
                params["x-sign"] = request.getSign()
                return params
            }

            override fun getBody(): ByteArray {
                Log.d("getBody", request.getBody())

                // The request's body string is encoded as UTF-8, matching the charset declared in
                // getBodyContentType. If the encoding fails, an empty body is sent.
                return try {
                    request.getBody().toByteArray(charset("utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    "".toByteArray()
                }

            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }

        queue.add(stringRequest)
    }

    private fun host(): String {
        return Constants.URL.host()
    }

    /**
     * Only adds the User-Agent header to an HttpMethod, using the same value the Volley headers
     * carry.
     */
    protected fun preparation(httpMethod: HttpMethod) {
        addDefaultHeader(httpMethod)
    }

    /**
     * Copies the currently stored user id and token onto the request. Because of the casts, both
     * stored values must be Strings.
     */
    fun prepareAuthRequest(request: BaseRequest) {
        request.userId = Storage.load(context, Config.USER_ID) as String
        request.token = Storage.load(context, Config.TOKEN) as String
    }

    private fun addDefaultHeader(httpMethod: HttpMethod) {
        httpMethod.addHeader(HEADER_KEY_USER_AGENT, HEADER_USER_AGENT_VALUE)
    }

    /**
     * Does nothing when no handler is set or after disableErrorHandler.
     */
    private fun defaultErrorHandler() {
        if (errorHandler != null)
            errorHandler!!.errorEvent()
    }

    fun setDefaultErrorHandler(errorHandler: ErrorHandler) {
        this.errorHandler = errorHandler
    }

    fun disableErrorHandler() {
        errorHandler = null
    }

    interface ErrorHandler {
        fun errorEvent()
    }

    interface ResponseCallback {
        fun onResponse(response: ResponseData)
        fun onErrorResponse(error: ErrorResponse)
        fun onDataNotAvailable()
    }

    /**
     * Pairs a parked request with the callback that should receive its reply.
     */
    inner class PostRequest(var request: BaseRequest, var callback: ResponseCallback)

    companion object {

        private const val HEADER_KEY_USER_AGENT = "User-Agent"

        /**
         * Matches x-build-version-name.
         */
        private const val HEADER_USER_AGENT_VALUE = "Hunters App v0.3.0"
    }
}
