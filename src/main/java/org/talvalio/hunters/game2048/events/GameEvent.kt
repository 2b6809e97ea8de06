package org.talvalio.hunters.game2048.events

/**
 * Something to do when the game reports an event, registered in [Manager.events].
 */
interface GameEvent {
    fun run()
}
