/*
 * Manages user-made emoji files by wrapping a lazily created database operator and relaying each
 * result to the caller's callback. After a successful insert or delete, the caller's callback runs
 * first and then every registered list-change listener is told of the new item or removed id. A
 * successful delete also removes the file from disk and uncollects its path.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.diy.DiyEmojInfo
import com.selravel.facemaker.model.collect.CollectModel

import java.io.File

class DiyEmojModel: BaseModel() {

    private val dbOperator: DiyFileDBOperator by lazy { DiyFileDBOperator() }

    private val collectModel by bindModel(CollectModel::class.java)

    private val listeners = arrayListOf<OnDiyEmojListChangeListener>()

    interface OnDiyEmojListChangeListener {
        fun onCreate(emojInfo: DiyEmojInfo)

        fun onDelete(id: Int)
    }

    fun list(listener: ResultCallback<List<DiyEmojInfo>>) {
        dbOperator.list(listener)
    }

    fun addDiyFile(filePath: String, listener: ResultCallback<DiyEmojInfo>) {
        dbOperator.insert(filePath, OnHttpResult<DiyEmojInfo>().onResultSuccess {
            listener.onResult(it.code, it.t, it.msg)
            listeners.forEach { lis ->
                lis.onCreate(it.t!!)
            }
        }.onResultFailed {
            listener.onResult(it.code, it.t, it.msg)
        })
    }

    fun deleteDiyFile(diyEmojInfo: DiyEmojInfo, listener: ResultCallback<Void>?) {
        dbOperator.delete(diyEmojInfo.id!!, OnHttpResult<Void>().onResultSuccess {
            val filePath = diyEmojInfo.filePath!!
            // The file is removed only after the database delete succeeds, and a missing file is
            // skipped.
            File(filePath).apply { if (this.exists()) this.delete() }
            // Its failure callback is empty, so a failed uncollect does not change the result
            // reported for the delete.
            collectModel.uncollectImg(filePath, OnHttpResult<Void>().onResultFailed { })

            listener?.onResult(it.code, it.t, it.msg)
            listeners.forEach { lis ->
                lis.onDelete(diyEmojInfo.id!!)
            }
        }.onResultFailed {
            listener?.onResult(it.code, it.t, it.msg)
        })
    }

    /**
     * 注册监听
     */
    fun registerOnDiyEmojListChangeListener(listener: OnDiyEmojListChangeListener) {
        // Duplicates are kept, so a listener added twice is notified twice and needs two removals.
        listeners.add(listener)
    }

    /**
     * 解除监听
     */
    fun unregisterOnDiyEmojListChangeListener(listener: OnDiyEmojListChangeListener) {
        listeners.remove(listener)
    }

}
