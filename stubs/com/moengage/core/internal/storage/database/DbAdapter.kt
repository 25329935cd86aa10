// Stand-in for the SDK core (the host), not part of this module: one SQLite database of an SDK
// instance, holding the tables of the modules.
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.storage.database.contract.DDL_UNIVERSAL_LINK_DATA_POINTS

class DbAdapter(context: Context, databaseName: String) {

    private val helper = object : SQLiteOpenHelper(context, databaseName, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(DDL_UNIVERSAL_LINK_DATA_POINTS)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun insert(tableName: String, contentValues: ContentValues): Long =
        helper.writableDatabase.insert(tableName, null, contentValues)

    fun query(tableName: String, queryParams: QueryParams): Cursor? = with(queryParams) {
        helper.readableDatabase.query(
            tableName, projection, whereClause?.selection, whereClause?.selectionArgs,
            groupBy, having, orderBy, if (limit >= 0) limit.toString() else null
        )
    }

    fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause): Int =
        helper.writableDatabase.update(tableName, contentValues, whereClause.selection, whereClause.selectionArgs)

    fun delete(tableName: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(tableName, whereClause?.selection, whereClause?.selectionArgs)

    fun deleteAll(tableName: String): Int = delete(tableName, null)
}
