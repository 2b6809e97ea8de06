/*
 * Drives the main activity under Robolectric against a test server and checks what the user sees:
 * the header counters, the drawer menu and fragment switching, the periodic state refresh with its
 * reward snackbar and network-failure dialog, the refresh cooldown, the store-version dialog and
 * the install-referrer broadcast. setUp runs first in every test and points the app at the server.
 * Each test then gets its activity from Host.main. Time moves only when the main looper is idled,
 * so after each asynchronous step the test waits through idle, idleFor or Host.idleUntil before it
 * reads the screen.
 */
package org.talvalio.hunters

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.fyber.reporters.a.a
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.talvalio.hunters.api.request.response.state.Event
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.FaqFragment
import org.talvalio.hunters.fragment.OffersFragment
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage
import java.time.Duration

/**
 * The main screen, the state refresh and the install referrer. UpdateState's package is
 * instrumented so that its System.currentTimeMillis follows Robolectric's clock (idleFor).
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["org.talvalio.hunters.data"])
class MainScreenTest {
    /**
     * Read on each use rather than stored, because Robolectric gives every test its own
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The cast fails if nothing is stored under USER_ID, so the tests read it only after Host.main
     * has run.
     */
    private val userId get() = Storage.load(app, Config.USER_ID) as String

    @Before
    fun setUp() {
        // The instrumented data package takes System.currentTimeMillis from Robolectric's clock,
        // so this sets that clock to the real current time and the app's timestamps look like a
        // device's.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // a real date, as on a device
        Host.pointAtServer()
    }

    /**
     * Searches from the decor view so that views outside the content frame, such as a snackbar,
     * are found; gives null rather than throwing when the view is absent.
     */
    private fun text(main: MainActivity, id: Int) = (main.window.decorView.findViewById(id) as TextView?)?.text?.toString()

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves Robolectric's clock forward by the duration and runs the tasks that fall due; this is
     * how the delayed refreshes and snackbar timeouts below are reached.
     */
    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun mainScreen() {
        val main = Host.main()
        // A new user starts with 50 money, 100 food and level 1, and the offers fragment is the
        // first content.
        assertEquals(listOf("50", "100", "1"), listOf(R.id.userMoney, R.id.userFood, R.id.userLevel).map { text(main, it) })
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_main) is OffersFragment)
        val menu = (main.findViewById(R.id.nav_view) as NavigationView).menu
        // Titles are checked in menu order, which ties each menu id to its label.
        assertEquals(listOf("Offers", "Hunters", "Battle", "Payouts", "History", "FAQ", "Invite friends", "Settings"),
                listOf(R.id.nav_offers, R.id.nav_hunters, R.id.nav_fight, R.id.nav_gifts, R.id.nav_history, R.id.nav_faq,
                        R.id.nav_referrals, R.id.nav_settings).map { menu.findItem(it).title.toString() })
        Host.open(main, R.id.nav_faq)
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_main) is FaqFragment)

        val level = main.findViewById(R.id.userLevel)
        // Robolectric reports no focused view unless told, and the snackbar for the level tap is
        // expected on the focused view, so focus is set before the click.
        shadowOf(main).setCurrentFocus(level)
        level.performClick()
        idle()
        assertEquals("Experience: 0 of 100 for the next level", text(main, android.support.design.R.id.snackbar_text))

        val drawer = main.findViewById(R.id.drawer_layout) as DrawerLayout
        // Opened without animation so the drawer is fully open at once; back must then close it
        // instead of finishing the activity, which the two asserts at the end check.
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        // One second of clock covers the closing slide before it is stepped below.
        idleFor(Duration.ofSeconds(1))
        drawer.computeScroll() // the closing slide moves on as the drawer is drawn
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
    }

    @Test
    fun stateRefreshShowsMoneyAndEventsAndNetworkFailure() {
        val main = Host.main()
        // The reward exists only on the server until the next state refresh; five minutes of clock
        // make a refresh due, and the navigation that follows is what the test relies on to fetch
        // it.
        Host.server.grantReward(userId, 25)
        idleFor(Duration.ofMinutes(5))
        Host.open(main, R.id.nav_faq)
        // The start's 50 plus the 25 reward gives 75.
        Host.idleUntil { text(main, R.id.userMoney) == "75" }
        assertEquals("Received reward: 25", text(main, android.support.design.R.id.snackbar_text))

        // With the server unreachable, the next due refresh fails; the test expects a dialog whose
        // positive button restarts from the splash activity.
        Host.pointAtClosedPort()
        idleFor(Duration.ofMinutes(5))
        Host.open(main, R.id.nav_offers)
        Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshCooldownForceReduceAndClearUpToHighestId() {
        Host.main()
        val user = User.getInstance()!!
        val amounts = ArrayList<Int>()
        // Records the amount of every reported event in arrival order, so the test can see that
        // each reward is delivered exactly once.
        user.setEventsListener(object : User.EventsListener {
            override fun onNewEvents(events: List<Event>) {
                events.mapTo(amounts) { it.data!!.amount }
            }
        })
        Host.server.grantReward(userId, 1)
        Host.server.grantReward(userId, 2)
        App.updateState.update() // within five minutes of the start's STATE: nothing is asked
        Host.settle()
        // Neither reward has arrived yet, so money is still the start's 50.
        assertEquals(50, user.money)
        // The true argument forces the request past the cooldown: 50 + 1 + 2 = 53 once both events
        // are applied.
        App.updateState.update(true)
        Host.idleUntil { user.money == 53 }
        assertEquals(listOf(1, 2), amounts)
        Host.settle() // CLEAR_EVENTS up to the highest id
        Host.server.grantReward(userId, 4)
        // reduceStateTimer shortens the remaining wait, so a plain update is allowed after the
        // clock step below.
        App.updateState.reduceStateTimer()
        idleFor(Duration.ofSeconds(41)) // 40 s were left
        App.updateState.update()
        Host.idleUntil { user.money == 57 }
        // Only the new reward arrives, so the cleared events are not sent again: 53 + 4 = 57.
        assertEquals(listOf(1, 2, 4), amounts)
    }

    @Test
    fun updateDialogUpgradesOrSkipsToOffers() {
        Host.server.setStoreVersion(13)
        // The server reports the higher store version only for this start; the finally restores 12
        // even if Host.main throws, so the next test sees the usual version.
        val main = try { Host.main() } finally { Host.server.setStoreVersion(12) }
        // While the update dialog is up, no content fragment has been placed yet.
        assertNull(main.fragmentManager.findFragmentById(R.id.content_main))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button is expected to open the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=org.talvalio.hunters", shadowOf(main).nextStartedActivity.dataString)
        // The negative button skips the upgrade and lets the offers fragment load;
        // executePendingTransactions commits it before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        main.fragmentManager.executePendingTransactions()
        assertTrue(main.fragmentManager.findFragmentById(R.id.content_main) is OffersFragment)
    }

    @Test
    fun installReferrerKeepsReferrerAndSubId() {
        // Broadcasts the store's install-referrer intent to the application, then runs the
        // receiver on the main looper.
        fun send(referrer: String) {
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
            idle()
        }
        send("utm_source=ads&utm_content=sub42")
        assertEquals("utm_source=ads&utm_content=sub42", a(app).referrer)
        // The sub id comes from the utm_content value of the referrer string.
        assertEquals("sub42", a(app).subId)
        // A referrer without utm_content replaces the stored referrer and clears subId; it does
        // not keep sub42 from the previous broadcast.
        send("utm_source=ads")
        assertEquals("utm_source=ads", a(app).referrer)
        assertNull(a(app).subId)
    }
}
