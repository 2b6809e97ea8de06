/*
 * Hosts a 2048 game view, loads per-tile scores from the settings library into it, and starts a
 * new game. Two routes lead to claiming a reward: the game's end event and the finish button. Both
 * show a dialog, and confirming it calls finishGame. finishGame reads the saved game id, switches
 * the game to endless mode and sends the board fields to the API. Only a completed request reports
 * the score and replaces this screen with GameFragment; error and no-data callbacks do nothing, so
 * the player stays here.
 */
package org.talvalio.hunters.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.yandex.metrica.YandexMetrica
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GameFinishResponse
import org.talvalio.hunters.game2048.MainGame
import org.talvalio.hunters.game2048.MainView
import org.talvalio.hunters.game2048.events.GameEvent
import org.talvalio.hunters.game2048.events.Manager
import org.talvalio.hunters.settings.Settings
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

class PlayGameFragment : BasicFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = MainView(activity!!)

        val settings = Settings.instance()
        if (settings != null) {
            // Score per tile id, taken from the library's oil mapping
            val tileScores = IntArray(MainGame.MAX_TILE_ID + 1)
            val gameOilMapping = settings.getLibrary().gameOilMapping
            if (gameOilMapping != null) {
                for (item in gameOilMapping) {
                    tileScores[item.id] = item.score
                }
            }
            // When Settings.instance() is null this whole block is skipped and setTileScores is
            // never called before newGame.
            view.game.setTileScores(tileScores)
        }
        view.game.newGame()

        // Stored in the manager's event map under the end-game key, replacing any handler already
        // there; eventManager is asserted non-null.
        view.game.eventManager!!.events[Manager.EVENT_END_GAME] = object : GameEvent {
            override fun run() {
                // This dialog offers only the take-reward button, unlike the finish-button dialog
                // below, which also has a cancel button.
                AlertDialog.Builder(view.context)
                        .setPositiveButton(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_OK), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                finishGame(view.game)
                            }
                        })
                        .setTitle(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_TITLE))
                        .setMessage(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_MESSAGE, view.game.score.toString()))
                        .show()
            }
        }

        YandexMetrica.reportEvent("StartPlayGameFragment", "{}")

        view.game.setActionListener(object: MainGame.ActionListener {
            override fun onFinishClick() {
                AlertDialog.Builder(view.context)
                    .setPositiveButton(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_OK), DialogInterface.OnClickListener { dialog, which -> finishGame(view.game) })
                    .setNegativeButton(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_CANCEL), null)
                    .setTitle(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_TITLE))
                    .setMessage(App.t(LOCALE_KEY.G2048_ALERT_TAKE_REWARD_MESSAGE, view.game.score.toString()))
                    .show()
            }
        })

        return view
    }

    fun finishGame(game: MainGame) {
        // Nothing happens if the fragment is detached or no game id was stored.
        if (activity != null) {
            val gameId = Storage.load(activity!!, Config.GAME_2048_ID) as String?
            if (gameId != null) {
                // Endless mode is set before the request is sent, so it stays on even if the
                // request fails.
                game.setEndlessMode()
                ApiProvider.instance(activity!!).gameFinish(gameId,
                        game.fields, object : ApiProvider.GameFinishResponseCallback {
                    override fun onErrorResponse(value: String) {

                    }

                    override fun onDataNotAvailable() {

                    }

                    override fun onRequestComplete(response: GameFinishResponse) {
                        // The event payload is a JSON object built by concatenation, for example
                        // {"score":"128"} for a score of 128.
                        YandexMetrica.reportEvent("FinishGame", "{\"score\":\"" + game.score + "\"}")
                        openGameFragment()
                    }
                })
            }
        }
    }

    fun openGameFragment() {
        val fr = GameFragment()
        // This is the manager that holds this fragment; when it is null the safe calls skip the
        // transaction.
        val fragmentManager = fragmentManager
        fragmentManager?.beginTransaction()
                ?.replace(R.id.content_main, fr)
                ?.commit()
    }

    companion object{
        private var LOG_TAG = "faqFgt"
    }
}
