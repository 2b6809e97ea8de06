/*
 * Collects the string constants used as names for stored settings, user fields, service flags and
 * the local library and localization file names. Code refers to these entries through the constant
 * names, so changing a value changes which entry gets used everywhere, while renaming a constant
 * leaves the stored data untouched.
 */
package org.talvalio.hunters.storage

object Config {
    val USER_INFO = "userInfo"
    val SETTINGS = "settings"
    val BASE_PATH = "basePath"
    val RELATIVE_LIB_PATH = "relativeLibPath"
    val RELATIVE_LOCALIZATION_PATH = "relativeLocalizationPath"
    val INDEXER_VERSION = "indexerVersion"
    val FILE_LIBRARY = "fileLibrary"
    val FILE_LOCALIZATION = "fileLocalization"

    val MONEY = "money"
    val LEVEL = "level"
    val FOOD = "food"
    val EXPERIENCE = "experience"
    val USER = "user"
    val PASSWORD = "password"

    val VERSION_CODE = "version_code"
    val GOOGLE_SERVICES_RESULT_CODE = "google_services_result_code"
    val GOOGLE_SERVICES_UNAVAILABLE_MESSAGE_SHOWN = "google_services_unavailable_message_shown"

    /**
     * These are the local file names for the library JSON and the localization JSON.
     */
    val LOCAL_LIB_FILE = "lib.json"
    val LOCAL_LOCALIZATION_FILE = "localization.json"

    val SELECTED_LOCALIZATION = "selectedLocalization"

    val AUTO_WITHDRAWAL = "auto_withdrawal_parameter"

    val APP_URL = "app_url"

    val AVAILABLE_VIDEO_AMOUNT = "availableVideoAmount"

    val GAME_2048_ID = "game2048Id"

    val USER_ID = "user_id"
    val TOKEN = "token"

    val VKONTAKTE_ID = "vkontakte_id"

    val BALANCE = "balance"

    val ADCEL_IS_AVAILABLE = "adcel_is_available"

    val PHONE_CONFIRMED = "phone_confirmed"
}
