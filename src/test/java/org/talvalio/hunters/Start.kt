/*
 * Launches the splash and then the main activity under Robolectric's native graphics. It prints
 * each screen's texts under a "== name ==" line, saves its picture as target/<name>.png, and
 * finally stops Host's server.
 */
package org.talvalio.hunters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app as Android starts it, against the game server stand-in. Run it with
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.pointAtServer()
        val splash = Host.splash()
        show("splash", splash.window.decorView)
        val main = Host.main(splash)
        show("main", main.window.decorView)
        Host.server.stop()
    }

    private fun show(name: String, view: android.view.View) {
        println("== $name ==\n" + Host.texts(view).joinToString("\n"))
        // A relative path, so the pictures land under target in the working directory.
        Host.picture(view, "target/$name.png")
    }
}
