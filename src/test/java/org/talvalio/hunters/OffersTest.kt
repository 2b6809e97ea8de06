/*
 * Checks the offers list on the main screen: which rows appear and in what order, what each row
 * opens, and how the rewarded-video row handles videos that are watched, refused or not yet
 * loaded. rows rebuilds each row through the list adapter and keys the buttons by their text, so a
 * test finds a row by its title even before the ListView has laid out its children. opened takes
 * the next activity start recorded for the main activity. Each call uses up one start and gives
 * null once none is left.
 */
package org.talvalio.hunters

import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.WatchVideoResponse
import org.talvalio.hunters.data.User
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    /**
     * These are the row titles as the buttons show them; rows keys by these exact strings.
     */
    private val wall = "Fyber offers"
    private val adGate = "AdGate offers"
    private val fyberVideo = "Watch a video (Fyber)"
    private val adMob = "Watch a video (AdMob)"

    @Before
    fun setUp() = Host.pointAtServer()

    /** The rows of the offers list, by title, bound as the list binds them. */
    private fun rows(main: MainActivity): Map<String, Button> {
        val list = main.findViewById(R.id.menuList) as ListView
        // getView is called with no recycled view, so each call returns new row views; a test
        // therefore looks a row up again after every change instead of keeping one.
        return (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<Button>(R.id.menu_item_btn)
        }.associateBy { it.text.toString() }
    }

    private fun opened(main: MainActivity) = shadowOf(main).nextStartedActivity

    @Test
    fun offersOpenAndAdMobVideoPays() {
        val main = Host.main()
        // The list fills asynchronously; four rows means both offer walls and both video rows are
        // present.
        Host.idleUntil { rows(main).size == 4 }
        // The two offer walls come first; the order of the video rows is not fixed by these
        // checks.
        assertEquals(listOf(wall, adGate), rows(main).keys.take(2))
        assertEquals(setOf(wall, adGate, fyberVideo, adMob), rows(main).keys)
        val user = User.getInstance()!!
        rows(main)[adGate]!!.performClick()
        assertEquals("/adgate/YOUR_ADGATE_WALL_CODE", opened(main).data!!.path)
        rows(main)[wall]!!.performClick()
        // The wall's link carries the user's id in the uid parameter.
        assertEquals(user.id, opened(main).data!!.getQueryParameter("uid"))
        rows(main)[fyberVideo]!!.performClick()
        assertEquals("/video", opened(main).data!!.path)

        rows(main)[adMob]!!.performClick()
        assertEquals(main.intent, opened(main))
        // A watched video pays 5, so 50 + 5 = 55, and 4 of the 5 videos are left.
        Host.idleUntil { user.money == 55 }
        assertEquals("55", (main.findViewById(R.id.userMoney) as TextView).text.toString())
        assertEquals(4, user.availableVideoCount)
        // the message goes to the focused view (Robolectric keeps it on the activity's shadow)
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.menuList))
        // The reward message is delayed: it is absent after 6 seconds of clock and present after
        // 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(main.window.decorView.findViewById(android.support.design.R.id.snackbar_text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val bar = main.window.decorView.findViewById<TextView?>(android.support.design.R.id.snackbar_text)!!
        assertEquals("Video watched! You got 5 gold", bar.text.toString())
    }

    /** A watched video that the server refuses (none left there today) gives the count back. */
    @Test
    fun refusedVideoKeepsTheCount() {
        val main = Host.main()
        val user = User.getInstance()!!
        // Five watches made straight through the API use up the server's videos without changing
        // the client's count; each pays 5, which brings money to 75.
        var left = 5
        repeat(5) {
            ApiProvider.instance(main).watchVideo(object : ApiProvider.WatchVideoCallback {
                override fun onRequestComplete(response: WatchVideoResponse) { left-- }
                override fun onDataNotAvailable() {}
                override fun onErrorResponse(value: String) {}
            })
        }
        Host.idleUntil { left == 0 }
        // Giving the client one video back makes the row appear so the click can go ahead.
        user.availableVideoCount = 1
        Host.open(main, R.id.nav_offers)
        Host.idleUntil { adMob in rows(main) }
        rows(main)[adMob]!!.performClick()
        // The count drops at the click, before the server answers; the refusal then restores it to
        // 1, and money stays at 75 with no sixth payment.
        assertEquals(0, user.availableVideoCount)
        Host.idleUntil { user.availableVideoCount == 1 }
        assertEquals(75, user.money)
    }

    @Test
    fun adMobVideoWhileVideosLeftAndFyberWallOnceItsIntentArrived() {
        val main = Host.main()
        val user = User.getInstance()!!
        // Each pass watches one video and then taps again at once; no next video is loaded yet, so
        // the row is dropped, and the next pass waits until a new video has loaded and the row is
        // back.
        for (left in 4 downTo 0) {
            Host.idleUntil { adMob in rows(main) }
            rows(main)[adMob]!!.performClick() // watched
            // With left videos remaining, money is 50 + 5 × (5 − left); for example left 2 gives
            // 65.
            Host.idleUntil { user.availableVideoCount == left && user.money == 50 + 5 * (5 - left) }
            rows(main)[adMob]!!.performClick() // not loaded: dropped, then loaded again
            assertEquals(listOf(wall, adGate, fyberVideo), rows(main).keys.toList())
        }
        // After the fifth video no reload brings the row back, because none are left.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(wall, adGate, fyberVideo), rows(main).keys.toList())

        // Empties the recorded starts so the null check below sees only what the wall tap does.
        while (opened(main) != null) Unit
        Host.open(main, R.id.nav_offers)
        // The first tap starts nothing; only after the looper has run its pending work does a
        // second tap open the offer wall page.
        rows(main)[wall]!!.performClick()
        assertNull(opened(main))
        shadowOf(Looper.getMainLooper()).idle()
        rows(main)[wall]!!.performClick()
        assertEquals("/offerwall", opened(main).data!!.path)
        assertEquals(listOf(wall, adGate, fyberVideo), rows(main).keys.toList())
    }
}
