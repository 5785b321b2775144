/*
 * Adapts two chained lambdas to DataBaseModel.DBTask: the first runs against the database and its
 * result is handed to the second on the UI thread. A step left unset does nothing, and runOnDB
 * then yields null.
 */
package com.selravel.facemaker.model.db

import android.database.sqlite.SQLiteDatabase

class DBTaskKt<T> : DataBaseModel.DBTask<T> {

    private var dbCallback: ((SQLiteDatabase) -> T?)? = null

    private var uiCallback: ((T?) -> Unit)? = null

    override fun runOnDB(database: SQLiteDatabase) = dbCallback?.invoke(database)

    override fun runOnUI(data: T?) {
        uiCallback?.invoke(data)
    }

    fun runOnDB(callback: (SQLiteDatabase) -> T?): DBTaskKt<T> {
        dbCallback = callback
        return this
    }

    fun runOnUI(callback: (T?) -> Unit): DBTaskKt<T> {
        uiCallback = callback
        return this
    }
}
