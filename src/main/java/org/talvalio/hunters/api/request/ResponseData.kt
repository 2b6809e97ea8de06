/*
 * Holds a decoded API reply: a result flag, error details and an untyped response payload. Each
 * typed getter turns that payload back into JSON with fastjson and parses it into the requested
 * response class, so the conversion runs again on every call. ChangeNickName and GetTop are reply
 * shapes declared here rather than in the response package.
 */
package org.talvalio.hunters.api.request

import com.alibaba.fastjson.JSON
import org.talvalio.hunters.api.request.response.AuthResponse
import org.talvalio.hunters.api.request.response.ClearEventsResponse
import org.talvalio.hunters.api.request.response.ErrorResponse
import org.talvalio.hunters.api.request.response.GameFinishResponse
import org.talvalio.hunters.api.request.response.GameHistoryResponse
import org.talvalio.hunters.api.request.response.GameStartResponse
import org.talvalio.hunters.api.request.response.GetIndexerResponse
import org.talvalio.hunters.api.request.response.GoldProcessingResponse
import org.talvalio.hunters.api.request.response.HirePirateResponse
import org.talvalio.hunters.api.request.response.HistoryResponse
import org.talvalio.hunters.api.request.response.IResponse
import org.talvalio.hunters.api.request.response.RegisterResponse
import org.talvalio.hunters.api.request.response.StartWithdrawalResponse
import org.talvalio.hunters.api.request.response.StateResponse
import org.talvalio.hunters.api.request.response.WatchVideoResponse
import org.talvalio.hunters.api.request.response.WithdrawalTransactionsResponse
import org.talvalio.hunters.api.request.response.user.UserInfo

class ResponseData {
    var result: Boolean? = null
    var error: ErrorResponse? = null
    /**
     * This is untyped; the caller picks its shape by choosing which typed getter to invoke.
     */
    var response: Any? = null

    /**
     * The function is inline with a reified T, so T::class.java is known at run time despite
     * generic erasure, and one helper serves every typed getter.
     */
    private inline fun <reified T> getResponseObject(json: String): T {
        return JSON.parseObject(json, T::class.java)
    }

    /**
     * This re-serializes the untyped payload; the getters below parse this string instead of
     * mapping the object directly.
     */
    fun jsonResponse(): String = JSON.toJSONString(response)

    /**
     * Like every getter below, this does not check result or error first. Calling the getter for
     * the wrong reply type gives an object whose fields that do not match stay at their defaults.
     */
    fun getGetIndexerResponse(): GetIndexerResponse {
        return getResponseObject(jsonResponse())
    }

    fun getRegisterResponse(): RegisterResponse {
        return getResponseObject(jsonResponse())
    }

    fun getAuthResponse(): AuthResponse {
        return getResponseObject(jsonResponse())
    }

    fun getStateResponse(): StateResponse {
        return getResponseObject(jsonResponse())
    }

    fun getClearEventsResponse(): ClearEventsResponse {
        return getResponseObject(jsonResponse())
    }

    fun getHistoryResponse(): HistoryResponse {
        return getResponseObject(jsonResponse())
    }

    fun getHirePirateResponse(): HirePirateResponse {
        return getResponseObject(jsonResponse())
    }

    fun getGoldProcessingResponse(): GoldProcessingResponse {
        return getResponseObject(jsonResponse())
    }

    fun getStartWithdrawalResponse(): StartWithdrawalResponse {
        return getResponseObject(jsonResponse())
    }

    fun getWithdrawalTransactionsResponse(): WithdrawalTransactionsResponse {
        return getResponseObject(jsonResponse())
    }

    fun getGameStartResponse(): GameStartResponse {
        return getResponseObject(jsonResponse())
    }

    fun getGameFinishResponse(): GameFinishResponse {
        return getResponseObject(jsonResponse())
    }

    fun getWatchVideoResponse(): WatchVideoResponse {
        return getResponseObject(jsonResponse())
    }

    fun getGameHistoryResponse(): GameHistoryResponse {
        return getResponseObject(jsonResponse())
    }

    /**
     * This reply shape holds only userInfo. The nullable var with a default lets fastjson build it
     * with the no-arg constructor and fill it through the setter.
     */
    class ChangeNickName : IResponse {
        var userInfo: UserInfo? = null
    }

    fun getChangeNickName(): ChangeNickName {
        return getResponseObject(jsonResponse())
    }


    /**
     * This reply shape holds a list of UserTopItem entries; top stays null when the payload has no
     * top key.
     */
    class GetTop : IResponse {
        var top: List<UserTopItem>? = null

        /**
         * The class is nested, not inner, so fastjson can create each list item without a GetTop
         * instance.
         */
        class UserTopItem {
            var experience: Int? = null
            var userName: String? = null
            var userId: Int? = null
            var place: Int? = null
        }

    }

    /**
     * This parses the top list through the same JSON round trip as the other getters.
     */
    fun getGetTop(): GetTop {
        return getResponseObject(jsonResponse())
    }

}
