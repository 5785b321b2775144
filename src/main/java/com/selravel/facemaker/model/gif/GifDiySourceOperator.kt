/*
 * Stores and reads DiyGifSourceInfo records in the tb_gif_source_file table and reports each
 * outcome through a ResultCallback, using code 0 for success and -6 for the failures the code
 * detects. Each public method hands a DBTaskKt to the bound DataBaseModel. The runOnDB block reads
 * or writes the table and returns a value, and the runOnUI block receives that value and turns it
 * into a callback. insert runs judgeCanInsert first, so a row is written only when no stored row
 * has the same uri.
 */
package com.selravel.facemaker.model.gif

import android.content.ContentValues
import android.database.Cursor
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.db.DBTaskKt
import com.selravel.facemaker.model.db.DataBaseModel

class GifDiySourceOperator {

    /**
     * Every public method submits its work through this model, obtained via the bindModel
     * delegate.
     */
    private val databaseModel by bindModel(DataBaseModel::class.java)

    /**
     * Rows come back in descending id order, so the highest id comes first. An empty table still
     * reports code 0, with an empty list.
     */
    fun list(listener: ResultCallback<List<DiyGifSourceInfo>>) {
        databaseModel.submitDBTask<List<DiyGifSourceInfo>>(
            DBTaskKt<List<DiyGifSourceInfo>>().runOnDB { db ->
                val list = ArrayList<DiyGifSourceInfo>()
                val cursor = db.rawQuery(
                    "select * from tb_gif_source_file order by id desc",
                    null
                )
                // The cursor starts before the first row, so moveToNext visits every row exactly
                // once and stops returning true after the last one.
                while (cursor.moveToNext()) {
                    list.add(createGifSourceInfo(cursor))
                }
                cursor.close()
                list
            }.runOnUI {
                listener.onResult(0, it, "")
            }
        )
    }

    /**
     * At most the first matching row is read. When no row matches, the callback gets -6 and null
     * instead of an entity.
     */
    fun findById(id: Long, listener: ResultCallback<DiyGifSourceInfo>) {
        databaseModel.submitDBTask<DiyGifSourceInfo>(
            DBTaskKt<DiyGifSourceInfo>().runOnDB {
                val cursor = it.rawQuery(
                    "select * from tb_gif_source_file where id = $id",
                    null
                )
                val info: DiyGifSourceInfo? = if (cursor.moveToFirst()) createGifSourceInfo(cursor) else null
                cursor.close()
                info
            }.runOnUI {
                if (it != null) {
                    listener.onResult(0, it, "success")
                    return@runOnUI
                }
                listener.onResult(-6, null, "未找到数据")
            }
        )
    }

    fun insert(diyGifSourceInfo: DiyGifSourceInfo, listener: ResultCallback<DiyGifSourceInfo>) {
        judgeCanInsert(diyGifSourceInfo.uri, OnHttpResult<Void>().onResultSuccess {
            databaseModel.submitDBTask<Long>(
                DBTaskKt<Long>().runOnDB {
                    val values = ContentValues()
                    // An id of -1 leaves the column out so the database assigns one. Any other id,
                    // for example 5, is written as given.
                    if (diyGifSourceInfo.id != -1L) {
                        values.put("id", diyGifSourceInfo.id)
                    }
                    values.put("type", diyGifSourceInfo.type)
                    values.put("uri", diyGifSourceInfo.uri)
                    values.put("crt_dt", diyGifSourceInfo.crtDt)
                    values.put("opt_dt", diyGifSourceInfo.optDt)
                    it.insert("tb_gif_source_file", null, values)
                }.runOnUI {
                    // SQLiteDatabase.insert returns -1 on error. Otherwise the new row id is
                    // copied onto the entity, so the caller receives the id that was stored.
                    if (it!! == -1L) {
                        listener.onResult(-6, null, "插入失败")
                    } else {
                        diyGifSourceInfo.id = it
                        listener.onResult(0, diyGifSourceInfo, "insert success")
                    }
                }
            )
        }.onResultFailed {
            // A refusal from judgeCanInsert is passed on with its own code and message, for
            // example -6 when the uri already exists.
            listener.onResult(it.code, null, it.msg)
        })
    }

    fun judgeCanInsert(uri: String, listener: ResultCallback<Void>) {
        databaseModel.submitDBTask<Boolean>(
            DBTaskKt<Boolean>().runOnDB {
                // The uri is passed as a bound argument, and the count is a single number in the
                // first column of the only row.
                val cursor = it.rawQuery(
                    "select count(*) from tb_gif_source_file where uri = ?",
                    arrayOf(uri)
                )
                cursor.moveToFirst()
                // Insertion goes ahead only when no row has this uri yet.
                val res = cursor.getLong(0) == 0L
                cursor.close()
                res
            }.runOnUI {
                if (it!!) {
                    listener.onResult(0, null, "can insert")
                } else {
                    listener.onResult(-6, null, "已存在该数据")
                }
            }
        )

    }

    /**
     * Only type, uri and opt_dt are written, so crt_dt and id keep their stored values. The update
     * counts as successful when at least one row with this id changed.
     */
    fun update(diyGifSourceInfo: DiyGifSourceInfo, listener: ResultCallback<DiyGifSourceInfo>) {
        databaseModel.submitDBTask<Boolean>(
            DBTaskKt<Boolean>().runOnDB {
                val values = ContentValues()
                values.put("type", diyGifSourceInfo.type)
                values.put("uri", diyGifSourceInfo.uri)
                values.put("opt_dt", diyGifSourceInfo.optDt)

                it.update(
                    "tb_gif_source_file",
                    values,
                    "id = ?",
                    arrayOf(diyGifSourceInfo.id.toString())
                ) > 0
            }.runOnUI {
                if (it!!) {
                    listener.onResult(0, diyGifSourceInfo, "更新成功")
                } else {
                    listener.onResult(-6, null, "更新失败")
                }
            }
        )
    }

    fun delete(id: Long, listener: ResultCallback<Void>) {
        databaseModel.submitDBTask<Boolean>(
            DBTaskKt<Boolean>().runOnDB {
                // Deleting an id that has no row affects zero rows, which is reported as -6 with
                // the delete_failed string.
                it.delete("tb_gif_source_file", "id = ?", arrayOf(id.toString())) > 0
            }.runOnUI {
                if (it == true) {
                    listener.onResult(0, null, app.getString(R.string.delete_success))
                } else {
                    listener.onResult(-6, null, app.getString(R.string.delete_failed))
                }
            }
        )
    }

    /**
     * Columns are looked up by name rather than position, so the mapping matches the select *
     * queries. Constructor order is id, type, uri, crtDt, optDt.
     */
    private fun createGifSourceInfo(cursor: Cursor): DiyGifSourceInfo {
        val id = cursor.getLong(cursor.getColumnIndex("id"))
        val uri = cursor.getString(cursor.getColumnIndex("uri"))
        val type = cursor.getInt(cursor.getColumnIndex("type"))
        val crtDt = cursor.getLong(cursor.getColumnIndex("crt_dt"))
        val optDt = cursor.getLong(cursor.getColumnIndex("opt_dt"))
        return DiyGifSourceInfo(id, type, uri, crtDt, optDt)
    }
}
