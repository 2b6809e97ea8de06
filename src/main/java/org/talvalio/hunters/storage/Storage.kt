package org.talvalio.hunters.storage

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON

/**
 * Entries of the app's preferences under the names in Config. Ints and Strings are kept as such,
 * other objects as JSON text.
 */
object Storage {

    fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(Config.SETTINGS, Context.MODE_PRIVATE)

    fun save(context: Context, key: String, value: Any?) {
        val editor = getPreferences(context).edit()
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is String -> editor.putString(key, value)
            else -> editor.putString(key, JSON.toJSONString(value))
        }
        editor.apply()
    }

    fun load(context: Context, key: String): Any? = getPreferences(context).all[key]

    fun load(context: Context, key: String, defaultValue: String): String = load(context, key) as String? ?: defaultValue
}
