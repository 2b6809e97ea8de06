package org.talvalio.hunters

import android.app.Fragment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.data.User
import org.talvalio.hunters.data.source.local.UserLocalDataSource
import org.talvalio.hunters.server.GameServer
import org.talvalio.hunters.settings.Settings
import java.io.File
import java.net.ServerSocket

/**
 * What the start and the tests share: the server stand-in, the main looper run until a condition
 * holds, and the texts and picture of a screen.
 */
object Host {
    val server: GameServer by lazy { GameServer.start() }

    /**
     * Points the app at the server and drops the singletons that a former test's app left, as a
     * new process would; what that app stored stays.
     */
    fun pointAtServer() {
        Constants.URL.address = server.url()
        Settings.clearInstance()
        App.isUpdateRequired = false
        for ((type, field) in listOf(User::class.java to "instance", ApiProvider::class.java to "instance",
                UserLocalDataSource::class.java to "instance", App::class.java to "_updateState"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** Points the app at a closed port on this machine, so that its requests fail as with no network. */
    fun pointAtClosedPort() {
        Constants.URL.address = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/"
    }

    fun idleUntil(seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Lets answers that nobody waits for arrive. */
    fun settle() = repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    /** Makes the view of the screen shown anew, as when it is detached and attached again. */
    fun remakeView(main: MainActivity) {
        val shown = main.fragmentManager.findFragmentById(R.id.content_main)
        main.fragmentManager.beginTransaction().detach(shown).commitNow()
        main.fragmentManager.beginTransaction().attach(shown).commitNow()
        settle()
    }

    /**
     * Runs SplashActivity, as the launcher does, until it has started MainActivity.
     */
    fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return splash
    }

    fun main(splash: SplashActivity = splash()): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()

    /**
     * Opens a screen through the drawer, as a player does, and gives the fragment it shows.
     */
    fun open(main: MainActivity, item: Int): Fragment {
        main.onNavigationItemSelected((main.findViewById(R.id.nav_view) as NavigationView).menu.findItem(item))
        main.fragmentManager.executePendingTransactions()
        return main.fragmentManager.findFragmentById(R.id.content_main)
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun picture(view: View, file: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
