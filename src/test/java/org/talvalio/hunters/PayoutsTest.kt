/*
 * Covers the payouts screen: the not-enough screen below the minimum, the withdrawal form with its
 * cost per method and its validation, failure messages, and the history tab. richPlayer gives a
 * user enough treasures the way the server pays them: it hires a pirate, runs gold processing and
 * moves the server clock forward, then restarts the main screen so that state loads. advanced
 * keeps that clock shift, and tearDown moves the server clock back by it so later tests start from
 * the usual time. call and Answer turn the app's callback-based ApiProvider requests into a wait
 * on the main looper.
 */
package org.talvalio.hunters

import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GoldProcessingResponse
import org.talvalio.hunters.api.request.response.HirePirateResponse
import org.talvalio.hunters.api.request.response.StartWithdrawalResponse
import org.talvalio.hunters.api.request.response.WithdrawalTransactionsResponse
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.GameFragment
import org.talvalio.hunters.fragment.NotEnoughPayoutFragment
import org.talvalio.hunters.fragment.OffersFragment
import org.talvalio.hunters.fragment.PayoutsFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PayoutsTest {
    /**
     * The amount the server clock was moved forward; it stays 0 unless richPlayer ran, and then
     * tearDown moves nothing.
     */
    private var advanced = 0L

    @Before
    fun setUp() = Host.pointAtServer()

    @After
    fun tearDown() = Host.server.advanceClock(-advanced)

    private fun gifts(main: MainActivity) {
        Host.open(main, R.id.nav_gifts)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(main: MainActivity) = main.fragmentManager.findFragmentById(R.id.content_main)

    private fun text(main: MainActivity, id: Int) = (main.findViewById(id) as TextView).text.toString()

    /** Sends a request through the app's ApiProvider and waits for its answer (a refusal times out). */
    private fun call(request: (Answer) -> Unit): Any {
        val answer = Answer()
        request(answer)
        Host.idleUntil { answer.response != null }
        return answer.response!!
    }

    /**
     * One object implements all four callback types so that call can serve any of these requests;
     * Kotlin picks the onRequestComplete overload from the response type.
     */
    private class Answer : ApiProvider.PirateHireCallback, ApiProvider.GoldProcessingCallback,
            ApiProvider.StartWithdrawalCallback, ApiProvider.WithdrawalTransactionsCallback {
        /**
         * Set only by a success callback; the error and no-data callbacks leave it null.
         */
        var response: Any? = null
        override fun onRequestComplete(response: HirePirateResponse) { this.response = response }
        override fun onRequestComplete(response: GoldProcessingResponse) { this.response = response }
        override fun onRequestComplete(response: StartWithdrawalResponse) { this.response = response }
        override fun onRequestComplete(response: WithdrawalTransactionsResponse) { this.response = response }
        override fun onErrorResponse(value: String) {}
        override fun onDataNotAvailable() {}
    }

    /** 1000 treasures as the server pays them: 10000 money through a pirate's queue, then a new start. */
    private fun richPlayer(): MainActivity {
        val main = Host.main()
        Host.server.grantReward(User.getInstance()!!.id, 10000)
        val api = ApiProvider.instance(main)
        // One pirate of type 1 is hired, and then all 10000 money goes into gold processing at 10
        // money per treasure.
        call { api.hirePirate(1, it) }
        call { api.goldProcessing(10000, it) }
        // One pirate produces 10 treasures an hour, so the 1000 treasures need 100 hours of server
        // clock.
        advanced = 100 * 3600L
        Host.server.advanceClock(advanced)
        // Points the app at the server again and starts a new main screen, which loads the paid
        // treasures with the start state.
        Host.pointAtServer()
        return Host.main()
    }

    /**
     * Sends each code as a key-down and then a key-up event to the view, as a hardware keyboard
     * would.
     */
    private fun type(view: View, vararg codes: Int) = codes.forEach {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    @Test
    fun notEnough() {
        val main = Host.main()
        gifts(main)
        assertTrue(shown(main) is NotEnoughPayoutFragment)
        // Below the minimum, the not-enough screen shows both the current treasures and the 1000
        // minimum.
        assertEquals("0", text(main, R.id.valuePayoutCurrentTreasures))
        assertEquals("1000", text(main, R.id.valuePayoutTreasuresMinimum))
        (main.findViewById(R.id.btnPayoutToBattle) as Button).performClick()
        main.fragmentManager.executePendingTransactions()
        assertTrue(shown(main) is GameFragment)

        // 999 is still one short of the 1000 minimum, so the same screen is shown again.
        User.getInstance()!!.treasures = 999
        gifts(main)
        assertEquals("999", text(main, R.id.valuePayoutCurrentTreasures))
        (main.findViewById(R.id.btnPayoutToOffers) as Button).performClick()
        main.fragmentManager.executePendingTransactions()
        assertTrue(shown(main) is OffersFragment)
    }

    @Test
    fun withdrawal() {
        val main = richPlayer()
        gifts(main)
        assertTrue(shown(main) is PayoutsFragment)
        val button = main.findViewById(R.id.btnStartWIthdrawal) as Button
        val error = main.findViewById(R.id.errorMesage) as TextView
        // Payeer, 1.00 at 1050: 1000 treasures are short whatever the account
        assertEquals(App.t(LOCALE_KEY.TAB_W_PAYOUTS_EXCHANGE_RATE, "1050.0"), text(main, R.id.labelExchangeRate))
        assertEquals(App.t(LOCALE_KEY.TAB_W_PAYOUTS_COST_IN_GOLD, "1050.0"), text(main, R.id.labelCostInGold))
        val account = main.findViewById(R.id.withdrawalAccount) as EditText
        shadowOf(main).setCurrentFocus(account) // tapped into; Robolectric's activity reports focus only when told
        type(account, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D)
        assertEquals("abcd", account.text.toString())
        // Even with an account typed, a cost of 1050 against 1000 treasures shows the not-enough
        // error and keeps the button disabled.
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(App.t(LOCALE_KEY.TAB_W_PAYOUTS_ERR_NOT_ENOUGH_GOLD), error.text.toString())
        assertFalse(button.isEnabled)

        // Pirate Bay Food, 7500 at 0.06
        (main.findViewById(R.id.withdrawalTypeSpinner) as Spinner).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        // The cost is 7500 × 0.06 = 450, within 1000, so the error hides and the button enables
        // because the account is not empty.
        assertEquals(App.t(LOCALE_KEY.TAB_W_PAYOUTS_COST_IN_GOLD, "450.0"), text(main, R.id.labelCostInGold))
        assertEquals(View.GONE, error.visibility)
        assertTrue(button.isEnabled)
        // The button follows the account text: deleting to empty disables it, and typing a letter
        // enables it again.
        type(account, KeyEvent.KEYCODE_DEL)
        assertFalse(button.isEnabled)
        type(account, KeyEvent.KEYCODE_E)
        assertTrue(button.isEnabled)
        account.setText("xyz") // an on-screen keyboard sends no key events
        // Text set directly, with no key events, still disables and enables the button, so the
        // rule reacts to text changes and not only to keys.
        assertFalse(button.isEnabled)
        account.append("w")
        assertTrue(button.isEnabled)

        // no answer, with nothing focused: the message anchors on the tab
        val wrong = App.t(LOCALE_KEY.SNACKBAR_PAYOUTS_Q_SOMETHING_WRONG)
        shadowOf(main).setCurrentFocus(null)
        // The server is unreachable only for this confirm.
        Host.pointAtClosedPort()
        confirm(button)
        Host.idleUntil { wrong in Host.texts(main.window.decorView) }
        // Points requests back at the test server by setting the address directly.
        Constants.URL.address = Host.server.url()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the message goes

        // With the account focused, the success message is expected to appear.
        shadowOf(main).setCurrentFocus(account)
        confirm(button)
        Host.idleUntil { App.t(LOCALE_KEY.SNACKBAR_PAYOUTS_WITHDRAWAL_ADDED) in Host.texts(main.window.decorView) }
        val sent = call { ApiProvider.instance(main).withdrawalTransactions(it) } as WithdrawalTransactionsResponse
        // The server's list holds just this withdrawal: 450 by the food method, checked by amount
        // and type.
        val item = sent.withdrawalItemList!!.single()
        assertEquals(listOf(450, "pirateBayFood"), listOf(item.amount, item.type))

        // refused (the server has 550 treasures left, then 50), with nothing focused
        call { ApiProvider.instance(main).startWithdrawal(500, "paypal", "me@example.org", it) }
        // Waits out the previous message so the check below can't be met by an old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(wrong in Host.texts(main.window.decorView))
        shadowOf(main).setCurrentFocus(null)
        // 50 treasures are short of the 450 cost, so the server refuses and the something-wrong
        // message comes back.
        confirm(button)
        Host.idleUntil { wrong in Host.texts(main.window.decorView) }
    }

    /**
     * Taps the withdrawal button and accepts the confirmation dialog it opens; the tests expect
     * the request to follow that positive answer.
     */
    private fun confirm(button: Button) {
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun history() {
        val main = richPlayer()
        // 450 and then 500 leave 50 of the 1000 treasures.
        for (amount in listOf(450, 500))
            call { ApiProvider.instance(main).startWithdrawal(amount, "paypal", "me@example.org", it) }
        gifts(main)
        (main.findViewById(R.id.tab_layout) as TabLayout).getTabAt(1)!!.select()
        val list = main.findViewById(R.id.withdrawalsList) as ListView
        Host.idleUntil { list.childCount == 2 }
        assertEquals(1, (main.findViewById(R.id.pager) as android.support.v4.view.ViewPager).currentItem)
        // Newest first: 500 in row 0 and 450 in row 1, both pending; startsWith lets a row carry
        // more text after the formatted item.
        for ((row, amount) in listOf(0 to "500", 1 to "450"))
            assertTrue(Host.texts(list.getChildAt(row)).single().startsWith(App.t(LOCALE_KEY.TAB_W_HISTORY_ITEM, amount, "pending", "")))

        // shown again, the screen's two pages replace the former two
        gifts(main)
        // Only the screen's two current pages remain in the support fragment manager; null slots
        // are dropped before counting.
        assertEquals(2, main.supportFragmentManager.fragments.filterNotNull().size)
    }
}
