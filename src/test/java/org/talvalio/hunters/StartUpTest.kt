/*
 * Drives SplashActivity and the main screen under Robolectric, and checks what the splash text,
 * toolbar and storage show afterwards. The app talks to Host's server, a closed port, a throwaway
 * HttpServer or a GameServer without assets. Before each test, setUp calls Host.pointAtServer(),
 * and a test that needs other answers overwrites Constants.URL.address after that. Every failure
 * path ends on the restart button, which must relaunch SplashActivity. Retry waits are passed by
 * moving the main looper's clock, not by waiting in real time.
 */
package org.talvalio.hunters

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.BasicApi
import org.talvalio.hunters.api.model.BasicRequest
import org.talvalio.hunters.api.model.ClearEventsRequest
import org.talvalio.hunters.api.request.ResponseData
import org.talvalio.hunters.api.request.response.ErrorResponse
import org.talvalio.hunters.server.GameServer
import org.talvalio.hunters.settings.Settings
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.time.Duration

/** The start-up, its error paths and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each one starts from Host.pointAtServer() even after a test that
     * pointed the app elsewhere.
     */
    @Before
    fun setUp() = Host.pointAtServer()

    /**
     * Money, food and level, in that order; a newly registered player reads 50, 100, 1, that is
     * GameServer's START_MONEY, START_FOOD and the first level.
     */
    private fun toolbar(a: Activity) = listOf(R.id.userMoney, R.id.userFood, R.id.userLevel).map { (a.findViewById(it) as TextView).text.toString() }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun text(a: Activity) = (a.findViewById(R.id.preloaderText) as TextView).text.toString()

    /** The restart button is shown and relaunches the app. */
    private fun assertRestarts(a: Activity) {
        val button = a.findViewById<View>(R.id.btnSplashRestart)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // nextStartedActivity is the latest intent the activity started; the !! fails the test
        // when that intent names no component.
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstRunRegistersThenLaterRunAuthsAndDownloadsNewerSettings() {
        assertEquals(listOf("50", "100", "1"), toolbar(Host.main()))
        val userId = Storage.load(app, Config.USER_ID) as String
        // A server-side grant of 30 money and a newer indexer version, so the second launch must
        // pick up both.
        Host.server.grantReward(userId, 30)
        Host.server.setIndexerVersion(2)
        try {
            Host.pointAtServer()
            assertEquals(listOf("80", "100", "1"), toolbar(Host.main()))
        } finally {
            Host.server.setIndexerVersion(1)
        }
        // The same id, so the second launch did not register a new player; its toolbar showed 80 =
        // 50 + 30.
        assertEquals(userId, Storage.load(app, Config.USER_ID))
        assertEquals(2, Storage.load(app, Config.INDEXER_VERSION))
        // Read relative to the working directory, like GameServer's default assets folder; the
        // downloaded copy must equal it.
        assertEquals(File("src/main/assets/lib.json").readText(), File(app.filesDir, "lib.json").readText())
        assertEquals(true, File(app.filesDir, "localization.json").exists())
    }

    @Test
    fun noNetwork() {
        // A null active network means no connection at all; the expected text ends in a newline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = splash()
        assertEquals("Network not available\n", text(splash))
        assertRestarts(splash)
    }

    @Test
    fun indexerFailingIsTriedTwiceMoreAfterFiveAndTenSeconds() {
        Host.pointAtClosedPort()
        val splash = splash()
        Host.idleUntil { text(splash).endsWith("Waiting for 5000 ms") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After the second failure the wait grows from 5000 to 10000 ms, and the restart button
        // stays hidden while retries remain.
        Host.idleUntil { text(splash).endsWith("Waiting for 10000 ms") }
        assertEquals(View.GONE, splash.findViewById(R.id.btnSplashRestart).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The third failure ends the retries with the generic error.
        Host.idleUntil { text(splash) == "Application init error\nPlease try again later." }
        assertRestarts(splash)
    }

    /** Registration or auth refused, with or without the server's message: the message and the restart button. */
    @Test
    fun registrationOrAuthRefused() {
        val closed = """{"result":false,"error":{"code":"CLOSED","message":"Registration closed"}}"""
        val bare = """{"result":false,"error":{"code":"CLOSED"}}"""
        val registered = """{"result":true,"response":{"userId":"7","hashAuth":"h"}}"""
        // Case one: registration is refused with a message, so that message and the restart hint
        // are shown. Case two: there is no message, so "Something went wrong" is shown instead.
        // Case three: registration succeeds but auth is refused, so the fallback is shown without
        // the hint line.
        for ((register, auth, shown) in listOf(Triple(closed, bare, "Fail:\nRegistration closed\nTry restart application"),
                Triple(bare, bare, "Fail:\nSomething went wrong\nTry restart application"),
                Triple(registered, bare, "Fail:\nSomething went wrong"))) {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") { ex ->
                val body = ex.requestBody.reader().readText()
                // REGISTER is checked first; any body naming neither method gets a version-1
                // indexer answer.
                val answer = if (body.contains("REGISTER")) register else if (body.contains("AUTH")) auth
                else """{"result":true,"response":{"version":1,"basePath":"x","libPath":"l","localizationPath":"z","currentStoreVersion":12,"minStableVersion":12}}"""
                // The answers are plain ASCII, so their length in chars equals the number of bytes
                // written.
                ex.sendResponseHeaders(200, answer.length.toLong())
                ex.responseBody.use { it.write(answer.toByteArray()) }
            }
            http.start()
            try {
                Host.pointAtServer()
                // Set after Host.pointAtServer(), so this server's address is the one the splash
                // uses.
                Constants.URL.address = "http://127.0.0.1:${http.address.port}/"
                val splash = splash()
                Host.idleUntil { text(splash).startsWith("Fail") }
                assertEquals(shown, text(splash))
                assertRestarts(splash)
            } finally {
                // In finally so the port is freed even when an assert fails; 0 stops at once.
                http.stop(0)
            }
        }
    }

    @Test
    fun settingsDownloadFailingIsTriedAgain() {
        // The folder does not exist, so serveFile answers 404 to both settings files.
        val server = GameServer.start(Paths.get("no-such-folder"))
        server.setIndexerVersion(2)
        try {
            Constants.URL.address = server.url()
            val splash = splash()
            // A failed settings download enters the same 5000 ms wait as a failed indexer call;
            // only that first wait is checked.
            Host.idleUntil { text(splash).endsWith("Waiting for 5000 ms") }
        } finally {
            server.stop()
        }
    }

    /** Requests kept for after the auth are posted once, however often the auth runs. */
    @Test
    fun delayedRequestsArePostedOnce() {
        val api = ApiProvider.instance(Host.main())
        var answers = 0
        api.delayedPost(BasicRequest().apply { method = Constants.METHOD.STATE }, object : BasicApi.ResponseCallback {
            override fun onResponse(response: ResponseData) { answers++ }
            override fun onErrorResponse(error: ErrorResponse) {}
            override fun onDataNotAvailable() {}
        })
        // Two runs in a row, and the kept STATE request must be answered on only one of them.
        api.tryDelayedRequests()
        api.tryDelayedRequests()
        Host.idleUntil { answers == 1 }
        // Idles further before the count is checked, so an answer that comes after the first would
        // still be caught.
        Host.settle()
        assertEquals(1, answers)
    }

    @Test
    fun translationStorageAndRequestRules() {
        // App.t: the key itself until a localization is loaded, then its text with $[n] filled in
        assertEquals("K", App.t("K", "a"))
        // $[1] takes the first argument and $[2] the second, wherever each appears: with "a" and
        // "b" the text becomes "b of a, a".
        Storage.save(app, Config.FILE_LOCALIZATION, """{"en":{"K":"$[2] of $[1], $[1]"},"ru":{}}""")
        Settings.initInstance(app)
        Settings.instance()!!.getLocalization()
        assertEquals("b of a, a", App.t("K", "a", "b"))
        Settings.clearInstance() // the next instance() builds a new Settings, which loads it again
        Settings.instance()!!.getLocalization()
        assertEquals("b of a, a", App.t("K", "a", "b"))
        // A null argument leaves its places empty.
        assertEquals(" of a, a", App.t("K", "a", null))
        assertEquals("MISSING", App.t("MISSING"))

        // Storage gives back Ints and Strings as such, other objects as JSON; null removes
        Storage.save(app, "i", 2)
        // Only the field that was set shows up in the JSON that load gives back.
        Storage.save(app, "o", ErrorResponse().apply { code = "c" })
        Storage.save(app, "s", "x")
        assertEquals(2, Storage.load(app, "i"))
        assertEquals("""{"code":"c"}""", Storage.load(app, "o"))
        assertEquals("x", Storage.load(app, "s", "d"))
        Storage.save(app, "s", null)
        assertNull(Storage.load(app, "s"))
        assertEquals("d", Storage.load(app, "s", "d"))

        // the body leaves out userId, token and noAuth; the sign is md5("userId:method:body:token")
        val request = ClearEventsRequest(7).apply { userId = "5"; token = "t" }
        assertEquals("""{"params":{"maxId":7},"method":"CLEAR_EVENTS"}""", request.getBody())
        // The MD5 of "5:CLEAR_EVENTS:" + the body above + ":t", the same layout
        // GameServer.checkSign hashes.
        assertEquals("90c91259763d27e669fdf8dad4499e4d", request.getSign())
    }
}
