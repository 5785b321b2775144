/*
 * Holds the group list from the latest home-config fetch and passes notice reads, counts and
 * resets to a NoticeOperator, pushing changes to registered OnNoticeListeners. A successful fetch
 * stores its notice through syncToDb and, once that reports code 0, recounts unread notices;
 * readNotice and resetState also recount after success. Listeners receive counts only through
 * notifyUnreadCount, so a screen that needs a starting value calls getUnreadCount itself.
 */
package com.selravel.facemaker.model.config

import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.entity.config.HomeConfigInfo
import com.selravel.facemaker.entity.config.JoinGroupInfo
import com.selravel.facemaker.entity.config.NoticeInfo

/**
 * The home config from the server (QQ groups, the latest notice) and the local notices.
 */
class ConfigModel : BaseModel() {

    private val noticeOperator = NoticeOperator()

    private val listeners = ArrayList<OnNoticeListener>()

    /**
     * From the last successful getHomeConfig; empty before.
     */
    var joinGroupList: List<JoinGroupInfo> = emptyList()
        private set

    /**
     * Fetches the home config, keeps its groups and stores its notice, then sends the new unread count.
     */
    fun getHomeConfig() {
        GetHomeConfigRequester(ResultCallback<HomeConfigInfo> { code, config, _ ->
            if (code != 0 || config == null) return@ResultCallback
            joinGroupList = config.joinGroupList
            // A config without a notice still updates the groups but starts no recount, so
            // listeners hear nothing.
            config.notice?.let { notice ->
                noticeOperator.syncToDb(notice, ResultCallback<NoticeInfo> { syncCode, _, _ ->
                    if (syncCode == 0) notifyUnreadCount()
                })
            }
        }).execute()
    }

    fun getUnreadCount(listener: ResultCallback<Int>) {
        noticeOperator.countUnRead(listener)
    }

    fun listNotice(listener: ResultCallback<List<NoticeInfo>>) {
        noticeOperator.list(listener)
    }

    fun readNotice(notice: NoticeInfo, listener: ResultCallback<NoticeInfo>?) {
        noticeOperator.read(notice, ResultCallback<NoticeInfo> { code, info, msg ->
            listener?.onResult(code, info, msg)
            if (code == 0) {
                // Iterates a copy so a listener may unregister itself or register another inside
                // the callback without a ConcurrentModificationException.
                ArrayList(listeners).forEach { it.onNoticeChange(notice) }
                notifyUnreadCount()
            }
        })
    }

    /**
     * Marks every notice unread again.
     */
    fun resetState(listener: ResultCallback<Void>?) {
        noticeOperator.resetState(ResultCallback<Void> { code, t, msg ->
            listener?.onResult(code, t, msg)
            if (code == 0) notifyUnreadCount()
        })
    }

    private fun notifyUnreadCount() {
        noticeOperator.countUnRead(ResultCallback<Int> { code, count, _ ->
            if (code == 0 && count != null) {
                ArrayList(listeners).forEach { it.onNoticeCountChange(count) }
            }
        })
    }

    fun registerOnNoticeListener(listener: OnNoticeListener) {
        // A second registration is ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregisterOnNoticeListener(listener: OnNoticeListener) {
        listeners.remove(listener)
    }

    interface OnNoticeListener {
        fun onNoticeCountChange(count: Int)
        fun onNoticeChange(notice: NoticeInfo)
    }
}
