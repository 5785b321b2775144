/*
 * Manages the user's GIF source records and sends change events to registered listeners, both for
 * sources and for made GIFs. Each source call goes to GifDiySourceOperator with an OnHttpResult.
 * Its success hook notifies the source listeners, and its finish hook passes code, value and
 * message back to the caller. Adding a source whose type is not 1 first copies the file on a
 * background task, then inserts the record on the UI thread. GIF events are not stored here;
 * callers trigger them with the public notify methods.
 */
package com.selravel.facemaker.model.gif

import android.net.Uri
import android.text.TextUtils
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.FileUtil
import com.selraren.mobile.jmvclibrary.utils.Md5Util
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.entity.tools.GifSourceType
import com.selravel.facemaker.model.SDModel
import java.io.File

class GifDiyModel : BaseModel() {

    private val sdModel by bindModel(SDModel::class.java)
    /**
     * Created lazily, so the operator is only built when the first source call needs it.
     */
    private val dbOperator: GifDiySourceOperator by lazy { GifDiySourceOperator() }
    /**
     * Plain lists with no duplicate check: registering the same listener twice makes it receive
     * each event twice.
     */
    private val onDiyGifSourceChangeListeners = arrayListOf<OnDiyGifSourceChangeListener>()
    private val onDiyGifChangeListeners = arrayListOf<OnDiyGifChangeListener>()

    fun listSourceFile(listener: ResultCallback<List<DiyGifSourceInfo>>) {
        dbOperator.list(listener)
    }

    fun findSourceById(id: Long, listener: ResultCallback<DiyGifSourceInfo>) {
        dbOperator.findById(id, listener)
    }

    fun addNewSource(uri: String?, @GifSourceType type: Int, listener: ResultCallback<DiyGifSourceInfo>?) {
        // A null or empty uri returns code -1 with no record. No operator call is made and no
        // listener hears anything.
        if (TextUtils.isEmpty(uri)) {
            listener?.onResult(-1, null, "uri不能为空")
            return
        }

        val info = DiyGifSourceInfo(type = type, uri = uri!!)
        val result = OnHttpResult<DiyGifSourceInfo>()
                .onResultSuccess {
                    // The success path expects the operator to hand back the stored record, since
                    // it.t is forced non-null here.
                    notifyInsertSource(it.t!!)
                }
                .onResultFailed {  }
                .onHandleFinish {
                    // The caller's callback is answered from this finish hook, not from the
                    // success hook.
                    listener?.onResult(it.code, it.t, it.msg)
                }

        // A type 1 source is stored with the uri exactly as given. Every other type is resolved to
        // a local file and copied first.
        if (type == 1) {
            dbOperator.insert(info, result)
        } else {
            val file = FileUtil.uriToFile(Uri.parse(uri), context)
            if (!file.exists()) {
                // Code -3 is returned when the uri does not resolve to an existing file. In that
                // case nothing is copied or stored.
                listener?.onResult(-3, null, "图片不存在")
                return
            }

            val extension = FileUtil.getExtension(file.name)
            val uriMd5 = Md5Util.md5(uri)
            // The copy is named from the MD5 of the picked uri, keeping the extension, e.g.
            // ".../a.png" becomes srcGifPath + "_" + md5(uri) + ".png", so pictures of the same
            // name from different folders get their own copies.
            val newPath = sdModel.srcGifPath + "_" + uriMd5 + "." + extension
            // copy the picture into the source folder off the UI thread, then store it
            AsyncTaskHelper.execute(AsyncTaskHelper.AsyncTaskKt<Void>()
                    .runInBackground {
                        val newFile = File(newPath)
                        // copyTo with overwrite=false throws if the target exists, so an existing
                        // copy of the same uri is reused.
                        if (!newFile.exists()) {
                            file.copyTo(newFile, false)
                        }
                        // The background step has no result, since the task is typed Void.
                        null
                    }
                    .runOnUI {
                        // This runs after the copy, so the stored uri is the copied path rather
                        // than the picked uri. deleteSource later treats that uri as a file path.
                        info.uri = newPath
                        dbOperator.insert(info, result)
                    }
            )
        }
    }

    /**
     * The caller only gets code and message. Listeners receive a copy of the updated record.
     */
    fun updateSource(diyGifSourceInfo: DiyGifSourceInfo, listener: ResultCallback<Void>) {
        dbOperator.update(diyGifSourceInfo, OnHttpResult<DiyGifSourceInfo>()
                .onResultSuccess {
                    notifyUpdateSource(it.t!!)
                }
                .onResultFailed {  }
                .onHandleFinish { listener.onResult(it.code, null, it.msg) })
    }

    fun deleteSource(diyGifSourceInfo: DiyGifSourceInfo, listener: ResultCallback<Void>) {
        // For type 0 the stored uri is taken as a file path, and that file is removed before the
        // record delete is requested.
        if (diyGifSourceInfo.type == 0) {
            val file = File(diyGifSourceInfo.uri)
            if (file.exists()) {
                file.delete()
            }
        }
        dbOperator.delete(diyGifSourceInfo.id, OnHttpResult<Void>()
                .onResultSuccess {
                    // Delete events carry only the id, taken from the passed record.
                    notifyDeleteSource(diyGifSourceInfo.id)
                }
                .onResultFailed {  }
                .onHandleFinish { listener.onResult(it.code, null, it.msg) })
    }

    private fun notifyInsertSource(diyGifSourceInfo: DiyGifSourceInfo) {
        for (listener in onDiyGifSourceChangeListeners) {
            // Each listener gets its own copy() of the record rather than the shared instance.
            listener.onCreate(diyGifSourceInfo.copy())
        }
    }

    private fun notifyUpdateSource(diyGifSourceInfo: DiyGifSourceInfo) {
        for (listener in onDiyGifSourceChangeListeners) {
            listener.onUpdate(diyGifSourceInfo.copy())
        }
    }

    private fun notifyDeleteSource(id: Long) {
        for (listener in onDiyGifSourceChangeListeners) {
            listener.onDelete(id)
        }
    }

    /**
     * ArrayList.add keeps call order, so listeners are notified in the order they registered.
     */
    fun registerOnDiyGifSourceChangeListener(listener: OnDiyGifSourceChangeListener) {
        onDiyGifSourceChangeListeners.add(listener)
    }

    fun unregisterOnDiyGifSourceChangeListener(listener: OnDiyGifSourceChangeListener) {
        // ArrayList.remove drops only the first matching entry, so a listener registered twice
        // stays once.
        onDiyGifSourceChangeListeners.remove(listener)
    }


    /**
     * Unlike source events, GIF events pass the caller's GifMadeInfo instance itself to every
     * listener.
     */
    fun notifyCreateGif(gifMadeInfo: GifMadeInfo) {
        for (listener in onDiyGifChangeListeners) {
            listener.onCreate(gifMadeInfo)
        }
    }

    fun notifyUpdateGif(gifMadeInfo: GifMadeInfo) {
        for (listener in onDiyGifChangeListeners) {
            listener.onUpdate(gifMadeInfo)
        }
    }

    fun notifyDeleteGif(gifMadeInfo: GifMadeInfo) {
        for (listener in onDiyGifChangeListeners) {
            listener.onDelete(gifMadeInfo)
        }
    }

    fun registerOnDiyGifChangeListener(listener: OnDiyGifChangeListener) {
        onDiyGifChangeListeners.add(listener)
    }

    fun unregisterOnDiyGifChangeListener(listener: OnDiyGifChangeListener) {
        onDiyGifChangeListeners.remove(listener)
    }

    /**
     * on diy gif change listener
     */
    interface OnDiyGifChangeListener {
        fun onCreate(gifMadeInfo: GifMadeInfo)

        fun onUpdate(gifMadeInfo: GifMadeInfo)

        fun onDelete(gifMadeInfo: GifMadeInfo)
    }

    /**
     * on diy gif source change listener
     */
    interface OnDiyGifSourceChangeListener {

        fun onCreate(diyGifSourceInfo: DiyGifSourceInfo)

        fun onUpdate(diyGifSourceInfo: DiyGifSourceInfo)

        /**
         * Only the id is given, because the deleted record is not passed along.
         */
        fun onDelete(id: Long)

    }

}
