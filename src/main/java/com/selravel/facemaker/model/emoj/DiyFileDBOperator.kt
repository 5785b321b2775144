/*
 * Stores and reads DIY emoji file paths in the tb_diy_file table through DataBaseModel tasks and
 * reports each outcome to a ResultCallback. Every public method builds a DBTaskKt whose runOnDB
 * block does the SQL work and returns a value that the runOnUI block receives and turns into a
 * callback: code 0 on success, -6 on failure. createDiyEmojInfo turns one cursor row into a
 * DiyEmojInfo for list.
 */
package com.selravel.facemaker.model.emoj

import android.content.ContentValues
import android.database.Cursor
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.diy.DiyEmojInfo
import com.selravel.facemaker.model.db.DBTaskKt
import com.selravel.facemaker.model.db.DataBaseModel

class DiyFileDBOperator {

    /**
     * Obtained through the bindModel delegate; all three operations go through its submitDBTask.
     */
    private val databaseModel by bindModel(DataBaseModel::class.java)

    /**
     * Returns every row, newest id first; an empty table gives an empty list with code 0, because
     * this path never reports a failure code.
     */
    fun list(listener: ResultCallback<List<DiyEmojInfo>>) {
        databaseModel.submitDBTask(DBTaskKt<ArrayList<DiyEmojInfo>>().runOnDB {
            val infoList = arrayListOf<DiyEmojInfo>()
            val cursor = it.rawQuery("select * from tb_diy_file order by id desc", null)
            while (cursor.moveToNext()) {
                infoList.add(createDiyEmojInfo(cursor))
            }
            cursor.close()
            infoList
        }.runOnUI {
            listener.onResult(0, it, "")
        })
    }

    /**
     * Reads the id and file_path columns of the row the cursor is on, so the caller must already
     * have moved the cursor onto a valid row.
     */
    private fun createDiyEmojInfo(cursor: Cursor): DiyEmojInfo {
        return cursor.run {
            val id = getInt(getColumnIndex("id"))
            val filePath = getString(getColumnIndex("file_path"))
            DiyEmojInfo(id, filePath)
        }
    }

    /**
     * SQLiteDatabase.insert returns the new row id or -1, so a result above 0 means the row was
     * written; otherwise the block returns null, which the UI step turns into -6 "db error".
     */
    fun insert(filePath: String, listener: ResultCallback<DiyEmojInfo>) {
        databaseModel.submitDBTask(DBTaskKt<Int>().runOnDB {
            val contentValues = ContentValues().apply {
                put("file_path", filePath)
            }
            if (it.insert("tb_diy_file", null, contentValues) > 0) {
                // id of the row just inserted, -1 if it could not be read
                val cursor = it.rawQuery("select last_insert_rowid() from tb_diy_file", null)
                val id = if (cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    -1
                }
                cursor.close()
                id
            } else {
                null
            }
        }.runOnUI {
            // An id of -1 (row written but id not read) still counts as success and reaches the
            // listener as DiyEmojInfo(-1, filePath).
            if (it != null) {
                listener.onResult(0, DiyEmojInfo(it, filePath), "insert success")
            } else {
                listener.onResult(-6, null, "db error")
            }
        })
    }

    /**
     * Success means at least one row was removed, so deleting an id that is not in the table
     * reports delete_failed with code -6.
     */
    fun delete(id: Int, listener: ResultCallback<Void>) {
        databaseModel.submitDBTask(DBTaskKt<Boolean>().runOnDB {
            it.delete("tb_diy_file", "id = ?", arrayOf(id.toString())) > 0
        }.runOnUI {
            if (it == true) {
                listener.onResult(0, null, app.getString(R.string.delete_success))
            } else {
                listener.onResult(-6, null, app.getString(R.string.delete_failed))
            }
        })
    }
}
