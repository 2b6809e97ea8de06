package org.talvalio.hunters

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
import org.robolectric.shadows.ShadowAlertDialog
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GameFinishResponse
import org.talvalio.hunters.api.request.response.GameStartResponse
import org.talvalio.hunters.api.request.response.user.UserInfo
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.GameFragment
import org.talvalio.hunters.fragment.PlayGameFragment
import org.talvalio.hunters.fragment.TopFragment
import org.talvalio.hunters.game2048.MainGame
import org.talvalio.hunters.game2048.MainView
import org.talvalio.hunters.game2048.events.GameEvent
import org.talvalio.hunters.game2048.events.Manager
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class BattleGameTest {
    @Before
    fun setUp() = Host.pointAtServer()

    /** Energy without countdown when full, the top list from GET_TOP, start opens the game. */
    @Test
    fun battleScreenTopAndStart() {
        val main = Host.main()
        var battle = openBattle(main)
        assertEquals("5", text(battle, R.id.energyAmount))
        assertEquals("", text(battle, R.id.bf_refillEnergy))

        battle.findViewById<View>(R.id.btnToTop).performClick()
        val name = "Pirate" + User.getInstance()!!.id
        Host.idleUntil { rows(main, R.id.topList).any { name in it } }
        // its view made anew (detached, then attached again) asks again and does not double the rows
        val top = rows(main, R.id.topList)
        Host.remakeView(main)
        assertEquals(top, rows(main, R.id.topList))

        battle = openBattle(main)
        battle.findViewById<View>(R.id.buttonStartGame).performClick()
        Host.idleUntil { current(main) is PlayGameFragment }
    }

    /** A swipe plays, Finish asks and can be cancelled, the end of moves ends with GAME_FINISH. */
    @Test
    fun gameFinishesWithReward() {
        val main = Host.main()
        openBattle(main).findViewById<View>(R.id.buttonStartGame).performClick()
        Host.idleUntil { current(main) is PlayGameFragment }
        val view = current(main).view as MainView
        Host.idleUntil { view.width > 0 }

        touch(view, view.width - 70f, 40f, view.width - 70f, 40f) // the Finish control
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains("score: 0"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // One merge left (2+2 in the top row); afterwards the board is stuck whatever tile comes.
        view.game.fields = intArrayOf(1, 1, 3, 4, 5, 6, 7, 8, 6, 5, 8, 7, 5, 6, 7, 8)
        val y = view.height / 2f
        touch(view, view.width / 2f + 80, y, view.width / 2f - 80, y)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // gameOilMapping scores the merged 4 as 1
        assertTrue(shadowOf(dialog).message.toString().contains("score: 1"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Host.idleUntil { current(main) is GameFragment && rows(main, R.id.gameHistoryList).size == 1 }
        // The server's reward: the sum of the final tiles' scores (392, plus 1 if the new tile is a 4).
        assertTrue(rows(main, R.id.gameHistoryList)[0].last() in setOf("392", "393"))
        val battle = current(main).view
        assertEquals("4", text(battle, R.id.energyAmount))
        assertTrue(text(battle, R.id.bf_refillEnergy).startsWith("+1 in "))
    }

    /**
     * A GAME_START that fails with the energy full lets the player try again. A refused one (no
     * energy left on the server) shows the error snackbar and stays; one refused after the player
     * left the screen shows nothing. A refused GAME_FINISH reaches its caller.
     */
    @Test
    fun refusedStartShowsSnackbar() {
        val main = Host.main()
        val battle = openBattle(main)
        val start = battle.findViewById<View>(R.id.buttonStartGame)
        Host.pointAtClosedPort()
        start.performClick()
        Host.idleUntil { start.isEnabled }
        Constants.URL.address = Host.server.url()

        var started = 0
        repeat(5) {
            ApiProvider.instance(main).gameStart(object : ApiProvider.GameStartResponseCallback {
                override fun onRequestComplete(response: GameStartResponse) { started++ }
                override fun onDataNotAvailable() {}
                override fun onErrorResponse(value: String) {}
            })
        }
        Host.idleUntil { started == 5 }

        assertTrue(start.isEnabled)
        shadowOf(main).setCurrentFocus(start) // the snackbar anchors on the focused view
        start.performClick()
        Host.idleUntil { "Could not start the battle. Please try again." in Host.texts(main.window.decorView) }
        assertTrue(current(main) is GameFragment)

        start.performClick()
        Host.open(main, R.id.nav_offers)
        Host.settle()

        var refused: String? = null
        ApiProvider.instance(main).gameFinish("g0", IntArray(16), object : ApiProvider.GameFinishResponseCallback {
            override fun onRequestComplete(response: GameFinishResponse) {}
            override fun onDataNotAvailable() {}
            override fun onErrorResponse(value: String) { refused = value }
        })
        Host.idleUntil { refused != null }
        assertEquals("no open game g0", refused)
    }

    /** Slides, merges once per tile per move, scores, adds one tile, and ends a stuck board. */
    @Test
    fun gameRules() {
        val game = MainGame(Random(7))
        game.setTileScores(IntArray(21).also { it[2] = 10; it[3] = 100 })
        game.fields = intArrayOf(1, 1, 1, 1, 2, 1, 1, 0, 0, 0, 0, 0, 1, 2, 1, 2)
        assertTrue(game.move(MainGame.LEFT))
        val f = game.fields
        assertEquals(listOf(2, 2, 2, 2, 1, 2), listOf(f[0], f[1], f[4], f[5], f[12], f[13]))
        assertEquals(listOf(1, 2), listOf(f[14], f[15]))
        assertEquals(1, listOf(2, 3, 6, 7, 8, 9, 10, 11).count { f[it] != 0 })
        assertEquals(30, game.score)

        game.fields = intArrayOf(1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        assertFalse(game.move(MainGame.LEFT))
        assertEquals(2, game.fields.count { it != 0 })

        var ended = 0
        game.eventManager.events[Manager.EVENT_END_GAME] = object : GameEvent {
            override fun run() { ended++ }
        }
        game.fields = intArrayOf(1, 1, 3, 4, 5, 6, 7, 8, 6, 5, 8, 7, 5, 6, 7, 8)
        assertTrue(game.move(MainGame.LEFT))
        assertEquals(listOf(2, 3, 4), game.fields.take(3))
        assertEquals(1, ended)
        assertTrue(game.isOver)
        assertFalse(game.move(MainGame.RIGHT))
    }

    /** Energy refills one per refillSpeed seconds up to the maximum; the rest carries over. */
    @Test
    fun energyRefill() {
        val energy = energy(2, 150)
        energy.recalculate()
        assertEquals(4, energy.amount)
        assertTrue(energy.secondsToOneRefill() in 29..30)

        val full = energy(4, 1000)
        assertEquals(0, full.secondsToOneRefill())
        assertEquals(5, full.amount)
        assertTrue(full.isFull)
    }

    private fun energy(amount: Int, secondsAgo: Int): User.Energy {
        val e = User.Energy.createFromResponse(UserInfo().Energy().also {
            it.amount = amount; it.maxAmount = 5; it.refillSpeed = 60
        })
        User.Energy::class.java.getDeclaredField("updateTimestamp").apply { isAccessible = true }
                .setInt(e, (System.currentTimeMillis() / 1000).toInt() - secondsAgo)
        return e
    }

    private fun openBattle(main: MainActivity): View = Host.open(main, R.id.nav_fight).view

    private fun current(main: MainActivity) = main.fragmentManager.findFragmentById(R.id.content_main)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun rows(main: MainActivity, id: Int): List<List<String>> {
        main.fragmentManager.executePendingTransactions()
        val list = current(main).view?.findViewById<ListView>(id) ?: return emptyList()
        return (0 until list.count).map { Host.texts(list.adapter.getView(it, null, list)) }
    }

    private fun touch(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0))
    }
}
