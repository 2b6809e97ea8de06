/*
 * Runs the app's startup sequence on a splash screen and opens MainActivity when it ends. It
 * checks the network and initializes Settings, retrying with a growing delay. It then reads the
 * advertising ID on a worker thread and looks for a stored auth token, so it either authenticates
 * at once or registers first and then authenticates. Each step starts the next from its callback,
 * and the preloader text reports progress. The fields carry state between steps: retry counters
 * across Settings attempts, the advertising ID into registration, and a loaded flag for the splash
 * tap. Network, exhausted retry and API failures show a restart button.
 */
package org.talvalio.hunters

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.yandex.metrica.YandexMetrica

import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.AuthResponse
import org.talvalio.hunters.api.request.response.RegisterResponse
import org.talvalio.hunters.data.source.UserDataSource
import org.talvalio.hunters.data.source.local.UserLocalDataSource
import org.talvalio.hunters.net.NetUtils
import org.talvalio.hunters.settings.Settings

class SplashActivity : AppCompatActivity() {
    private var advertisingId: String? = null
    /**
     * Remaining Settings init attempts, decremented after each attempt is scheduled, so three
     * attempts run before the init error is shown.
     */
    private var initAttempts: Int = 3
    /**
     * Delay in milliseconds before the next attempt, growing by 5000 per attempt: 0, then 5000,
     * then 10000.
     */
    private var delayTimer: Int = 0
    private var preloader: TextView? = null
    /**
     * Set only by startMainActivity, so tapping the splash image does nothing until startup has
     * finished once.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        YandexMetrica.reportEvent("OpenApplication", "{}")
        preloader = findViewById(R.id.preloaderText) as TextView
        // Must run before tryInitSettings, because initSettings reads Settings.instance().
        Settings.initInstance(applicationContext)
        (findViewById(R.id.splashImage) as ImageView?)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    if (loaded) {
                        startMainActivity()
                    }
                } catch (e: Exception) {

                }
            }
        })
        try {
            tryInitSettings()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun tryInitSettings() {
        // Checked on every retry; with no network it shows the restart button without using up an
        // attempt.
        if (!NetUtils.isNetworkAvailable(applicationContext)) {
            preloader?.setText("Network not available\n")

            enableRestartButton()
            return
        }
        if (initAttempts <= 0) {
            preloader?.setText("Application init error\nPlease try again later.")
            enableRestartButton()
            return
        }
        // Trace: the first call runs at once and leaves attempts at 2 and delay at 5000. A failure
        // waits 5000 ms and leaves 1 and 10000. The next waits 10000 ms and leaves 0, and a fourth
        // call shows the init error.
        if (delayTimer > 0) {
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    initSettings()
                }
            }, delayTimer.toLong())
        } else {
            initSettings()
        }
        // The counters change after scheduling because the posted runnable does not read them, so
        // onFail reports the updated values.
        initAttempts--
        delayTimer += 5000
    }

    private fun initSettings() {
        val settings = Settings.instance();
        settings?.init(object : Settings.InitCallback {
            override fun onState(stateType: String) {
                preloader?.setText("State: " + stateType)
            }

            override fun onFail() {
                // Shows the attempts still left and the delay the next tryInitSettings will wait,
                // then retries through it.
                preloader?.setText("Error.\nAttempts: " + initAttempts + "\n Waiting for " + delayTimer + " ms")
                tryInitSettings()
            }

            override fun onComplete() {
                Log.d("Settings", "Init complete")
                val ver = settings?.library?.version!!
                Log.d("Version", "Yo: " + ver)
                preloader?.setText(App.t(Constants.LOCALE_KEY.READY))
                getAdvertisingId()
            }

        })
    }

    private fun getAdvertisingId() {

        preloader?.setText(App.t(Constants.LOCALE_KEY.LOAD_STATE_1))
        // The anonymous subclass overrides onPostExecute, which runs on the main thread, to store
        // the ID and continue to authOrReg; the super call keeps the base log line.
        var task: AsyncTask<Void, Void, String> = object : AdvertisingIdTask() {
            override fun onPostExecute(advertId: String?) {
                super.onPostExecute(advertId)
                this@SplashActivity.advertisingId = advertId
                preloader?.setText(App.t(Constants.LOCALE_KEY.LOAD_STATE_2))
                authOrReg()
            }
        }
        task.execute()
    }

    private open inner class AdvertisingIdTask : AsyncTask<Void, Void, String>() {

        /**
         * The blocking advertising ID lookup runs here, off the main thread. Any exception is
         * logged and gives a null ID, so startup continues without one.
         */
        override fun doInBackground(vararg params: Void): String? {
            Log.d("AAID:doInBackground", "start")
            var idInfo: AdvertisingIdClient.Info? = null
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
                Log.d("AAID:doInBackground:err", "GooglePlayServicesNotAvailableException")
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
                Log.d("AAID:doInBackground:err", "GooglePlayServicesRepairableException")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("AAID:doInBackground:err", "Exception")
            }
            return idInfo?.id
        }

        override fun onPostExecute(advertId: String?) {
            Log.d("AAID:onPostExecute", "advId:" + advertId)
        }
    }

    /**
     * Only whether a token exists chooses the path; the token value is not passed on to
     * authRequest.
     */
    private fun authOrReg() {
        val localDataSource: UserLocalDataSource = UserLocalDataSource.getInstance(this)
        Log.d("tryGetLocalToken", "tryGet")

        preloader?.setText(App.t(Constants.LOCALE_KEY.CHECK_REGISTRATION))
        localDataSource.getAuthToken(object : UserDataSource.LoadFieldCallback {
            override fun onDataLoaded(token: String) {
                preloader?.setText(App.t(Constants.LOCALE_KEY.REGISTERED))
                authRequest()
            }

            override fun onDataNotAvailable() {
                preloader?.setText(App.t(Constants.LOCALE_KEY.NOT_REGISTERED))
                registerRequest()
            }

        })
    }

    private fun authRequest() {
        val apiProvider = ApiProvider.instance(this);

        // Success opens MainActivity, and both failure callbacks leave the user with the restart
        // button.
        apiProvider.auth(object : ApiProvider.AuthCallback {
            override fun onRequestComplete(response: AuthResponse) {
                Log.d("authReq", "callback:onRequestComplete")

                preloader?.setText(App.t(Constants.LOCALE_KEY.SUCCESS_AUTH))
                startMainActivity()
            }

            override fun onDataNotAvailable() {
                Log.d("registrationReq", "callback:onDataNotAvailable")

                enableRestartButton()
                preloader?.setText("Fail:\nSomething went wrong.")
            }

            override fun onErrorResponse(value: String) {
                enableRestartButton()
                preloader?.setText("Fail:\nSomething went wrong")
            }

        })
    }

    private fun registerRequest() {
        // A null advertising ID is sent as an empty string. Successful registration goes on to
        // authRequest instead of straight to MainActivity.
        ApiProvider.instance(this).registration(advertisingId ?: "", object : ApiProvider.RegisterCallback {
            override fun onRequestComplete(response: RegisterResponse) {
                Log.d("registrationReq", "callback:onRequestComplete")
                Log.d("registrationReq", "userId: " + response.userId)

                preloader?.setText(App.t(Constants.LOCALE_KEY.REGISTRATION_COMPLETE))
                authRequest()
            }

            override fun onDataNotAvailable() {
                Log.d("registrationReq", "callback:onDataNotAvailable")
                enableRestartButton()
                preloader?.setText("Fail:\nSomething went wrong.\nTry restart application")
            }

            override fun onErrorResponse(value: String) {
                enableRestartButton()
                preloader?.setText("Fail:\n" + value + "\nTry restart application")
            }

        })
    }

    /**
     * Also called from the splash image tap, and it sets loaded before starting MainActivity so
     * later taps can reopen it.
     */
    public fun startMainActivity() {
        loaded = true
        var intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    private fun enableRestartButton() {
        (findViewById(R.id.btnSplashRestart) as Button?)?.visibility = Button.VISIBLE
        (findViewById(R.id.btnSplashRestart) as Button?)?.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                // Relaunches the package's launch activity. With FLAG_ACTIVITY_CLEAR_TOP, if that
                // activity is already in the task, the activities above it are finished.
                val i = getPackageManager().getLaunchIntentForPackage(getPackageName())
                i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
            }
        })
    }
}
