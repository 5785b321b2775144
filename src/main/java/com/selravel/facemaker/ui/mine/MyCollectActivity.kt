/*
 * Shows the user's collected images in a list and keeps it in step with CollectModel. The list is
 * fetched once in onCreate, and later changes arrive through a listener that is registered there
 * and removed in onDestroy, so the list can follow collect and uncollect events while the activity
 * lives. After each load or change, the empty-state text is shown only when the adapter holds no
 * items. While the adapter is in delete mode, a back press only leaves that mode.
 */
package com.selravel.facemaker.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.app.BaseActivity
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog

class MyCollectActivity : BaseActivity() {

    private val listView: AbsListView by bindView(R.id.list_view)

    private val noDataView: TextView by bindView(R.id.no_data_view)

    private val collectModel: CollectModel by bindModel(CollectModel::class.java)

    /**
     * Both callbacks edit the adapter in place rather than reloading from the model, so the screen
     * never waits on the network for these updates.
     */
    private val onCollectStateChangeListener = object : CollectModel.OnCollectStateChangeListener {

        override fun onCollect(info: CollectInfo) {
            adapter.addToFirst(info)
            bindNoDataView()
        }

        override fun onUncollect(uri: String) {
            // drop the first entry with this uri and refresh the list
            val data = adapter.data
            for (info in data) {
                if (info.uri == uri) {
                    data.remove(info)
                    break
                }
            }
            adapter.data = data
            bindNoDataView()
        }
    }

    private val adapter by lazy { MyCollectAdapter(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        collectModel.registerOnCollectStateChangeListener(onCollectStateChangeListener)
        listView.adapter = adapter

        // Only the success handler replaces the adapter's data, while the empty-state text is
        // bound in the finish handler.
        collectModel.listCollect(OnHttpResult<List<CollectInfo>>()
                .onResultSuccess { adapter.data = it.t!! }
                .onHandleFinish { bindNoDataView() }
        )

        adapter.onImageClickListener = {
            EmojShareDialog(arrayListOf(it), 0, activity).show()
        }

        // The row is not removed here; it goes away only when the model calls onUncollect on the
        // registered listener.
        adapter.onCancelCollectClickListener = {
            collectModel.uncollectImg(it.uri!!, OnHttpResult())
        }
    }

    private fun bindNoDataView() {
        // For example, once the last entry is uncollected, count drops to 0 and the text becomes
        // visible.
        noDataView.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        collectModel.unregisterOnCollectStateChangeListener(onCollectStateChangeListener)
    }

    /**
     * With delete mode on, the first back press only hides the cancel buttons and a second one
     * closes the screen.
     */
    override fun onBackPressed() {
        if (adapter.deleteMode) {
            adapter.deleteMode = false
        } else {
            super.onBackPressed()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_my_collect
    }
}
