/*
 * Tracks how many of each library pirate the owning user has and derives total production per hour
 * and whether a hire is affordable from the user's food. The map and the list start empty, so
 * updatePirates must run before lookups, hire checks or speed sums find anything. Each call builds
 * one Pirate per library entry and puts the same object in both collections: the map keyed by
 * library id for single lookups, and the list in library order for iteration.
 */
package org.talvalio.hunters.data.manager

import org.talvalio.hunters.api.request.response.user.ResponsePirate
import org.talvalio.hunters.data.User
import org.talvalio.hunters.data.manager.pirates.Pirate
import org.talvalio.hunters.settings.Settings

class PiratesManager(private val owner: User) {
    private val pirates: HashMap<Int, Pirate>
    var pirateList: ArrayList<Pirate>
        private set

    private val user: User
        get() = this.owner

    val speedAsString: String
        get() {
            return fullProcessingSpeed.toString()
        }

    /**
     * Sums production per hour times amount over the list. For example, pirates making 10 with
     * amount 3 and 5 with amount 2 give 40.
     */
    val fullProcessingSpeed: Int
        get() {
            var sum = 0
            for (pirate in this.pirateList) {
                sum += pirate.libPirate!!.productionPerHour * pirate.amount
            }
            return sum
        }

    init {
        this.pirates = HashMap<Int, Pirate>()
        this.pirateList = ArrayList<Pirate>()
    }

    /**
     * Response ids missing from the library are ignored, and library pirates absent from the
     * response get amount 0. A duplicate id in the response keeps its last amount.
     */
    fun updatePirates(pirates: List<ResponsePirate>) {
        this.pirateList = ArrayList<Pirate>()
        val data = HashMap<Int, Int>()
        for (pirate in pirates) {
            data[pirate.id] = pirate.amount
        }
        val instance = Settings.instance()
        var p: Pirate
        // If settings or the library is absent, the list stays empty and the map keeps earlier
        // entries.
        if (instance != null && instance.library != null) {
            for (libPirate in Settings.instance()!!.library!!.pirates!!) {
                val amount = data[libPirate.id]
                p = Pirate.create(libPirate, if (amount != null) amount else 0)
                this.pirates.put(libPirate.id, p)
                this.pirateList.add(p)
            }
        }
    }

    /**
     * Subtracts without checking funds, so callers check canHirePirate first. An unknown id leaves
     * food unchanged.
     */
    fun takeHireCost(pirateId: Int) {
        val pirate = this.pirates.get(pirateId)
        if (pirate != null) {
            this.user.food = this.user.food - pirate.libPirate!!.price
        }
    }

    fun canHirePirate(pirateId: Int): Boolean {
        val pirate = this.pirates.get(pirateId)
        // Food equal to the price is enough: food 100 and price 100 gives true.
        return pirate != null && this.user.food >= pirate.libPirate!!.price
    }


    internal fun hire(pirateId: Int) {

    }
}
