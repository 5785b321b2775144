/*
 * Shows the image files found under the app's "template" assets folder in a three-column grid. The
 * folder is listed off the UI thread, and only after that do the names reach the adapter and the
 * click handler get set. A tapped cell passes its asset-relative path to
 * startCreateDiyEmojActivity.
 */
package com.selravel.facemaker.ui.diy.template

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.util.AsyncTaskHelper

class DiyTemplateActivity : UMBaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_emoj_diy
    }

    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    private val adapter by lazy { DiyTemplateAdapter(getContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        recyclerView.layoutManager = GridLayoutManager(getContext(), 3)

        recyclerView.adapter = adapter

        // A null result from assets.list becomes an empty list, so the adapter always gets a
        // non-null list.
        AsyncTaskHelper.execute(AsyncTaskHelper.AsyncTaskKt<List<String>>().runInBackground {
            assets.list("template")?.asList() ?: ArrayList()
        }.runOnUI {
            adapter.setData(it)
            // This is set only after the data arrives. Until then the adapter's listener is null,
            // and its `?.invoke` ignores taps.
            adapter.onImageClickListener = {
                startCreateDiyEmojActivity(getContext(), it)
            }
        })
    }
}
