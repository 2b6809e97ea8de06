package org.talvalio.hunters.game2048.events

/**
 * Holds one [GameEvent] per event name. An event with nothing registered is ignored.
 */
class Manager {
    val events: MutableMap<String, GameEvent> = HashMap()

    fun run(name: String) {
        events[name]?.run()
    }

    companion object {
        /** Run when the game ends: no move is left, or 2048 is reached outside endless mode. */
        const val EVENT_END_GAME = "endGame"
    }
}
