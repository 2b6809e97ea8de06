/*
 * Wraps each backend call of the game in a method that builds a request, sends it through
 * callPost, and turns the three possible outcomes into a call-specific callback. On success the
 * handler takes the typed response out of ResponseData. For most calls it then copies fields into
 * shared state, such as Storage, DataStorage, UserLocalDataSource or the User singleton, before
 * notifying the caller. The indexer and registration requests are flagged noAuth, and every other
 * call first goes through prepareAuthRequest. A single instance lives in the companion object and
 * is created on the first instance(context) call.
 */
package org.talvalio.hunters.api

import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import org.talvalio.hunters.Constants.METHOD
import org.talvalio.hunters.api.model.BasicRequest
import org.talvalio.hunters.api.model.ClearEventsRequest
import org.talvalio.hunters.api.model.GameFinishRequest
import org.talvalio.hunters.api.model.GoldProcessingRequest
import org.talvalio.hunters.api.model.HirePirateRequest
import org.talvalio.hunters.api.model.RegisterRequest
import org.talvalio.hunters.api.model.StartWithdrawalRequest
import org.talvalio.hunters.api.request.ResponseData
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
import org.talvalio.hunters.api.request.response.RegisterResponse
import org.talvalio.hunters.api.request.response.StartWithdrawalResponse
import org.talvalio.hunters.api.request.response.StateResponse
import org.talvalio.hunters.api.request.response.WatchVideoResponse
import org.talvalio.hunters.api.request.response.WithdrawalTransactionsResponse
import org.talvalio.hunters.api.request.response.user.UserInfo
import org.talvalio.hunters.data.User
import org.talvalio.hunters.data.source.local.UserLocalDataSource
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.DataStorage
import org.talvalio.hunters.storage.Storage

/**
 * The constructor is private, so instances come only from the companion's instance(context).
 * Because context is a plain constructor parameter, the context used inside the request methods
 * and their callbacks resolves to a member inherited from BasicApi.
 */
class ApiProvider private constructor(context: Context) : BasicApi(context) {

    /**
     * Failure half shared by every callback type. Methods differ in how they report a missing-data
     * outcome. getIndexer, state, clearEvents, startWithdrawal, withdrawalTransactions, the game
     * calls, getTop and saveNickName forward it as onDataNotAvailable. registration, auth,
     * history, hirePirate and goldProcessing turn it into onErrorResponse with a fixed string.
     * Callers therefore have to treat both methods as failure.
     */
    interface AbstractCallback {
        fun onErrorResponse(value: String)
        fun onDataNotAvailable()
    }

    /**
     * Each callback interface below only adds onRequestComplete, typed to the response that its
     * matching request method extracts from ResponseData.
     */
    interface GetIndexerCallback : AbstractCallback {
        fun onRequestComplete(response:GetIndexerResponse)
    }

    interface RegisterCallback: AbstractCallback{
        fun onRequestComplete(response:RegisterResponse)

        }

    interface AuthCallback : AbstractCallback {
        fun onRequestComplete(response:AuthResponse)
    }
    interface StateCallback : AbstractCallback {
        fun onRequestComplete(response:StateResponse)
    }
    interface ClearEventsCallback :AbstractCallback{
        fun onRequestComplete(response: ClearEventsResponse)
    }

    interface HistoryCallback : AbstractCallback {
        fun onRequestComplete(response: HistoryResponse)
    }

    interface PirateHireCallback : AbstractCallback {
        fun onRequestComplete(response: HirePirateResponse)
    }

    interface GoldProcessingCallback : AbstractCallback {
        fun onRequestComplete(response: GoldProcessingResponse)
    }

    interface StartWithdrawalCallback : AbstractCallback {
        fun onRequestComplete(response: StartWithdrawalResponse)
    }

    interface WithdrawalTransactionsCallback : AbstractCallback {
        fun onRequestComplete(response: WithdrawalTransactionsResponse)
    }

    interface GameStartResponseCallback : AbstractCallback {
        fun onRequestComplete(response: GameStartResponse)
    }

    interface GameFinishResponseCallback : AbstractCallback {
        fun onRequestComplete(response: GameFinishResponse)
    }
    interface WatchVideoCallback : AbstractCallback {
        fun onRequestComplete(response: WatchVideoResponse)
    }
    interface GameHistoryCallback : AbstractCallback {
        fun onRequestComplete(response: GameHistoryResponse)
    }
    /**
     * Unlike the interfaces above, these two take nested ResponseData types rather than classes
     * from the response package.
     */
    interface ChangeNickNameCallback : AbstractCallback {
        fun onRequestComplete(response: ResponseData.ChangeNickName)
    }
    interface GetTopCallback : AbstractCallback {
        fun onRequestComplete(response: ResponseData.GetTop)
    }

    /**
     * Sent without authentication (noAuth), so it can run before registration or auth. The
     * extracted response is passed through without touching any shared state.
     */
    fun getIndexer(callback: GetIndexerCallback) {
        val request= BasicRequest()
        request.noAuth =true
        request.method= METHOD.INDEXER
        Log.d("getIndexer","start")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d("getIndexer","complete")
                callback.onRequestComplete(responseData.getGetIndexerResponse())
            }

            override fun onDataNotAvailable() {
                Log.d("getIndexer","onDataNotAvailable")
                callback.onDataNotAvailable()
            }
            override fun onErrorResponse(errorResponse: ErrorResponse) {
                Log.d("getIndexer","onErrorResponse")
                // When the server error has no message, the caller gets a fixed fallback text. The
                // fallback varies between methods: some use an empty string, so callers cannot
                // count on a non-empty message.
                callback.onErrorResponse(errorResponse.message ?: "Something went wrong")
            }
        })
    }

    /**
     * No method is set here; the request type is RegisterRequest, built from deviceId. It is
     * flagged noAuth because the credentials it returns are what later authenticated calls depend
     * on.
     */
    fun registration(deviceId:String,callback:RegisterCallback){
        val request = RegisterRequest(deviceId)
        request.noAuth=true
        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                val regResponse=responseData.getRegisterResponse()
                Log.d("registration","userId:"+regResponse.userId)
                // Both userId and hashAuth must be present. If either is null, nothing is stored
                // and the caller receives onErrorResponse("DataNotAvailable"). When both are
                // present, they are saved to Storage under USER_ID and TOKEN and to
                // UserLocalDataSource before the caller is notified. The !! operators rely on this
                // check.
                if(regResponse.hashAuth!=null&&regResponse.userId!=null){
                    Storage.save(context,Config.USER_ID,regResponse.userId)
                    Storage.save(context,Config.TOKEN,regResponse.hashAuth)
                    UserLocalDataSource.getInstance(context).saveUserAuth(regResponse.userId!!,regResponse.hashAuth!!)
                    callback.onRequestComplete(regResponse)
                }
                else
                    callback.onErrorResponse("DataNotAvailable")
            }

            override fun onDataNotAvailable() {
                callback.onErrorResponse("DataNotAvailable")
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "Something went wrong")
            }
        })
    }
    /**
     * prepareAuthRequest runs before the push token is added, and the method is set first.
     */
    fun auth(callback:AuthCallback){
        val request = BasicRequest()
        request.method= METHOD.AUTH
        prepareAuthRequest(request)

        // The push token is sent only when Firebase returns a non-null one. Otherwise params is
        // left as it is and the request goes out without pushToken.
        if(FirebaseInstanceId.getInstance()!=null) {
            val token = FirebaseInstanceId.getInstance().token
            if (token != null) {
                request.params = LinkedHashMap()
                request.params!!["pushToken"] = token
            }
        }
        callPost(request,object :ResponseCallback{
            override fun onResponse(responseData: ResponseData) {
                var response=responseData.getAuthResponse()
                // A response without userInfo is reported as an error, and no shared state is
                // changed.
                if(response.userInfo==null){
                    callback.onErrorResponse("DataNotAvailable")
                } else{
                    var uInfo=response.userInfo!!
                    // money and availableVideoCount are cast to Int and written to the DataStorage
                    // globals. food, level and experience come from userInfo, and the whole
                    // userInfo object is saved under USER_INFO.
                    DataStorage.money=response.money as Int
                    DataStorage.availableVideoAmount=response.availableVideoCount as Int
                    DataStorage.food=uInfo.food
                    DataStorage.level=uInfo.level
                    DataStorage.experience=uInfo.experience
                    Storage.save(context,Config.USER_INFO,uInfo)
                    Log.d("auth","treasures ${uInfo.treasures}")
                    Log.d("auth","food ${uInfo.food}")
                    Log.d("auth","pirates ${uInfo.pirates?.size}")
                    Log.d("authAdCel","VideoCount ${DataStorage.availableVideoAmount}")
                    // authComplete is set before the caller's callback runs. tryDelayedRequests
                    // runs only after that callback returns, so the caller handles the auth result
                    // first.
                    authComplete=true
                    callback.onRequestComplete(response)
                    tryDelayedRequests()
                }
            }

            override fun onDataNotAvailable() {
                callback.onErrorResponse("DataNotAvailable")
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "Something went wrong")
            }
        })
    }
    /**
     * Refreshes money and available video count on the User singleton, not in DataStorage as auth
     * does. If User.getInstance() returns null, both updates are skipped but the callback still
     * fires.
     */
    fun state(callback: StateCallback){
        val logTag="rqState"
        val request = BasicRequest()
        prepareAuthRequest(request)
        request.method= METHOD.STATE
        Log.d(logTag,"start")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d(logTag,"onResponse")
                val response=responseData.getStateResponse()
                User.getInstance() ?.let {
                    it.money=response.money as Int
                }
                User.getInstance() ?.let {
                    it.availableVideoCount=response.availableVideoCount as Int
                }
                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                Log.d(logTag,"onDataNotAvailable")
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                Log.d(logTag,"onErrorResponse")
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }

    /**
     * maxId is passed to ClearEventsRequest unchanged, and the response is forwarded without
     * updating any shared state.
     */
    fun clearEvents(maxId:Int,callback: ClearEventsCallback){
        val logTag="rqClearEvents"

        val request = ClearEventsRequest(maxId)
        prepareAuthRequest(request)
        Log.d(logTag,"start")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d(logTag,"onResponse")
                callback.onRequestComplete(responseData.getClearEventsResponse())
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }

    /**
     * Both the missing-data outcome and the server error reach the caller as onErrorResponse, so
     * HistoryCallback.onDataNotAvailable is never invoked from here.
     */
    fun history( historyCallback: HistoryCallback){
        var historyRequest= BasicRequest()
        historyRequest.method=METHOD.HISTORY
        prepareAuthRequest(historyRequest)
        Log.d("historyCall","start")
        callPost(historyRequest,object:ResponseCallback{
            override fun onResponse(responseData: ResponseData) {
                historyCallback.onRequestComplete(responseData.getHistoryResponse())

            }

            override fun onDataNotAvailable() {
                historyCallback.onErrorResponse("DataNotAvailable")
            }
            override fun onErrorResponse(errorResponse: ErrorResponse) {
                historyCallback.onErrorResponse(errorResponse.message ?:"Something went wrong.")
            }
        })
    }

    /**
     * On a server error the caller always gets the fixed string "ErrorResponse", and the server's
     * own message is dropped.
     */
    fun hirePirate(pirateId: Int,callback: PirateHireCallback){
        val logTag = "hirePirate"

        val request = HirePirateRequest(pirateId)
        prepareAuthRequest(request)
        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d(logTag,"onResponse")
                val response=responseData.getHirePirateResponse()
                Log.d(logTag,"money: ${response.userInfo?.food}")

                // The returned userInfo is merged into the User singleton through updateUserInfo
                // only when present. In either case the caller then receives the full response.
                if(response.userInfo!=null)
                    User.getInstance() ?.updateUserInfo(response.userInfo as UserInfo)
                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                Log.d(logTag,"onDataNotAvailable")
                callback.onErrorResponse("DataNotAvailable")
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                Log.d(logTag,"onErrorResponse")
                callback.onErrorResponse("ErrorResponse")
            }
        })
    }

    /**
     * Same pattern as hirePirate, with amount carried by GoldProcessingRequest. Failures pass the
     * fixed strings "onDataNotAvailable" and "onErrorResponse" as the message.
     */
    fun goldProcessing(amount:Int,callback: GoldProcessingCallback){
        val logTag = "goldProcessing"
        val request = GoldProcessingRequest(amount)
        prepareAuthRequest(request)
        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d(logTag,"onResponse")
                val response=responseData.getGoldProcessingResponse()

                if(response.userInfo!=null)
                    User.getInstance() ?.updateUserInfo(response.userInfo as UserInfo)
                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                Log.d(logTag,"onDataNotAvailable")
                callback.onErrorResponse("onDataNotAvailable")
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                Log.d(logTag,"onErrorResponse")
                callback.onErrorResponse("onErrorResponse")
            }
        })
    }

    /**
     * The parameter order is amount, type, account, but StartWithdrawalRequest is built as type,
     * account, amount. Keep that order in mind when changing either signature.
     */
    fun startWithdrawal(amount: Int,type:String,account:String,startWithdrawalCallback: StartWithdrawalCallback){
        val request =StartWithdrawalRequest(type,account,amount)
        prepareAuthRequest(request)
        Log.d("startWithdrawalCall","start")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d("startWithdrawalCall","complete")
                val response=responseData.getStartWithdrawalResponse()
                // This uses the context-taking User.getInstance. Money is kept as it is when
                // userInfo is absent.
                User.getInstance(context).money=response.userInfo?.money ?: User.getInstance(context).money
                startWithdrawalCallback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                startWithdrawalCallback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                startWithdrawalCallback.onErrorResponse(errorResponse.message ?: "Something went wrong")
            }
        })
    }

    /**
     * Despite its name, startWithdrawalCallback is a WithdrawalTransactionsCallback. The response
     * is forwarded as is, with no shared state updated.
     */
    fun withdrawalTransactions(startWithdrawalCallback: WithdrawalTransactionsCallback){
        val request =BasicRequest()
        request.method= METHOD.WITHDRAWALS
        prepareAuthRequest(request)
        Log.d("withdrawalTransactions","start")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                Log.d("withdrawalTransactions","complete")
                startWithdrawalCallback.onRequestComplete(responseData.getWithdrawalTransactionsResponse())
            }

            override fun onDataNotAvailable() {
                startWithdrawalCallback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                startWithdrawalCallback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }

    /**
     * No parameters beyond the auth data; userInfo from the response replaces fields on the User
     * singleton when present.
     */
    fun gameStart(callback: GameStartResponseCallback){
        val logTag = "api:gameStart"
        val request = BasicRequest()
        request.method= METHOD.GAME_START
        prepareAuthRequest(request)
        Log.d(logTag,"gameStart")

        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                val response=responseData.getGameStartResponse()
                if(response.userInfo!=null)
                    User.getInstance() ?.updateUserInfo(response.userInfo as UserInfo)
                callback.onRequestComplete(response)

            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }
    /**
     * gameId and the fields array go into GameFinishRequest. userInfo and historyItems are each
     * applied only when non-null.
     */
    fun gameFinish(gameId:String,fields:IntArray,callback: GameFinishResponseCallback){
        val logTag = "api:gameFinish"
        val request = GameFinishRequest(gameId,fields )
        prepareAuthRequest(request)
        Log.d(logTag,"start")
        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                val response=responseData.getGameFinishResponse()
                if(response.userInfo!=null)
                    User.getInstance() ?.updateUserInfo((response.userInfo as UserInfo))
                // The history list on User is replaced wholesale with the returned items, not
                // appended to.
                if(response.historyItems!=null)
                    User.getInstance() ?.let {
                        it.gameHistory=response.historyItems as ArrayList<GameHistoryResponse.GameHistoryItem>
                    }
                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }

    /**
     * Unlike state, a null money or availableVideoCount here is written as 0. For example, a
     * response with money = null and availableVideoCount = 3 sets User.money to 0 and
     * availableVideoCount to 3.
     */
    fun watchVideo(callback: WatchVideoCallback){
        val logTag="rqWatchVideo"

        val request = BasicRequest()
        prepareAuthRequest(request)
        request.method= METHOD.WATCH_VIDEO
        callPost(request,object :ResponseCallback{
            override fun onResponse(responseData: ResponseData) {
                Log.d(logTag,"onResponse")
                val response=responseData.getWatchVideoResponse()
                User.getInstance() ?.let {
                    it.money=response.money ?:0
                }
                User.getInstance() ?.let {
                    it.availableVideoCount=response.availableVideoCount ?:0
                }

                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }
    /**
     * gameHistoryInited is set to true before the items are checked. A response without
     * historyItems still marks the history as loaded and keeps whatever list User already had.
     */
    fun gameHistory(callback:GameHistoryCallback){
        val request = BasicRequest()
        prepareAuthRequest(request)
        request.method= METHOD.GAME_HISTORY
        callPost(request,object : ResponseCallback {
            override fun onResponse(responseData: ResponseData) {
                User.getInstance() ?.let {
                    it.gameHistoryInited=true
                }
                val response=responseData.getGameHistoryResponse()
                if(response.historyItems!=null)
                    User.getInstance() ?.let {
                        it.gameHistory=response.historyItems as ArrayList<GameHistoryResponse.GameHistoryItem>
                    }
                callback.onRequestComplete(response)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse(errorResponse.message ?: "")
            }
        })
    }
    /**
     * No shared state is updated; the result is passed straight to the caller. Server error
     * messages are replaced by a fixed text.
     */
    fun getTop(callback: GetTopCallback){
        val request =BasicRequest()
        request.method=METHOD.GET_TOP
        prepareAuthRequest(request)
        callPost(request,object :ResponseCallback{
            override fun onResponse(responseData: ResponseData) {
                // map is used only to log each entry's userName; the mapped list is discarded. A
                // null top list skips the logging.
                responseData.getGetTop().top?.map {
                    Log.d("getTop","y ${it.userName}")
                }
                callback.onRequestComplete(responseData.getGetTop())
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse("Something went wrong")            }
        })
    }
    /**
     * params is filled with the nickName key before prepareAuthRequest runs, which is the reverse
     * of the order used in auth.
     */
    fun saveNickName(nickName: String,callback: ChangeNickNameCallback){
        val request = BasicRequest()
        request.method=METHOD.CHANGE_NICKNAME
        request.params = LinkedHashMap()
        request.params!!["nickName"] =nickName

        prepareAuthRequest(request)
        callPost(request,object :ResponseCallback{
            override fun onResponse(responseData: ResponseData) {
                val response=responseData.getChangeNickName()
                if(response.userInfo!=null)
                    // The returned userInfo, when present, is merged into the User singleton so
                    // the new nickname is visible locally without another auth call.
                    User.getInstance() ?.updateUserInfo(response.userInfo!!)
                callback.onRequestComplete(response)

            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }

            override fun onErrorResponse(errorResponse: ErrorResponse) {
                callback.onErrorResponse("SOmething went wrong")            }
        })
    }




    /**
     * Lazy singleton. getInstance() returns null until instance(context) has run once. Later calls
     * return the existing object and ignore the context they are given.
     */
    companion object {
        private var instance: ApiProvider? = null

        private fun setInstance(provider: ApiProvider) {
            instance = provider
        }

        fun getInstance(): ApiProvider? {
            return instance
        }

        fun instance(context: Context): ApiProvider {
            if (getInstance() == null) {
                setInstance(ApiProvider(context))
            }
            // The cast cannot fail here, because the branch above guarantees instance was
            // assigned.
            return getInstance() as ApiProvider
        }
    }
}
