/*
 * Loads and refreshes the app's library and localization data at startup. init stores a callback
 * and asks the API for indexer data. If the remote version is above the locally saved one,
 * Downloader fetches both files and the new version is saved; otherwise the files already present
 * are used. loadLibAndLocalization reads each file from internal storage, falling back to bundled
 * assets, copies the text into Storage, parses the library, applies the selected language and
 * reports completion. Progress and failure go through the one InitCallback held on the shared
 * instance, and initInstance must supply a Context before instance() can build one.
 */
package org.talvalio.hunters.settings

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import org.talvalio.bestapp.net.Downloader
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.response.GetIndexerResponse
import org.talvalio.hunters.settings.lib.Library
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.DataStorage
import org.talvalio.hunters.storage.Storage

/**
 * The constructor is private, so instances come only from the companion's initInstance or
 * instance.
 */
class Settings private constructor(private val context: Context) {

    /**
     * Stays null until getLibrary parses the stored JSON, and that parsed object is reused until
     * the field is reset.
     */
    internal var library: Library? = null
    internal var localization: Localization? = null
    private var initCallback: InitCallback? = null

    fun getLibrary(): Library {
        if (library == null) {
            // Casting the loaded value to non-null String throws if nothing is stored yet, so this
            // needs loadLibAndLocalization to have saved FILE_LIBRARY first.
            library = Library.initFromJson(Storage.load(context, Config.FILE_LIBRARY) as String)
        }

        return library!!
    }

    fun getLocalization(): Localization {
        if (localization == null) {
            localization = Localization.initFromJson(Storage.load(context, Config.FILE_LOCALIZATION) as String)
        }

        return localization!!
    }

    /**
     * Reading gives LANG_RU when the device locale language equals it, otherwise LANG_EN. Writing
     * saves the choice, which loadLibAndLocalization reads on the next load, and applies it to the
     * localization at once.
     */
    var language: String
        get() {

            try {
                val currentLang = Locale.getDefault().language
                when (currentLang) {
                    Localization.Langs.LANG_RU -> return Localization.Langs.LANG_RU
                }
            } catch (e: Exception) {
            }

            return Localization.Langs.LANG_EN
        }
        set(language) {
            Storage.save(context, Config.SELECTED_LOCALIZATION, language)
            // This goes through getLocalization, so stored localization JSON must already exist.
            getLocalization().changeLanguage(language)
        }

    private val defaultLang: String
        get() {

            try {
                val currentLang = Locale.getDefault().language
                when (currentLang) {
                    Localization.Langs.LANG_RU -> return Localization.Langs.LANG_RU
                }
            } catch (e: Exception) {
            }

            return Localization.Langs.LANG_EN
        }


    /**************************************
     * Settings loading flow
     * 1. Fetch indexer data from the remote API and compare its version with the locally stored one
     * 2. If the remote version is newer, download library and localization, then store the new version
     * 3. Load library and localization from local files (or bundled assets) and call onComplete
     * If the indexer request fails, onFail is called
     */


    fun init(callback: InitCallback) {
        // Stored before the request starts because onState and onFail report through it; a second
        // init replaces the earlier callback.
        initCallback = callback
        Log.d(LOG_TAG, "initCallback")
        compareIndexerVersion()
    }


    private fun compareIndexerVersion() {
        onState(STATE_COMPARE_VERSION)
        Log.d(LOG_TAG, "indexer compareIndexerVersion")
        val apiProvider = ApiProvider.instance(context)
        apiProvider.getIndexer(object : ApiProvider.GetIndexerCallback {
            override fun onRequestComplete(response: GetIndexerResponse) {
                // Only basePath and version are checked here, while libPath, localizationPath and
                // both version fields use !!, so a null among them throws instead of calling
                // onFail.
                if (response.basePath != null && response.version != null) {
                    DataStorage.basePath = response.basePath!!
                    DataStorage.relativeLibPath = response.libPath!!
                    DataStorage.relativeLocalizationPath = response.localizationPath!!
                    Log.d(LOG_TAG, "Settings.Init:version:" + response.version)
                    Log.d(LOG_TAG, "Settings.Init:storeVersion:" + response.currentStoreVersion)
                    Log.d(LOG_TAG, "Settings.Init:build version:12")
                    // A store or minimum stable version newer than this build requires an update
                    if (response.currentStoreVersion!! > 12) {
                        App.isUpdateRequired = true
                    }

                    if (response.minStableVersion!! > 12) {
                        App.isUpdateRequired = true
                    }

                    // Get last indexer version
                    val localVersion = Storage.load(context, Config.INDEXER_VERSION) as Int?
                        ?: Constants.INDEXER.DEFAULT_BUNDLE_VERSION

                    // compare versions
                    if (localVersion < response.version!!) {
                        Log.d(LOG_TAG, "Settings.Init RequireUpdate $localVersion : " + response.version)
                        onState(STATE_SETTINGS_REQUIRE_UPGRADE)
                        // A missing saved version falls back to DEFAULT_BUNDLE_VERSION. With a
                        // local 3 and a remote 5 the files are downloaded; with equal versions the
                        // existing files are loaded.
                        updateLibAndLocalization(response.version!!)
                    } else {
                        loadLibAndLocalization()
                    }

                } else {
                    this@Settings.onFail()
                }

            }

            override fun onDataNotAvailable() {
                Log.d(LOG_TAG, "compareIndexerVersion:onDataNotAvailable")
                this@Settings.onFail()
            }

            override fun onErrorResponse(value: String) {
                Log.d(LOG_TAG, "compareIndexerVersion:onErrorResponse$value")
                this@Settings.onFail()
            }
        })
    }

    private fun loadLibAndLocalization() {
        Log.d(LOG_TAG, "loadLibAndLocalization")

        onState(STATE_SETTINGS_READY)
        // A null from getFileContent fails this cast and throws.
        val libContent = getFileContent(Config.LOCAL_LIB_FILE) as String
        val localeContent = getFileContent(Config.LOCAL_LOCALIZATION_FILE) as String

        // Both texts are copied into Storage because getLibrary and getLocalization read from
        // there, not from these files.
        Storage.save(context, Config.FILE_LOCALIZATION, localeContent)
        Storage.save(context, Config.FILE_LIBRARY, libContent)

        // Load the library, then apply the selected localization
        getLibrary().version
        // The saved language wins; without one the companion's locale-based default is used.
        val currentLang = Storage.load(context, Config.SELECTED_LOCALIZATION, Settings.defaultLang) as String
        getLocalization().changeLanguage(currentLang)
        // Reached only after the library parsed and the language was applied, so listeners can use
        // both.
        initCallback?.onComplete()
    }

    private fun updateLibAndLocalization(version: Int) {
        val baseUrl = DataStorage.basePath
        // Paths are joined by plain concatenation, so basePath must already end where the relative
        // paths begin.
        val libPath = baseUrl + DataStorage.relativeLibPath
        val localePath = baseUrl + DataStorage.relativeLocalizationPath

        val downloader = Downloader(context)
        Log.d(LOG_TAG, "downloader start")
        downloader.addToDownload(libPath, Config.LOCAL_LIB_FILE)
        downloader.addToDownload(localePath, Config.LOCAL_LOCALIZATION_FILE)
        // Start downloading all files
        downloader.start(object : Downloader.DownloadCallback {
            override fun onComplete() {
                Log.d("Settings", "Files uploading complete")
                // Update version and then load data
                Storage.save(context, Config.INDEXER_VERSION, version)
                loadLibAndLocalization()
            }

            override fun onError() {
                Log.d("Settings", "Something error")
                this@Settings.onFail()
            }
        })
    }

    /**
     * Without a callback the failure is only logged.
     */
    private fun onFail() {
        Log.d("Settings", "error")
        if (initCallback != null) {
            initCallback!!.onFail()
        }
    }

    private fun onState(state: String) {
        if (initCallback != null) {
            initCallback!!.onState(state)
        }
    }

    private fun getFileContent(file: String): String? {
        var contentJson: String? = null
        Log.d(LOG_TAG, "getFileContent from `$file`")
        // This is the same file in filesDir that openFileInput reads below, and Downloader is
        // given the same name.
        val fileName = context.filesDir.toString() + "/" + file
        val f = File(fileName)
        if (!f.exists()) {
            // A file never downloaded is read from the bundled asset of the same name.
            contentJson = getFromAssets(file)
        } else {
            try {
                context.openFileInput(file).bufferedReader().use { contentJson = it.readText() }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                //TODO: call callback if download Data error
            }
            Log.d("contentJson", contentJson)

        }
        // Null when the file existed but could not be opened.
        return contentJson
    }

    private fun getFromAssets(file: String): String {
        Log.d("settings", "getFromAssets $file")
        Log.d("settings", "assets path: ")
        val am = context.assets
        var buffer: ByteArray? = null
        try {
            val inStream = am.open(file)
            // available() is taken as the full size and read in a single call.
            val size = inStream.available()
            buffer = ByteArray(size)
            inStream.read(buffer)
            inStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // If opening or reading the asset throws, buffer stays null and this !! throws.
        return String(buffer!!)
    }


    /**
     * onState gets one of the STATE_ strings; onComplete or onFail ends a run.
     */
    interface InitCallback {
        fun onComplete()
        fun onFail()
        fun onState(stateType: String)
    }

    companion object {
        private var instance: Settings? = null
        private var context: Context? = null

        val STATE_COMPARE_VERSION = "compareVersion"
        val STATE_SETTINGS_REQUIRE_UPGRADE = "settingsRequireUpgrade"
        val STATE_SETTINGS_READY = "settingsReady"
        /**
         * Same string as STATE_SETTINGS_READY, so a listener cannot tell these two apart.
         */
        val STATE_COMPLETE = "settingsReady"
        private val LOG_TAG = "pbSettings"

        /**
         * Throws ExceptionInInitializerError until initInstance has given a Context; otherwise it
         * returns a non-null instance despite the nullable type.
         */
        fun instance(): Settings? {
            if (instance == null) {
                if (context == null) {
                    throw ExceptionInInitializerError()
                }
                instance = Settings(context!!)

            }

            return instance
        }


        val hasInstance: Boolean
            get() = instance != null

        /**
         * The saved Context is kept, so the next instance() call builds a fresh Settings with
         * empty caches.
         */
        fun clearInstance() {
            instance = null
        }


        /**
         * Does nothing if an instance already exists, but keeps the context, so that instance()
         * can build a new Settings after clearInstance.
         */
        fun initInstance(context: Context) {
            this.context = context
            if (instance == null) {
                instance = Settings(context)
            }
        }


        /**
         * Same locale rule as the language getter, used when no language has been saved.
         */
        val defaultLang: String
            get() = if (Locale.getDefault().language == Localization.Langs.LANG_RU)
                Localization.Langs.LANG_RU
            else
                Localization.Langs.LANG_EN
    }
}
