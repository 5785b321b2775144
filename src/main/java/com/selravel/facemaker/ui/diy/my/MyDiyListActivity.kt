/*
 * Shows the user's saved DIY emoji in a list and lets them share or delete each one. onCreate
 * connects the adapter and its tap and long-press handlers. It then registers a change listener on
 * DiyEmojModel, loads the list, and makes both the top-bar action and the empty-state text open
 * the template screen. Deleting only asks the model to do it. Rows are added or removed only
 * through the change listener's onCreate and onDelete callbacks. The listener registered in
 * onCreate is unregistered in onDestroy, and these two calls must stay paired.
 */
package com.selravel.facemaker.ui.diy.my

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selraren.mobile.jmvclibrary.utils.FileUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.FieldGetter
import com.selraren.mobile.jmvclibrary.utils.kt.map
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.diy.DiyEmojInfo
import com.selravel.facemaker.model.emoj.DiyEmojModel
import com.selravel.facemaker.ui.diy.template.DiyTemplateActivity
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.view.TopBar
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

class MyDiyListActivity : UMBaseActivity() {

    private val listView by bindView<AbsListView>(R.id.list_view)
    private val topBar by bindView<TopBar>(R.id.top_bar)
    private val noDataView by bindView<TextView>(R.id.no_data_view)

    override fun getLayoutResId(): Int = R.layout.activity_my_emoj_diy

    private val diyEmojModel by bindModel<DiyEmojModel>(DiyEmojModel::class.java)

    private val adapter by lazy {
        MyDiyAdapter(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listView.adapter = adapter

        adapter.onItemClickListener = object : MyDiyAdapter.OnItemOperateListener {
            override fun onClick(info: DiyEmojInfo, position: Int) {
                // Every item is converted, not just the tapped one. The share dialog gets the
                // whole list, with the tapped position as its starting index.
                val transList = map(adapter.data, object : FieldGetter<EmojInfo, DiyEmojInfo> {
                    override fun getField(data: DiyEmojInfo): EmojInfo {
                        return EmojInfo("用户diy的表情", FileUtils.parsePath(data.filePath), uri = data.filePath, type = 1)
                    }
                })
                val dialog =
                    EmojShareDialog(transList, position, activity)

                dialog.listener = object : UMShareListener {
                    // The dialog closes only when the share finishes. Cancelling keeps it open,
                    // and on an error the exception message is shown as a toast if there is one.
                    override fun onResult(p0: SHARE_MEDIA?) {
                        dialog.dismiss()
                    }

                    override fun onCancel(p0: SHARE_MEDIA?) {
                    }

                    override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                        p1?.let {
                            ToastUtils.showToast(it.message)
                        }
                    }

                    override fun onStart(p0: SHARE_MEDIA?) {
                    }

                }

                dialog.show()
            }

            override fun onLongClick(info: DiyEmojInfo, position: Int): Boolean {
                val dialog = AlertDialog
                    .Builder(context)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.dialog_image_delete_hint)
                    .setPositiveButton(R.string.dialog_sure) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        // The success callback shows only a toast. The adapter is not changed
                        // here; the row is removed when the model calls onDelete on the change
                        // listener.
                        diyEmojModel.deleteDiyFile(info,
                            OnHttpResult<Void>().onResultSuccess {
                                showToast(R.string.delete_success)
                            })
                    }
                    .setNegativeButton(R.string.dialog_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .create()
                // Taps outside the dialog do not close it, so only the buttons (or back) can.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                // Returning true consumes the long-press.
                return true
            }
        }

        diyEmojModel.registerOnDiyEmojListChangeListener(onDiyEmojListChangeListener)

        diyEmojModel.list(OnHttpResult<List<DiyEmojInfo>>().onResultSuccess {
            // The !! throws if a success result carries null data.
            adapter.setData(it.t!!)
        }.onHandleFinish {
            // Updates the empty-state view after the load, including when no data was set.
            refreshNoData()
        })

        topBar.addRightText("diy", "diy") {
            startActivity(DiyTemplateActivity::class.java)
        }

        noDataView.setOnClickListener {
            startActivity(DiyTemplateActivity::class.java)
        }
    }

    /**
     * Visibility depends only on the adapter's item count. It is called after the load and after
     * every change callback.
     */
    private fun refreshNoData() {
        if (adapter.count == 0) {
            noDataView.visibility = View.VISIBLE
        } else {
            noDataView.visibility = View.GONE
        }
    }

    /**
     * Property initializers run during construction, before onCreate, so this object already
     * exists when onCreate registers it. The same instance must be passed to unregister.
     */
    private val onDiyEmojListChangeListener = object : DiyEmojModel.OnDiyEmojListChangeListener {
        override fun onCreate(emojInfo: DiyEmojInfo) {
            // New items go in at index 0, at the top of the list.
            adapter.addToFirst(emojInfo)
            refreshNoData()
        }

        override fun onDelete(id: Int) {
            val data = adapter.data
            // Only the first item with a matching id is removed. The break also stops the loop
            // right after the remove, so iteration never continues over the changed list. If no id
            // matches, the list stays the same but is still assigned back.
            for (info in data) {
                if (info.id == id) {
                    data.remove(info)
                    break
                }
            }
            // The list was edited in place, so it is handed back through the adapter's data
            // setter.
            adapter.data = data
            refreshNoData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        diyEmojModel.unregisterOnDiyEmojListChangeListener(onDiyEmojListChangeListener)
    }
}
