/*
 * Holds a library pirate definition with an owned amount. Instances come from create, which sets
 * both and logs the amount.
 */
package org.talvalio.hunters.data.manager.pirates

import android.util.Log
import org.talvalio.hunters.settings.lib.Library

class Pirate {
    var id: Int = 0
        private set
    var libPirate: Library.LibPirate? = null
        private set
    var amount: Int = 0

    companion object {

        fun create(libPirate: Library.LibPirate, amount: Int): Pirate {
            val pirate = Pirate()
            pirate.libPirate = libPirate
            Log.d("pirate", "create amount " + amount)
            pirate.amount = amount
            return pirate
        }
    }
}
