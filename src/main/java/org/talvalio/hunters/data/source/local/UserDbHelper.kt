package org.talvalio.hunters.data.source.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.talvalio.hunters.data.source.local.UserContract.UserInfoEntry

/**
 * Opens the local user database: one table of name/value rows, one row per field name.
 */
class UserDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE " + UserInfoEntry.TABLE_NAME + " (" +
                UserInfoEntry._ID + " INTEGER PRIMARY KEY, " +
                UserInfoEntry.COLUMN_NAME_FIELD_NAME + " TEXT UNIQUE, " +
                UserInfoEntry.COLUMN_NAME_FIELD_VALUE + " TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DATABASE_NAME = "user.db"
        private const val DATABASE_VERSION = 1
    }
}
