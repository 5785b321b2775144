package com.selravel.facemaker.model.config

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.db.DBTaskKt
import com.selravel.facemaker.model.db.DataBaseModel

class NoticeOperator {
    private val databaseModel : DataBaseModel by bindModel(DataBaseModel::class.java)

    fun list(listener: ResultCallback<List<NoticeInfo>>) {
        databaseModel.submitDBTask(
            DBTaskKt<ArrayList<NoticeInfo>>()
                .runOnDB {
                    val result = ArrayList<NoticeInfo>()
                    val cur = it.rawQuery("select * from tb_notice order by crt_dt desc", null)
                    while (cur.moveToNext()) {
                        result.add(cur.toNoticeInfo())
                    }
                    cur.close()
                    result
                }
                .runOnUI { listener.onResult(0, it, "") }
        )
    }

    fun countUnRead(listener: ResultCallback<Int>) {
        databaseModel.submitDBTask(
            DBTaskKt<Int>()
                .runOnDB {
                    val cur = it.rawQuery("select count(*) from tb_notice where read = 0", null)
                    // count(*) always yields exactly one row, so moveToFirst succeeds even on an
                    // empty table.
                    cur.moveToFirst()
                    val count = cur.getLong(0)
                    cur.close()
                    count.toInt()
                }
                .runOnUI {
                    listener.onResult(0, it!!, "")
                }
        )
    }

    fun read(noticeInfo: NoticeInfo, listener: ResultCallback<NoticeInfo>) {
        // The flag is set in memory before the write, so it stays true even when the update
        // matches no row.
        noticeInfo.read = true
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB {
                    val values = ContentValues().apply {
                        put("read", if (noticeInfo.read) 1 else 0)
                    }
                    // Succeeds only if at least one row with this id was changed.
                    it.update("tb_notice", values, "id = ?", arrayOf(noticeInfo.id!!)) > 0
                }
                .runOnUI {
                    if (it!!) {
                        listener.onResult(0, noticeInfo, "更新成功")
                    } else {
                        listener.onResult(-6, null, "更新失败")
                    }
                }
        )
    }

    /**
     * An empty or null id fails at once with -6. Otherwise a stored notice is updated, and a
     * missing one is inserted.
     */
    fun syncToDb(noticeInfo: NoticeInfo, listener: ResultCallback<NoticeInfo>) {
        if(TextUtils.isEmpty(noticeInfo.id)) {
            listener.onResult(-6, null, "id不能为空")
        } else {
            exist(noticeInfo.id!!, OnHttpResult<Void>().onResultSuccess {
                update(noticeInfo, listener)
            }.onResultFailed {
                insert(noticeInfo, listener)
            })
        }
    }

    private fun insert(info : NoticeInfo, listener : ResultCallback<NoticeInfo>) {
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB {
                    val values = ContentValues().apply {
                        put("id", info.id!!)
                        put("notice_title", info.noticeTitle!!)
                        put("notice_content", info.noticeContent)
                        put("uri", info.uri)
                        // The time is in epoch milliseconds. list() sorts newest first by this
                        // column.
                        put("crt_dt", System.currentTimeMillis())
                        put("read", if (info.read) 1 else 0)
                    }
                    // SQLiteDatabase.insert returns -1 on error.
                    it.insert("tb_notice", null, values) != -1L
                }
                .runOnUI {
                    if (it!!) {
                        listener.onResult(0, info, "")
                    } else {
                        listener.onResult(-6, null, "插入失败")
                    }
                }
        )
    }

    private fun update(info : NoticeInfo, listener: ResultCallback<NoticeInfo>) {
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB {
                    val values = ContentValues().apply {
                        put("notice_title", info.noticeTitle!!)
                        put("notice_content", info.noticeContent)
                        put("uri", info.uri)
                        // Resetting crt_dt moves a synced notice to the top of list(). The read
                        // column is left as it was.
                        put("crt_dt", System.currentTimeMillis())
                    }
                    it.update("tb_notice", values, "id = ?", arrayOf(info.id!!)) > 0
                }
                .runOnUI {
                    if (it!!) {
                        listener.onResult(0, info, "更新成功")
                    } else {
                        listener.onResult(-6, null, "更新失败")
                    }
                }
        )
    }

    fun resetState(listener: ResultCallback<Void>) {
        databaseModel.submitDBTask(
            DBTaskKt<Void>()
                .runOnDB {
                    // Marks every notice unread.
                    it.execSQL("update tb_notice set read = 0")
                    null
                }
                .runOnUI {
                    listener.onResult(0, null, "")
                }
        )
    }

    private fun exist(id : String, listener: ResultCallback<Void>) {
        databaseModel.submitDBTask(
            DBTaskKt<Boolean>()
                .runOnDB {
                    val cur = it.rawQuery("select count(*) from tb_notice where id = ?", arrayOf(id))
                    cur.moveToFirst()
                    // Only a count of exactly one counts as existing. Zero or duplicates report
                    // -5, which sends syncToDb down the insert path.
                    val flag = cur.getLong(0) == 1L
                    cur.close()
                    flag
                }
                .runOnUI {
                    if (it!!) {
                        listener.onResult(0, null, "已存在该数据")
                    } else {
                        listener.onResult(-5, null, "不存在该数据")
                    }
                }
        )
    }

    /**
     * Relies on the "select *" rows in list() carrying every named column.
     */
    private fun Cursor.toNoticeInfo() = NoticeInfo(
        id = getString(getColumnIndex("id")),
        noticeTitle = getString(getColumnIndex("notice_title")),
        noticeContent = getString(getColumnIndex("notice_content")),
        uri = getString(getColumnIndex("uri")),
        read = getInt(getColumnIndex("read")) != 0
    )
}
