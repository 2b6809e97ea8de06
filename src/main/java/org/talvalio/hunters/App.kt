/*
 * Application subclass that turns on the metrics and push libraries at process start and registers
 * the install-referrer receiver. Its companion holds process-wide helpers: translation lookup
 * through Settings, a lazily created UpdateState, a visibility flag that activities set on resume
 * and pause, and a non-cancelable error dialog whose only button relaunches the app.
 */
package org.talvalio.hunters

import android.app.Application
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.Log
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.push.YandexMetricaPush
import org.talvalio.hunters.data.UpdateState
import org.talvalio.hunters.settings.Settings

class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()

        val apiKey = "<YANDEX_METRICA_API_KEY>"
        YandexMetrica.activate(applicationContext, apiKey)
        YandexMetrica.enableActivityAutoTracking(this);
        YandexMetricaPush.init(applicationContext)

        Log.d("installRef", "add")
        // Hands the metrics library the referrer receiver subclass defined in this package.
        YandexMetrica.registerReferrerBroadcastReceivers(FixedInstallReferrerReceiver())
    }

    companion object {
        var isActivityVisible: Boolean = false // variable to know if any activity is visible
            private set
        var isUpdateRequired: Boolean = false
        /**
         * Returns the key itself when no Settings instance exists or it has no localization;
         * otherwise text takes the result of t called on the localization.
         */
        fun t(key: String): String {
            var text = key
            if (Settings.hasInstance) {
                val settings = Settings.instance()
                settings?.localization?.apply {
                    text = t(key)
                }
            }
            return text
        }

        /**
         * Fills numbered placeholders in order: the first value replaces every "$[1]", the second
         * every "$[2]", and a null value becomes empty. Example: "Got $[1] of $[2]" with ("3",
         * "5") gives "Got 3 of 5".
         */
        fun t(key: String, vararg values: String?): String {
            var translation = t(key)
            var count = 0
            for (item in values) {
                translation = translation.replace("\$[${++count}]", item ?: "")
            }
            return translation
        }

        private var _updateState: UpdateState? = null

        /**
         * Created on first read and reused for the rest of the process.
         */
        val updateState: UpdateState get() {
            if (_updateState == null) {
                _updateState = UpdateState()
            }
            return _updateState ?: throw ExceptionInInitializerError("")
        }

        fun activityResumed() {
            isActivityVisible = true
        }

        fun activityPaused() {
            isActivityVisible = false
        }

        fun somethingWrongDialog(context: Context) {
            // Uses the Material alert theme from Lollipop on, and the default theme on older
            // versions.
            val builder: AlertDialog.Builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            } else {
                AlertDialog.Builder(context)
            }
            builder.setTitle(t(Constants.LOCALE_KEY.DIALOG_SOME_WRONG_RESTART_APP_TITLE))
                    .setMessage(t(Constants.LOCALE_KEY.DIALOG_SOME_WRONG_RESTART_APP_DESCRIPTION))
                    .setCancelable(false)
                    .setPositiveButton(t(Constants.LOCALE_KEY.DIALOG_SOME_WRONG_RESTART_BTN)) { _, _ -> restart(context) }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        }

        fun restart(context: Context) {
            val i = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Throws NullPointerException when the package has no launch intent; CLEAR_TOP closes
            // activities above the launch activity if it is already in the task.
            i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(i)
        }
    }
}
