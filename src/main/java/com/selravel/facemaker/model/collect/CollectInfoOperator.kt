/*
 * Stores collected URLs in the table tb_collect_file and reads them back, running every query as a
 * DataBaseModel task. The SQL runs in a runOnDB block, and its result goes to the caller's
 * ResultCallback from runOnUI. A row's id is the MD5 of its URL, so insert, isUriExist and delete
 * all find a row by hashing the same string. insert first asks judgeCanInsert whether that id
 * already has a row, and it writes only when that check succeeds. isUriExist reuses the same check
 * and turns its success or failure into false or true.
 */
package com.selravel.facemaker.model.collect

import android.content.ContentValues
import android.database.Cursor

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.Md5Util
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.model.db.DBTaskKt
import com.selravel.facemaker.model.db.DataBaseModel

class CollectInfoOperator {
    private val databaseModel: DataBaseModel by bindModel(DataBaseModel::class.java)

    /**
     * 获取所有收藏信息
     */
    fun list(listener: ResultCallback<List<CollectInfo>>) {
        databaseModel.submitDBTask(
            DBTaskKt<ArrayList<CollectInfo>>()
                .runOnDB {
                    val list = ArrayList<CollectInfo>()
                    // Rows come back newest first by crt_dt, which insert sets to the current time
                    // in milliseconds.
                    val cursor = it.rawQuery("select * from tb_collect_file order by crt_dt desc", null)
                    while (cursor.moveToNext()) {
                        list += createCollectInfo(cursor)
                    }
                    cursor.close()
                    list
                }
                .runOnUI { list ->
                    listener.onResult(0, list, "")
                }
        )
    }

    private fun createCollectInfo(cursor: Cursor): CollectInfo {
        // Only id and url are read here; crt_dt is used just for ordering in list.
        val id = cursor.getString(cursor.getColumnIndex("id"))
        val url = cursor.getString(cursor.getColumnIndex("url"))
        return CollectInfo(id, url)
    }

    /**
     * 收藏一条url
     */
    fun insert(uri: String, listener: ResultCallback<CollectInfo>) {
        val id = Md5Util.md5(uri)
        // A failure from the duplicate check reaches onResultFailed and is passed on with its own
        // code and message, so a repeated URL yields -6.
        judgeCanInsert(id, OnHttpResult<Void>()
            .onResultSuccess { _ ->
                databaseModel.submitDBTask(
                    DBTaskKt<Boolean>()
                        .runOnDB { db ->
                            val values = ContentValues()
                            values.put("id", id)
                            values.put("url", uri)
                            values.put("crt_dt", System.currentTimeMillis())
                            // SQLiteDatabase.insert returns the new row id, or -1 on error, so a
                            // positive value means the row was written.
                            db.insert("tb_collect_file", null, values) > 0
                        }
                        .runOnUI {
                            if (it!!) {
                                listener.onResult(0, CollectInfo(id, uri), "insert success")
                            } else {
                                listener.onResult(-6, null, "插入失败")
                            }
                        }
                )
            }
            .onResultFailed {
                listener.onResult(it.code, null, it.msg)
            })
    }

    /**
     * 判断url是否已经收藏过
     */
    private fun judgeCanInsert(id: String, listener: ResultCallback<Void>) {
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB {
                    val cursor = it.rawQuery("select count(*) from tb_collect_file where id = ?", arrayOf(id))
                    cursor.moveToFirst()
                    // The count is compared with exactly 1. For example, a count of 0 gives true
                    // and the insert is allowed, while a count of 1 gives false.
                    val canInsert = cursor.getLong(0) != 1L
                    cursor.close()
                    canInsert
                }
                .runOnUI {
                    if (it!!) {
                        listener.onResult(0, null, "can insert")
                    } else {
                        listener.onResult(-6, null, "已收藏该表情")
                    }
                }
        )
    }

    fun isUriExist(uri: String?, listener: ResultCallback<Boolean>) {
        // Both a null and an empty uri report code -1 with null data and never touch the database.
        uri?.let {
            if (it.isEmpty()) {
                listener.onResult(-1, null, "uri为空")
            } else {
                val id = Md5Util.md5(uri)
                judgeCanInsert(id, OnHttpResult<Void>()
                    .onResultSuccess {
                        // A successful check means no row has this id, so the URL is reported as
                        // not collected, with code 0.
                        listener.onResult(0, false, "未收藏")
                    }
                    .onResultFailed {
                        // The check fails only when a matching row exists, so failure is reported
                        // as collected, still with code 0 rather than an error.
                        listener.onResult(0, true, "已收藏")
                    })
            }
        } ?: listener.onResult(-1, null, "uri为空")
    }

    /**
     * 删除某条url
     */
    fun delete(uri: String, listener: ResultCallback<Void>) {
        val id = Md5Util.md5(uri)
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB { db ->
                    db.delete("tb_collect_file", "id = ?", arrayOf(id)) > 0
                }
                .runOnUI {
                    // delete returns the number of rows removed, so a URL that was never collected
                    // gives 0 and reports -6.
                    if (it == true) {
                        listener.onResult(0, null, app.getString(R.string.delete_success))
                    } else {
                        listener.onResult(-6, null, "删除失败")
                    }
                }
        )
    }

}
