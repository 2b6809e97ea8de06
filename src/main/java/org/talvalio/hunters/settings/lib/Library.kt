/*
 * Builds the game library from JSON with fastjson and answers lookups on it. Experience thresholds
 * come from a level-to-experience map built from userLevel on the first call and then kept, so
 * later changes to userLevel are not seen. userLevel must be non-null by then, or the build fails.
 */
package org.talvalio.hunters.settings.lib

import com.alibaba.fastjson.JSON
import org.talvalio.hunters.settings.lib.library.Offers
import org.talvalio.hunters.settings.lib.library.OilGamePoint

class Library {
    var version: Int = 0
    var userLevel: List<UserLevel>? = null;
    var pirates: List<LibPirate>? = null
    var offers: Offers? = null
    var gameOilMapping: List<OilGamePoint>? = null

    inner class LibPirate {
        var id: Int = 0
        var name: String? = null
        var logo: String? = null
        var price: Int = 0
        var health: Int = 0
        var strength: Int = 0
        var capacity: Int = 0
        var productionPerHour: Int = 0

    }

    inner class UserLevel {
        var lvl: Int = 0
        var expValue: Int = 0
    }

    private var expByLevel: HashMap<Int, Int>? = null

    companion object {
        fun initFromJson(json: String): Library {
            return JSON.parseObject(json, Library::class.java)
        }
    }


    /**
     * Returns the experience for the level after the given one, capped at 100. Level 4 reads entry
     * 5, and levels 99 and 100 both read entry 100. A missing entry makes the cast fail.
     */
    fun getNextLevelExperience(level: Int): Int {
        val lvl = Math.min(100, level + 1)
        val exp = getCachedXpByLevel()
        return exp[lvl] as Int
    }


    private fun getCachedXpByLevel(): HashMap<Int, Int> {
        if (expByLevel == null) {
            expByLevel = HashMap()
            for (userLevel in userLevel!!)
                expByLevel!!.put(userLevel.lvl, userLevel.expValue)
        }
        return expByLevel!!
    }
    fun getPirateById(id: Int): LibPirate? {
        // Scans the list in order and returns the first pirate with a matching id. It returns null
        // when pirates is null or nothing matches.
        return pirates?.filter { it.id == id}?.firstOrNull()
    }
}
