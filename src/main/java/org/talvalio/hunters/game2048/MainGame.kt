package org.talvalio.hunters.game2048

import org.talvalio.hunters.game2048.events.Manager
import java.util.Random

/**
 * The rules of 2048 on a 4x4 board, apart from any drawing.
 *
 * A cell holds a tile id: 0 is empty and id n is the tile of value 2^n (1 is 2, 2 is 4, ... 20).
 * Cells are kept row by row, top row first, so cell (row, col) is at index row * SIZE + col.
 */
class MainGame(private val random: Random = Random()) {

    interface ActionListener {
        fun onFinishClick()
    }

    enum class State { PLAYING, LOST }

    val eventManager = Manager()

    var score: Int = 0
        private set

    var state: State = State.PLAYING
        private set

    /** Set by [setEndlessMode] once the player asks for the reward; the game itself plays on. */
    var isEndless: Boolean = false
        private set

    /** Called after every change of the board, score or state; MainView redraws from it. */
    var onChange: (() -> Unit)? = null

    private val cells = IntArray(SIZE * SIZE)
    private var scores = IntArray(MAX_TILE_ID + 1)
    private var listener: ActionListener? = null

    /**
     * A copy of the board's tile ids, row by row. Setting it replaces the board (the array must
     * hold SIZE * SIZE ids) and lets moves be played again; the score is kept.
     */
    var fields: IntArray
        get() = cells.copyOf()
        set(value) {
            require(value.size == cells.size) { "fields must hold ${cells.size} tile ids" }
            value.copyInto(cells)
            state = State.PLAYING
            notifyChange()
        }

    val isOver: Boolean
        get() = state != State.PLAYING

    fun tileAt(row: Int, col: Int): Int = cells[row * SIZE + col]

    /**
     * Score for each tile id: a merge that makes a tile of id n adds tileScores[n]. Ids missing
     * from the array score 0; before this is called every merge scores 0.
     */
    fun setTileScores(tileScores: IntArray) {
        scores = tileScores.copyOf()
    }

    fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    /** The finish control was tapped. */
    fun clickFinish() {
        listener?.onFinishClick()
    }

    /** Empties the board, resets the score and places two new tiles. Endless mode is kept. */
    fun newGame() {
        cells.fill(0)
        score = 0
        state = State.PLAYING
        addRandomTile()
        addRandomTile()
        notifyChange()
    }

    /** The player takes the reward; the board stays playable while that request is under way. */
    fun setEndlessMode() {
        isEndless = true
    }

    /**
     * Slides all tiles towards [direction] (UP, RIGHT, DOWN or LEFT), merging equal neighbours,
     * each tile at most once. Returns false, and adds no tile, when nothing moved or the game is
     * over. Otherwise a new tile is placed, and EVENT_END_GAME runs if this move ended the game.
     */
    fun move(direction: Int): Boolean {
        require(direction in UP..LEFT) { "unknown direction $direction" }
        if (state != State.PLAYING) return false

        var changed = false
        val line = IntArray(SIZE)
        for (index in 0 until SIZE) {
            // Cells of this row or column, starting at the edge the tiles move towards.
            for (k in 0 until SIZE) line[k] = cellIndex(direction, index, k)

            val merged = IntArray(SIZE)
            var count = 0
            var last = 0 // id of the previous tile still free to merge, 0 if none
            for (k in 0 until SIZE) {
                val id = cells[line[k]]
                if (id == 0) continue
                if (id == last && id < MAX_TILE_ID) {
                    val newId = id + 1
                    merged[count - 1] = newId
                    score += scores.getOrElse(newId) { 0 }
                    last = 0
                } else {
                    merged[count++] = id
                    last = id
                }
            }

            for (k in 0 until SIZE) {
                if (cells[line[k]] != merged[k]) {
                    cells[line[k]] = merged[k]
                    changed = true
                }
            }
        }
        if (!changed) return false

        addRandomTile()
        if (!canMove()) state = State.LOST
        notifyChange()
        if (state == State.LOST) eventManager.run(Manager.EVENT_END_GAME)
        return true
    }

    /** True while some cell is empty or two neighbouring tiles are equal. */
    fun canMove(): Boolean {
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                val id = tileAt(row, col)
                if (id == 0) return true
                if (id < MAX_TILE_ID) {
                    if (col + 1 < SIZE && tileAt(row, col + 1) == id) return true
                    if (row + 1 < SIZE && tileAt(row + 1, col) == id) return true
                }
            }
        }
        return false
    }

    /** Puts a 2 (90%) or a 4 (10%) in a random empty cell; does nothing on a full board. */
    private fun addRandomTile() {
        val empty = cells.indices.filter { cells[it] == 0 }
        if (empty.isEmpty()) return
        cells[empty[random.nextInt(empty.size)]] = if (random.nextInt(10) == 0) 2 else 1
    }

    /** Index of the k-th cell of row or column [index], counted from the side tiles move to. */
    private fun cellIndex(direction: Int, index: Int, k: Int): Int = when (direction) {
        UP -> k * SIZE + index
        DOWN -> (SIZE - 1 - k) * SIZE + index
        LEFT -> index * SIZE + k
        else -> index * SIZE + (SIZE - 1 - k)
    }

    private fun notifyChange() {
        onChange?.invoke()
    }

    companion object {
        const val SIZE = 4

        const val UP = 0
        const val RIGHT = 1
        const val DOWN = 2
        const val LEFT = 3

        /** The highest tile id (2^20); two such tiles do not merge. */
        const val MAX_TILE_ID = 20
    }
}
