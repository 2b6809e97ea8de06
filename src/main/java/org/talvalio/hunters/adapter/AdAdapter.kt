/*
 * Connects one Activity to three rewarded-ad sources: an AdMob rewarded video, a Fyber rewarded
 * video and the Fyber offer wall. Their callbacks become calls on one AdEvents listener, each
 * tagged with a type constant. init starts the Fyber SDK with the stored user id and token, then
 * loads the AdMob video and requests both Fyber formats. onResume restarts Fyber and resumes
 * AdMob, while onPause and onDestroy only reach AdMob. One listener, set through setEvents, is
 * shared by all callbacks, and it should be set before init because the AdMob callbacks reach it
 * without a null check.
 */
package org.talvalio.hunters.adapter

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.fyber.Fyber
import com.fyber.ads.AdFormat
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestCallback
import com.fyber.requesters.RequestError
import com.fyber.requesters.RewardedVideoRequester
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import org.talvalio.hunters.Constants
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

class AdAdapter(private val activity: Activity) {
    /**
     * Null until initAdMob runs. Callers can read it to show the loaded video, but only this class
     * replaces it.
     */
    var adMobVideo: RewardedVideoAd? = null
        private set
    /**
     * The one receiver for every ad callback, replaced by each setEvents call. The Fyber callbacks
     * skip it while it is null.
     */
    private var adEvents: AdEvents? = null

    /**
     * Each callback gets a type constant from Constants.AD_INTEGRATION, so one listener can tell
     * the sources apart.
     */
    interface AdEvents {
        fun onAdClosed(adType: String)
        fun onAdRewarded(adType: String)
        fun onAdAvailable(adType: String, intent: Intent)
    }

    fun init() {
        // Fyber is started before the Fyber requesters below run, so this call comes first.
        fyberStart()
        initAdMob()
        initFyberVideo()
        initFyberWall()
    }

    fun onResume() {
        // Fyber is started again on every resume, with the user id read fresh from Storage.
        fyberStart()
        adMobVideo?.resume(activity)
    }

    fun onPause() {
        adMobVideo?.pause(activity)
    }

    fun onDestroy() {
        adMobVideo?.destroy(activity)
    }

    private fun fyberStart() {
        val fyberApiId = Constants.AD_INTEGRATION.FYBER.APPLICATION_ID
        val fyberSecurityToken = Constants.AD_INTEGRATION.FYBER.SECURITY_TOKEN
        // The stored user id is cast to String, so Config.USER_ID must already hold a String when
        // Fyber starts.
        val userId = Storage.load(activity, Config.USER_ID) as String

        Fyber.with(fyberApiId, activity).withUserId(userId).withSecurityToken(fyberSecurityToken).start()
    }

    fun setEvents(adEvents: AdEvents) {
        this.adEvents = adEvents
    }

    /**
     * Replaces any earlier AdMob instance and loads one rewarded video. The loaded, closed and
     * rewarded events are passed to the listener, and the rest are only logged.
     */
    fun initAdMob() {
        adMobVideo = MobileAds.getRewardedVideoAdInstance(activity)

        adMobVideo!!.rewardedVideoAdListener = object: RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                Log.d("adMobVideoInit", "onRewardedVideoAdLoaded")
                // AdMob supplies no Intent of its own, so the activity's launching intent fills
                // the Intent parameter of onAdAvailable.
                adEvents!!.onAdAvailable(Constants.AD_INTEGRATION.GOOGLE.TYPE_ADMOB_VIDEO, activity.intent)
            }

            override fun onRewardedVideoAdOpened() {
                Log.d("adMobVideoInit", "onRewardedVideoAdOpened")
            }

            override fun onRewardedVideoStarted() {
                Log.d("adMobVideoInit", "onRewardedVideoStarted")
            }

            override fun onRewardedVideoAdClosed() {
                Log.d("adMobVideoInit", "onRewardedVideoAdClosed")
                adEvents!!.onAdClosed(Constants.AD_INTEGRATION.GOOGLE.TYPE_ADMOB_VIDEO)
            }

            override fun onRewarded(rewardItem: RewardItem) {
                Log.d("adMobVideoInit", "onRewarded")
                adEvents!!.onAdRewarded(Constants.AD_INTEGRATION.GOOGLE.TYPE_ADMOB_VIDEO)
            }

            override fun onRewardedVideoAdLeftApplication() {
                Log.d("adMobVideoInit", "onRewardedVideoAdLeftApplication")
            }

            // A failed load is only logged and no new load starts here, so getting another video
            // takes another initAdMob call.
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                Log.d("adMobVideoInit", "onRewardedVideoAdFailedToLoad")
            }
        }

        adMobVideo!!.loadAd(
                Constants.AD_INTEGRATION.GOOGLE.REWARDED_VIDEO_TOKEN,
                AdRequest.Builder().build()
        )
    }

    /**
     * Requests the offer wall once. Only an available wall reaches the listener, along with the
     * Intent Fyber supplies for opening it.
     */
    private fun initFyberWall() {
        // Register a callback to handle the different responses from the Offer Wall
        val requestCallback = object: RequestCallback {
            private val TAG = "FyberWall"

            override fun onAdAvailable(intent: Intent) {
                Log.d(TAG, "Offers are available")

                if (adEvents != null) {
                    adEvents!!.onAdAvailable(Constants.AD_INTEGRATION.FYBER.TYPE_WALL, intent)
                }
            }

            override fun onAdNotAvailable(adFormat: AdFormat) {
                Log.d(TAG, "No ad available")
            }

            override fun onRequestError(requestError: RequestError) {
                Log.d(TAG, "Something went wrong with the request: " + requestError.description)
            }
        }

        // Create an instance of the Offer Wall Requester
        OfferWallRequester.create(requestCallback).request(activity)
    }

    /**
     * Requests one Fyber rewarded video and hands the Intent from an available reply to the
     * listener.
     */
    fun initFyberVideo() {
        // Holds the intent of the last available rewarded video
        val rewardedVideoIntent = arrayOf<Intent?>(null)

        // Register a callback to handle the different responses from the rewarded video requester
        val requestCallback = object: RequestCallback {
            private val TAG = "RewardVideo"

            override fun onAdAvailable(intent: Intent) {
                // The intent is kept until a later reply reports no ad or an error, and either of
                // those clears it.
                rewardedVideoIntent[0] = intent
                Log.d(TAG, "Offers are available")

                if (adEvents != null) {
                    adEvents!!.onAdAvailable(Constants.AD_INTEGRATION.FYBER.TYPE_VIDEO, intent)
                }
            }

            override fun onAdNotAvailable(adFormat: AdFormat) {
                rewardedVideoIntent[0] = null
                Log.d(TAG, "No ad available")
            }

            override fun onRequestError(requestError: RequestError) {
                rewardedVideoIntent[0] = null
                Log.d(TAG, "Something went wrong with the request: " + requestError.description)
            }
        }

        // Create an instance of the Rewarded Video Requester
        RewardedVideoRequester.create(requestCallback)
                .request(activity)
    }
}
