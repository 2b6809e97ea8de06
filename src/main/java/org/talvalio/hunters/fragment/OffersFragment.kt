/*
 * Builds a menu of reward-offer entries and grows it as ad sources report that they are ready.
 * onCreateView creates the list with a MenuListAdapter over the fragment's data list and adds two
 * fixed entries. It then registers AdAdapter event callbacks and only after that calls its init.
 * Each AdMenuItem holds a title, an optional image and a click callback that can be attached or
 * replaced later, and each row's button forwards taps to it. Reward events adjust the user's local
 * video count and call the server. The lifecycle overrides pass resume, pause and destroy on to
 * the AdAdapter.
 */
package org.talvalio.hunters.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.annotation.LayoutRes
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.adgatemedia.sdk.classes.AdGateMedia
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.adapter.AdAdapter
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.WatchVideoResponse
import org.talvalio.hunters.data.User

class OffersFragment : BasicFragment() {

    companion object {
        /**
         * Tag for the logs in this fragment and its adapter; the reward and lifecycle logs use
         * their own literal tags.
         */
        private var LOG_TAG = "histFgt"
    }

    var adAdapter: AdAdapter? = null
    var menuAdapter: MenuListAdapter? = null
    /**
     * Backing list handed to MenuListAdapter; ArrayAdapter.add appends to this same list, so
     * entries enter it only through menuAdapter.
     */
    private val data = ArrayList<AdMenuItem>()
    /**
     * Set on the first video-ready event, so the video entry is added at most once per fragment
     * instance even if that event repeats.
     */
    var fyberVideoAdded = false

    class AdMenuItem (
            val title: String
    ) {
        abstract class ClickCallback {
            internal abstract fun onClick()
        }

        private var clickCallback: AdMenuItem.ClickCallback? = null
        var imageResource: Int? = null
        /**
         * Replaces any earlier callback, so an entry can be listed first and made clickable later,
         * as the wall entry is.
         */
        internal fun onClickHandler(clickCallback: AdMenuItem.ClickCallback) {
            this.clickCallback = clickCallback
        }



        /**
         * With no callback set, a tap does nothing; the wall entry stays inert until its ready
         * event arrives.
         */
        internal fun onClick() {
            if (this.clickCallback != null) {
                this.clickCallback!!.onClick()
            }
        }
    }

    /**
     * Stored in each row's tag so a recycled row can be refilled without building a new holder.
     */
    inner class ViewHolder {
        internal var button: Button? = null
        internal var imageView: ImageView? = null
        internal var title: TextView? = null
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_offers, container, false)


        val topMessageTv = rootView.findViewById<TextView>(R.id.topMessage)
        val bottomMessageTv = rootView.findViewById<TextView>(R.id.bottomMessage)

        topMessageTv.text = App.t(Constants.LOCALE_KEY.OFFERS_TOP_MESSAGE)
        bottomMessageTv.text = App.t(Constants.LOCALE_KEY.OFFERS_BOTTOM_MESSAGE)

        this.adAdapter = AdAdapter(this.activity)




        // Captured by the click and reward callbacks below, which read its id, its availability
        // flag and its video count.
        val userLocal = User.getInstance(this.activity.applicationContext)

        val lv = rootView.findViewById<ListView>(R.id.menuList)
        menuAdapter = MenuListAdapter(this.activity, R.layout.menu_item, data)
        lv.adapter = menuAdapter









        // Listed without a callback; the TYPE_WALL event later attaches one that launches that
        // event's intent.
        val fyberAwAd = AdMenuItem(App.t(Constants.LOCALE_KEY.BTN_OFFER_FYBER_WALL))
        fyberAwAd.imageResource = R.mipmap.m_offer04
        this.menuAdapter?.add(fyberAwAd)




        // A tap opens the AdGateMedia offer wall for the local user's id with an empty subids map.
        val adgateAwAd = AdMenuItem(App.t(Constants.LOCALE_KEY.BTN_OFFER_ADGATE_WALL))
        adgateAwAd.imageResource = R.mipmap.m_offer01
        adgateAwAd.onClickHandler(object : AdMenuItem.ClickCallback() {
            override fun onClick() {
                val subids = HashMap<String, String>()
                val wallCode = "YOUR_ADGATE_WALL_CODE"
                val userId = userLocal.id
                AdGateMedia.getInstance().showOfferWall(this@OffersFragment.activity, wallCode, userId, subids)

            }
        })
        this.menuAdapter?.add(adgateAwAd)



        this.adAdapter?.setEvents(object : AdAdapter.AdEvents {
            override fun onAdAvailable(adType: String, intent: Intent) {
                Log.d(LOG_TAG, "onAdAvailable: $adType")

                // Events that arrive after the fragment is detached are only logged, because the
                // handlers below use the fragment's activity and menu.
                if (!this@OffersFragment.isAdded) {
                    Log.d(LOG_TAG, "event on non active fragment")
                } else {
                    // compareTo returning 0 means the two type strings are equal.
                    if (
                            adType.compareTo(Constants.AD_INTEGRATION.FYBER.TYPE_VIDEO) == 0
                            && !this@OffersFragment.fyberVideoAdded
                    ) {
                        this@OffersFragment.fyberVideoAdded = true



                        val btnAdded = AdMenuItem(App.t(Constants.LOCALE_KEY.BTN_OFFER_FYBER_VIDEO))

                        btnAdded.imageResource = R.mipmap.m_offervideo
                        this@OffersFragment.menuAdapter?.add(btnAdded)
                        Log.d(LOG_TAG, "tryAddRewardedVideo$adType")
                        // The callback is attached after the entry is added; this works because a
                        // tap reads the callback only at click time.
                        btnAdded.onClickHandler(object : AdMenuItem.ClickCallback() {
                            override fun onClick() {
                                // Launches the intent delivered with this ready event, then
                                // shortens the update-state timer.
                                startActivity(intent)

                                App.updateState.reduceStateTimer()
                            }
                        })
                    }

                    if (adType.compareTo(Constants.AD_INTEGRATION.FYBER.TYPE_WALL) == 0) {
                        Log.d(LOG_TAG, "tryAddRewardedWall$adType")

                        fyberAwAd.onClickHandler(object : AdMenuItem.ClickCallback() {
                            override fun onClick() {
                                startActivity(intent)
                            }
                        })
                    }

                    // A new entry is built on every AdMob-ready event, and it is listed only when
                    // the user's availability flag is true.
                    if (adType.compareTo(Constants.AD_INTEGRATION.GOOGLE.TYPE_ADMOB_VIDEO) == 0) {
                        val adMobVideo = AdMenuItem(App.t(Constants.LOCALE_KEY.BTN_OFFER_ADMOB_VIDEO))
                        adMobVideo.imageResource = R.mipmap.m_offer05


                        adMobVideo.onClickHandler(object : AdMenuItem.ClickCallback() {
                            override fun onClick() {
                                // When the video is not loaded, the entry is removed and AdMob is
                                // initialised again; in both branches the update-state timer is
                                // shortened.
                                val mAd = MobileAds.getRewardedVideoAdInstance(this@OffersFragment.activity)
                                if (mAd.isLoaded) {
                                    mAd.show()
                                } else {
                                    // Video not ready: drop the entry and reload AdMob
                                    this@OffersFragment.menuAdapter?.remove(adMobVideo)
                                    this@OffersFragment.adAdapter?.initAdMob()

                                }

                                App.updateState.reduceStateTimer()
                            }
                        })

                        if (userLocal.adCelWatchingAreAvailable) {
                            this@OffersFragment.menuAdapter?.add(adMobVideo)
                        }
                    }
                }


            }

            // Only the AdMob video type is handled; rewards of any other type are ignored.
            override fun onAdRewarded(adType: String) {

                if (adType.compareTo(Constants.AD_INTEGRATION.GOOGLE.TYPE_ADMOB_VIDEO) == 0) {
                    // The local count drops before the server call. If the call fails, the server
                    // has not counted the watch, so the count goes back up.
                    userLocal.decrementVideoCount()


                    // The no-data and error callbacks both give back the watch that was taken off
                    // before the call.
                    val apiProvider = ApiProvider.instance(this@OffersFragment.activity)
                    apiProvider.watchVideo(object : ApiProvider.WatchVideoCallback {
                        override fun onDataNotAvailable() {
                            userLocal.availableVideoCount++
                        }

                        override fun onErrorResponse(value: String) {
                            userLocal.availableVideoCount++
                        }

                        override fun onRequestComplete(response: WatchVideoResponse) {
                            Log.d("AdMobVideo", "video watched")
                            Log.d("AdMobVideo", "SNACKBAR_VIDEO_WATCHED")

                            // Handler() binds to the calling thread's looper. After 7000 ms the
                            // snackbar shows the server's watchReward in localized text, but only
                            // if the activity still exists and has a focused view; otherwise the
                            // message is dropped.
                            val h = Handler()
                            h.postDelayed(object : Runnable {
                               override fun run () {
                                   Log.d("AdMobVideo", "SNACKBAR_VIDEO_WATCHED DELAYED")
                                   val currentView = this@OffersFragment.activity?.currentFocus
                                   if (currentView != null) {
                                       Snackbar.make(currentView, App.t(Constants.LOCALE_KEY.SNACKBAR_VIDEO_WATCHED, response.watchReward.toString()), Snackbar.LENGTH_LONG)
                                               .setAction("Action", null).show()
                                   }
                               }
                           } ,
                            7000
                            )

                        }
                    })
                }
            }

            override fun onAdClosed(adType: String) {
                // Restart the hosting activity with its own intent
                if (this@OffersFragment.isAdded) {
                    // Skipped when the activity has no intent.
                    val intent = this@OffersFragment.activity.intent
                    if (intent != null) {
                        startActivity(intent)
                    }
                }
            }

        })

        // Called only after setEvents, so the callbacks are already registered when the adapter
        // starts.
        this.adAdapter?.init()


        // The banner loads a default request on its own, apart from the menu entries.
        val mAdView = rootView.findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)



        return rootView
    }


    /**
     * Passes the result straight to the base class with no handling of its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("offers", "onAttach")
    }


    /**
     * Base handling runs first, then the event id is logged.
     */
    override fun callEvent(eventId: Int) {
        super.callEvent(eventId)
        Log.d("callEvent", "event $eventId")

    }

    override fun onResume() {
        // The AdAdapter gets resume before the base class; pause and destroy below are also passed
        // on before calling super.
        this.adAdapter?.onResume()
        super.onResume()
    }

    override fun onPause() {
        this.adAdapter?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        this.adAdapter?.onDestroy()
        super.onDestroy()
    }

    /**
     * layout is the row layout inflated for new rows. The add, notifyDataSetChanged and getItem
     * overrides only delegate to ArrayAdapter.
     */
    inner class MenuListAdapter(
            context: Context, @param:LayoutRes private val layout: Int, objects: List<OffersFragment.AdMenuItem>) :
            ArrayAdapter<OffersFragment.AdMenuItem>(context, layout, objects) {
        override fun add(`object`: AdMenuItem?) {
            super.add(`object`)
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
        }

        override fun getItem(position: Int): AdMenuItem? {
            return super.getItem(position)
        }

        /**
         * A null convertView means a new row: it is inflated, a ViewHolder is filled and stored in
         * the tag. Otherwise the tag's holder is reused and rebound. Example: with three entries,
         * a row first built for position 0 and reused for position 2 gets item 2's title, click
         * listener and image.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
            var convertView = _convertView

            val mainViewholder: ViewHolder
            if (convertView == null) {
                val inflater = LayoutInflater.from(context)
                convertView = inflater.inflate(layout, parent, false)

                val adMenuItem = getItem(position)

                mainViewholder = ViewHolder()
                mainViewholder.button = convertView!!.findViewById(R.id.menu_item_btn)
                mainViewholder.button!!.setText(adMenuItem!!.title)
                // The listener captures this position's item. The recycled-row branch below
                // replaces it, so a tap always runs the row's current item.
                mainViewholder.button!!.setOnClickListener {
                    Log.d(LOG_TAG, "OnClick yo")
                    adMenuItem.onClick()
                }


                mainViewholder.imageView = convertView.findViewById(R.id.menu_item_img)
                // The image is set only when the item has a resource; otherwise the ImageView is
                // left untouched.
                if (adMenuItem!!.imageResource != null) {
                    mainViewholder.imageView!!.setImageResource(adMenuItem!!.imageResource!!)
                }

                convertView.tag = mainViewholder

            } else {
                Log.d(LOG_TAG, "position: $position")
                // The tag was set when this row was first inflated, so the cast finds the holder
                // built in the branch above.
                mainViewholder = convertView.tag as ViewHolder
                val adMenuItem = getItem(position)

                mainViewholder.button = convertView.findViewById(R.id.menu_item_btn)
                mainViewholder.imageView = convertView.findViewById(R.id.menu_item_img)

                mainViewholder.button!!.setText(adMenuItem!!.title)
                mainViewholder.button!!.setOnClickListener { adMenuItem.onClick() }

                // As in the new-row branch, the image changes only when the item has a resource.
                if (adMenuItem.imageResource != null) {
                    mainViewholder.imageView!!.setImageResource(adMenuItem.imageResource!!)
                }

            }


            // The same view is returned whether it was newly inflated or recycled.
            return convertView
        }

    }
}
