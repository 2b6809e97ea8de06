package org.talvalio.hunters

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.talvalio.hunters.api.request.response.history.HistoryItem
import org.talvalio.hunters.data.User
import java.text.SimpleDateFormat
import java.util.Date

/** History, FAQ, share and settings, each opened through the drawer. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @Before
    fun setUp() = Host.pointAtServer()

    /** The texts of each row of a list, bound as the list binds them. */
    private fun rows(main: MainActivity, list: Int): List<List<String>> {
        val lv = main.findViewById(list) as ListView
        return (0 until lv.adapter.count).map { Host.texts(lv.adapter.getView(it, null, lv)) }
    }

    private fun text(main: MainActivity, id: Int) = (main.findViewById(id) as TextView).text.toString()

    @Test
    fun historyListsTheRewards() {
        val main = Host.main()
        Host.server.grantReward(User.getInstance()!!.id, 30)
        Host.open(main, R.id.nav_history)
        Host.idleUntil { rows(main, R.id.historyList).isNotEmpty() }
        val row = rows(main, R.id.historyList).single()
        assertEquals(listOf("Reward", "30", "Offer wall"), row.take(3))
        assertTrue(row[3].startsWith(SimpleDateFormat("MMM dd,yyyy  ").format(Date())))

        // its view made anew (detached, then attached again) asks again and does not double the rows
        Host.remakeView(main)
        assertEquals(listOf(row), rows(main, R.id.historyList))
    }

    @Test
    fun historyElementFromRawItem() {
        Host.splash()
        val type = Class.forName("org.talvalio.hunters.fragment.HistoryFragment\$HistoryElement")
        val companion = type.getDeclaredField("Companion").apply { isAccessible = true }.get(null)
        fun method(on: Class<*>, name: String) = on.declaredMethods.first { it.name.startsWith(name) }.apply { isAccessible = true }
        fun shown(title: String?, amount: String, gate: String?): List<Any> {
            val raw = HistoryItem().also { it.title = title; it.amount = amount; it.gate = gate }
            val element = method(companion.javaClass, "fromRawItem").invoke(companion, raw)
            return listOf("getResultTitle", "getGate").map { method(type, it).invoke(element) }
        }
        assertEquals(listOf("Video watched", "Other"), shown("", "15", null))
        assertEquals(listOf("", "AdMob video"), shown("", "16", "admobVideo"))
        assertEquals(listOf("undefined", "x"), shown(null, "5", "x"))
        assertEquals(listOf("", "Other"), shown("", "n/a", null))
    }

    @Test
    fun faqAnswersWithTheUserId() {
        val main = Host.main()
        Host.open(main, R.id.nav_faq)
        val rows = rows(main, R.id.faqList)
        assertEquals(4, rows.size)
        assertEquals("How do I earn gold?", rows[0][0])
        assertEquals(listOf("How do I contact support?", "Write to support and give your user ID: " + User.getInstance()!!.id), rows[3])
        assertEquals("Still have questions? Contact support.", text(main, R.id.bottomFaqMessage))
    }

    @Test
    fun shareOpensTheChooserWithTheInvite() {
        val main = Host.main()
        Host.open(main, R.id.nav_referrals)
        assertTrue(text(main, R.id.labelShareDescription).startsWith("Invite friends and earn more! For each friend you invite you get 300 gold and 20%"))
        main.findViewById(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        assertEquals("Join me in Hunters and earn real money: http://invite.example/b/" + User.getInstance()!!.id,
                send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsSaveTheNicknameAndKeepTheLanguage() {
        val main = Host.main()
        Host.open(main, R.id.nav_settings)
        val nick = main.findViewById(R.id.settingsNickName) as EditText
        nick.setText(" Captain ")
        main.findViewById(R.id.btnSaveNickName).performClick()
        Host.idleUntil { nick.text.toString() == "Captain" }
        assertTrue("Nickname saved" in Host.texts(main.window.decorView))

        (main.findViewById(R.id.settingsLangRu) as RadioButton).performClick()
        Host.open(main, R.id.nav_faq)
        assertEquals("Остались вопросы? Напишите в поддержку.", text(main, R.id.bottomFaqMessage))

        Host.pointAtServer() // the next start
        val next = Host.main()
        assertEquals("Выполняйте задания и смотрите видео, чтобы заработать золото", text(next, R.id.topMessage))
        Host.open(next, R.id.nav_settings)
        assertTrue((next.findViewById(R.id.settingsLangRu) as RadioButton).isChecked)
    }
}
