/*
 * Exercises hiring pirates and the gold-processing queue on the hunters screen, along with the
 * user-model rules behind them. hire and goldProcessing drive the real list, tabs and buttons and
 * wait on the main looper for the server's answers. rules calls the user, the pirates manager and
 * the processing queue directly with chosen numbers. Food, money and treasures are all read from
 * the User instance returned by getInstance, which both the screens and the direct calls change.
 */
package org.talvalio.hunters

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.HirePirateResponse
import org.talvalio.hunters.api.request.response.user.ResponsePirate
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.OffersFragment
import org.talvalio.hunters.fragment.pirates.GoldProcessingFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PiratesTest {
    @Before
    fun setUp() = Host.pointAtServer()

    private fun pirates(main: MainActivity) {
        Host.open(main, R.id.nav_hunters)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the text appears anywhere under the window, so snackbar text counts as well.
     */
    private fun shows(main: MainActivity, text: String) = Host.idleUntil { text in Host.texts(main.window.decorView) }

    private fun text(main: MainActivity, id: Int) = (main.findViewById(id) as TextView).text.toString()

    @Test
    fun hire() {
        val main = Host.main()
        pirates(main)
        val list = (main.findViewById(R.id.piratesHireList) as ListView)
        // Four pirate types, with at least two rows laid out, because the test taps row 1 by child
        // index.
        Host.idleUntil { list.adapter.count == 4 && list.childCount > 1 }
        // Row 0's texts in order: name, strength 2, health 5, production 10, capacity 50, 0 owned,
        // and a hire price of 100.
        assertEquals(listOf(App.t("PIRATE_NAME_1"), App.t(LOCALE_KEY.HIRE_PIRATE_STRENGTH, "2"), App.t(LOCALE_KEY.HIRE_PIRATE_HEALTH, "5"),
                App.t(LOCALE_KEY.HIRE_PIRATE_PRODUCTION, "10"), App.t(LOCALE_KEY.HIRE_PIRATE_CAPACITY, "50"),
                App.t(LOCALE_KEY.HIRE_PIRATE_AMOUNT, "0"), App.t(LOCALE_KEY.HIRE_PIRATE_BTN_HIRE, "100")), Host.texts(list.getChildAt(0)))
        // Row 3 is built through getView because it may not be laid out; its logo must come from
        // pirate_4.
        val logo = list.adapter.getView(3, null, list).findViewById(R.id.pirateLogo) as android.widget.ImageView
        assertEquals(R.drawable.pirate_4, shadowOf(logo.drawable).createdFromResId)

        // 500 food for the second pirate: 100 is short, so only the snackbar
        (list.getChildAt(1).findViewById(R.id.btnPirateHire) as Button).performClick()
        shows(main, App.t(LOCALE_KEY.SNACKBAR_NOT_ENOUGH_FOOD))
        // No request is made: food is unchanged and the loading panel stays hidden.
        assertEquals("100", text(main, R.id.userFood))
        assertEquals(View.GONE, (main.findViewById(R.id.loadingPanel) as View).visibility)

        (list.getChildAt(0).findViewById(R.id.btnPirateHire) as Button).performClick()
        // The 100 cost is taken at the tap, before the server answers, which leaves 0.
        assertEquals("0", text(main, R.id.userFood))
        shows(main, App.t(LOCALE_KEY.SNACKBAR_HIRING_SUCCESS))
        // The owned count in the row updates once the answer arrives.
        Host.idleUntil { App.t(LOCALE_KEY.HIRE_PIRATE_AMOUNT, "1") in Host.texts(list.getChildAt(0)) }
        assertEquals(1, User.getInstance()!!.piratesManager.pirateList[0].amount)

        // A second tap while the hire runs takes no second cost; the server, out of food, refuses,
        // and the cost comes back.
        val user = User.getInstance()!!
        // 200 food covers the first tap's 100; the second tap finds that hire still running and
        // takes nothing, so 100 is left.
        user.food = 200
        (list.getChildAt(0).findViewById(R.id.btnPirateHire) as Button).performClick()
        (list.getChildAt(0).findViewById(R.id.btnPirateHire) as Button).performClick()
        assertEquals(100, user.food)
        shows(main, App.t(LOCALE_KEY.SNACKBAR_HIRING_ALREADY_IS_ACTIVE))
        // The server still has 0 food after the first hire and refuses, so the 100 comes back and
        // the owned count stays 1.
        Host.idleUntil { user.food == 200 }
        assertEquals(View.GONE, (main.findViewById(R.id.loadingPanel) as View).visibility)
        assertEquals(1, user.piratesManager.pirateList[0].amount)
    }

    @Test
    fun goldProcessing() {
        val main = Host.main()
        var hired = false
        // The pirate is hired straight through the API before the screen opens, so the queue tab
        // starts at a speed of 10.
        ApiProvider.instance(main).hirePirate(1, object : ApiProvider.PirateHireCallback {
            override fun onRequestComplete(response: HirePirateResponse) { hired = true }
            override fun onDataNotAvailable() {}
            override fun onErrorResponse(value: String) {}
        })
        Host.idleUntil { hired }
        pirates(main)
        (main.findViewById(R.id.tab_layout) as TabLayout).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, (main.findViewById(R.id.pager) as ViewPager).currentItem)
        val button = (main.findViewById(R.id.btnProcessing) as Button)
        assertEquals(App.t(LOCALE_KEY.GOLD_QUEUE_CURRENT_SPEED, "10"), text(main, R.id.currentProcessingSpeed))
        // The button shows the money available to process, here the start's 50.
        assertEquals("50", button.text.toString())
        assertTrue(button.isEnabled)

        button.performClick()
        // After processing, the button shows 0 and is disabled, money is 0, and 50 is in
        // production.
        Host.idleUntil { button.text.toString() == "0" }
        assertFalse(button.isEnabled)
        assertEquals("0", text(main, R.id.userMoney))
        assertEquals(App.t(LOCALE_KEY.GOLD_QUEUE_CURRENT_PRODUCTION, "50"), text(main, R.id.currentProcessingGold))

        // hidden when a payment falls due, the timer stops; the tab shown again starts it anew
        val page = main.supportFragmentManager.fragments.filterIsInstance<GoldProcessingFragment>().single().view!!
        page.visibility = View.GONE
        // 360 seconds pass while the page is hidden, long enough for a payment to fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(360))
        page.visibility = View.VISIBLE
        (main.findViewById(R.id.tab_layout) as TabLayout).getTabAt(1)!!.select()

        // an hour gone: the timer pays 10 an hour, capped at the 5 in the queue
        User.getInstance()!!.goldProcessing!!.lastUpdateTimestamp -= 3600
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(360))
        // 50 money bought 5 treasures at 10 money each, so the hour's 10 is capped at 5 and
        // nothing is left in production.
        assertEquals("5", text(main, R.id.currentTreasuresAmount))
        assertEquals(App.t(LOCALE_KEY.GOLD_QUEUE_CURRENT_PRODUCTION, "0"), text(main, R.id.currentProcessingGold))

        (main.findViewById(R.id.btnToOffers) as Button).performClick()
        main.fragmentManager.executePendingTransactions()
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_main) is OffersFragment)
    }

    @Test
    fun rules() {
        Host.main()
        val user = User.getInstance()!!
        user.money = 137
        // Money goes to processing in whole tens, so 137 gives 130.
        assertEquals(130, user.getMoneyToProcessing())
        val manager = user.piratesManager
        // Two pirates of type 1 at 10 each plus one of type 2 make 80, so type 2 produces 60; type
        // 99 adds nothing.
        manager.updatePirates(listOf(1 to 2, 2 to 1, 99 to 5).map { (id, n) -> ResponsePirate().apply { this.id = id; amount = n } })
        assertEquals(80, manager.fullProcessingSpeed)
        // Type 99 can't be hired, and taking its cost leaves food at the start's 100.
        assertFalse(manager.canHirePirate(99))
        manager.takeHireCost(99)
        assertEquals(100, user.food)

        val queue = user.goldProcessing!!
        // The queue's timestamps are in whole seconds.
        val now = (System.currentTimeMillis() / 1000).toInt()
        queue.expectedTreasures = 100
        queue.timestampEnd = now + 10000
        queue.lastUpdateTimestamp = now - 30
        queue.update() // 80 an hour: no whole treasure in 30 s, and the 30 s are kept
        assertEquals(0, user.treasures)
        assertEquals(now - 30, queue.lastUpdateTimestamp)
        // At 80 an hour, one treasure takes 3600 / 80 = 45 seconds.
        assertEquals(45, queue.secondsToNextProcessing)
        queue.lastUpdateTimestamp = now - 90
        // 90 seconds at 45 each gives exactly 2 treasures, taken out of the expected 100.
        queue.update()
        assertEquals(2, user.treasures)
        assertEquals(98, queue.expectedTreasures)
        queue.timestampEnd = now - 60 // back after the end: what the queue still holds is paid
        queue.lastUpdateTimestamp = now - 5 * 3600
        // Five hours at 80 would be 400, but only the 98 still in the queue are paid, which makes
        // 100 in all and leaves the queue empty.
        queue.update()
        assertEquals(100, user.treasures)
        assertEquals(0, queue.expectedTreasures)
    }
}
