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
        /** Run when a move leaves the board with no move left. */
        const val EVENT_END_GAME = "endGame"
    }
}
