/*
 * Parses English and Russian string tables from one JSON document with fastjson and looks up keys
 * in the current language's table. initFromJson is the only way to build an instance; a missing
 * key yields the key itself or the given default.
 */
package org.talvalio.hunters.settings

import com.alibaba.fastjson.JSON
import java.util.HashMap

class Localization private constructor() {

    private var tObject: TranslationObject? = null
    private var currentLang = Langs.LANG_EN

    fun currentLang() = currentLang

    /**
     * Any value other than "ru" makes lookups use the English table.
     */
    fun changeLanguage(lang: String) {
        currentLang = lang

    }

    fun t(key: String) = translate(key)

    fun translate(key: String) = translate(key, key)

    fun translate(key: String, defaultValue: String) = getTranslationObject()[key] ?: defaultValue

    /**
     * If the parsed object or the chosen table is null, !! throws NullPointerException instead of
     * falling back to the default.
     */
    private fun getTranslationObject() = if (currentLang == Langs.LANG_RU) tObject?.ru!! else tObject?.en!!

    object Langs {
        internal val LANG_EN = "en"
        internal val LANG_RU = "ru"
    }

    class TranslationObject {
        var en: HashMap<String, String>? = null
        var ru: HashMap<String, String>? = null
    }

    companion object {
        fun initFromJson(content: String): Localization {
            val localization = Localization()
            localization.tObject = JSON.parseObject(content, TranslationObject::class.java)
            return localization
        }

    }
}
