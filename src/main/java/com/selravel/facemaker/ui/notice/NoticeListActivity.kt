/*
 * Shows the notice list from ConfigModel; tapping a notice marks it read if it was unread and
 * opens it in a dialog that can offer to open its uri. onCreate sets up the RecyclerView, then
 * wires the click handler and the ConfigModel listener, then requests the list. The listener
 * copies changed read flags into the adapter's items, and onDestroy removes it. The empty-state
 * text is updated in the request's finish handler.
 */
package com.selravel.facemaker.ui.notice

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.config.ConfigModel

class NoticeListActivity: UMBaseActivity() {

    private val noDataView: TextView by bindView(R.id.no_data_view)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    private val configModel: ConfigModel by bindModel(ConfigModel::class.java)

    /**
     * Matches notices by id and copies only the read flag. Both ids are asserted non-null, so an
     * item or update without an id throws here. Reassigning data hands the updated list back to
     * the adapter.
     */
    private val onNoticeListener = object : ConfigModel.OnNoticeListener {
        override fun onNoticeChange(notice: NoticeInfo) {
            val data = adapter.data
            for (information in data) {
                if (information.id!! == notice.id!!) {
                    information.read = notice.read
                }
            }
            adapter.data = data
        }

        // Count changes are ignored on this screen.
        override fun onNoticeCountChange(count: Int) {
        }

    }

    override fun getLayoutResId(): Int = R.layout.activity_notice_list

    /**
     * Created on first use, which is initView in onCreate.
     */
    private val adapter: NoticeAdapter by lazy { NoticeAdapter(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        registerListener()
        initData()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    private fun registerListener() {
        // readNotice gets no callback, so the dialog opens at once. The row's styling changes only
        // when ConfigModel reports the change through onNoticeChange.
        adapter.onItemClickListener = {
            if (!it.read) {
                configModel.readNotice(it, null)
            }
            showNotice(it)
        }
        configModel.registerOnNoticeListener(onNoticeListener)
    }

    /**
     * Unregistering stops the model from calling back into this finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        configModel.unregisterOnNoticeListener(onNoticeListener)
    }

    private fun initData() {
        configModel.listNotice(OnHttpResult<List<NoticeInfo>>()
            .onResultSuccess {
                adapter.data = it.t
            }
            .onHandleFinish {
                refreshNoDataView()
            }
        )
    }

    /**
     * Uses the adapter's current item count, so call it only after the data has been set.
     */
    private fun refreshNoDataView() {
        noDataView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun showNotice(notice: NoticeInfo) {
        val builder = AlertDialog.Builder(context)
            .setTitle(notice.noticeTitle)
            .setMessage(notice.noticeContent)
        val uri = notice.uri
        // isEmpty treats null and "" alike; either one gives a single dismiss button and no link.
        if (TextUtils.isEmpty(uri)) {
            builder.setPositiveButton("我知道了") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            builder.setPositiveButton("去看看") { dialog, _ ->
                dialog.dismiss()
                // The non-null assertion holds because this branch is reached only when uri is
                // non-empty.
                val link = Uri.parse(notice.uri!!)
                // 将URL或Uri转换成一个intent对象
                val intent = Intent(Intent.ACTION_VIEW)
                // BROWSABLE limits the intent to activities that can be opened from a link.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = link
                // builder.context is the context passed to the builder, which is this activity.
                builder.context.startActivity(intent)

            }
            builder.setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                dialog.dismiss()
            }
        }

        builder.create().show()
    }

}
