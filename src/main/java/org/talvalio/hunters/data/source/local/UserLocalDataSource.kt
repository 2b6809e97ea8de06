/*
 * Stores user settings (user id, auth token and language) as rows of a user table, one row per
 * field name, through a database helper. Each save opens the database, writes with INSERT OR
 * REPLACE and closes it. Each get queries by field name, closes the database and reports the value
 * through the callback before returning. One shared instance comes from getInstance.
 */
package org.talvalio.hunters.data.source.local

import android.content.Context
import org.talvalio.hunters.data.source.UserDataSource

class UserLocalDataSource private constructor(context: Context) : UserDataSource {
    private val mUserDbHelper: UserDbHelper


    init {
        mUserDbHelper = UserDbHelper(context)
    }

    /**
     * Writes two rows, opening and closing the database once for each.
     */
    fun saveUserAuth(userId: String, authToken: String) {
        saveUserId(userId)
        saveAuthToken(authToken)
    }

    fun saveAuthToken(token: String) {
        saveField("authToken", token)
    }

    private fun saveUserId(userId: String) {
        saveField("userId", userId)
    }

    fun getUserId(callback: UserDataSource.LoadFieldCallback) {
        getField("userId", callback)
    }

    fun saveLanguage(lang: String) {
        saveField("language", lang)
    }

    fun getLanguage(callback: UserDataSource.LoadFieldCallback) {
        getField("language", callback)
    }

    fun getAuthToken(callback: UserDataSource.LoadFieldCallback) {
        getField("authToken", callback)
    }

    private fun saveField(field: String, value: String) {
        val db = mUserDbHelper.readableDatabase
        val sql = "INSERT or replace INTO user (" +
                "field" +
                ", " + "value" + ")" +
                "  VALUES (?, ?);"
        // Field and value are bound as arguments, not concatenated into the SQL, so quotes in a
        // token cannot alter the statement.
        db.execSQL(sql, arrayOf<Any>(field, value))
        db.close()
    }

    private fun getField(field: String, callback: UserDataSource.LoadFieldCallback) {
        var value: String? = null
        val db = mUserDbHelper.readableDatabase

        val projection = arrayOf("field", "value")


        val selection = "field" + " = ?"
        val selectionArgs = arrayOf(field)

        // Only the first matching row is read, even if several rows share the field name.
        val c = db.query("user", projection, selection, selectionArgs, null, null, null)
        if (c != null && c.count > 0) {
            if (c.moveToNext()) {
                c.getString(c.getColumnIndexOrThrow("field"))
                value = c.getString(c.getColumnIndexOrThrow("value"))
            }
        }
        if (c != null) {
            c.close()
        }
        db.close()

        // A missing row leads to onDataNotAvailable, and a stored value leads to onDataLoaded,
        // both on the calling thread.
        if (value == null) {
            callback.onDataNotAvailable()
        } else {
            callback.onDataLoaded(value)
        }
    }

    companion object {
        private var instance: UserLocalDataSource? = null

        /**
         * The context is used only on the first call; later calls return the same instance
         * whatever context they pass.
         */
        fun getInstance(context: Context): UserLocalDataSource {
            if (instance == null) {
                instance = UserLocalDataSource(context)
            }
            return instance as UserLocalDataSource
        }
    }
}
