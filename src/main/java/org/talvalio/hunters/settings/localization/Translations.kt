/*
 * Declares a private string map and an object of translation key names.
 */
package org.talvalio.hunters.settings.localization

class Translations {


    private var stringsMap: HashMap<String, String>? = null

    object Key {
        val T_APP_NAME = "T_APP_NAME"


    }
}
