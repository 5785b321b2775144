/*
 * Shows the user's imported GIF sources in a three-column grid. From the grid the user can import
 * more GIFs through a picker, open one with a tap, or delete one with a long press. The list is
 * loaded once from GifDiyModel. After that the adapter is kept in step only by the model's change
 * listener, which is registered in registerListener and removed in onDestroy. Picked files are
 * added one after another, each add starting when the previous one finishes. The empty-state text
 * is recomputed after the load and after each creation or deletion.
 */
package com.selravel.facemaker.ui.tools.diygif

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.FMCaptureStrategy
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.view.photopicker.GifSizeFilter
import com.selravel.facemaker.view.photopicker.Glide4Engine
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionAtIgnoredKTResult
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

class DiyGifListActivity : UMBaseActivity() {

    private val topBar: TopBar by bindView(R.id.top_bar)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val noDataView: TextView by bindView(R.id.no_data_view)

    private val adapter by lazy {
        DiyGifListAdapter(context)
    }

    internal val gifDiyModel: GifDiyModel by bindModel(GifDiyModel::class.java)

    override fun getLayoutResId(): Int {
        return R.layout.activity_diy_gif_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        registerListener()
        initData()
    }

    /**
     * The title comes from the optional ToolsInfo passed under "data"; when it is absent the top
     * bar keeps whatever title the layout gives it.
     */
    private fun initView() {
        (intent.getSerializableExtra("data") as ToolsInfo?)?.let {
            topBar.setTitle(it.title)
        }
        // Three columns match the adapter, which sizes each image to one third of the screen
        // width.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = adapter
    }

    private fun registerListener() {
        // The right-hand top bar text starts the permission request, which then opens the picker.
        topBar.addRightText("导入", "import_gif", View.OnClickListener {
            pickFile()
        })

        adapter.onItemEventListener = object : DiyGifListAdapter.OnItemEventListener {
            override fun onClick(diyGifSourceInfo: DiyGifSourceInfo) {
                startDiyGifMadeList(context, diyGifSourceInfo)
            }

            // Returning true consumes the long press, so the same touch does not also fire
            // onClick.
            override fun onLongClick(diyGifSourceInfo: DiyGifSourceInfo): Boolean {
                onDeleteClick(diyGifSourceInfo)
                return true
            }
        }

        // The adapter must exist before this point, because the listener writes into it; this
        // registration is paired with the unregister in onDestroy.
        gifDiyModel.registerOnDiyGifSourceChangeListener(onDiyGifSourceChangeListener)
    }

    private fun initData() {
        gifDiyModel.listSourceFile(
            OnHttpResult<List<DiyGifSourceInfo>>()
                .onResultSuccess {
                    // The loaded list replaces whatever the adapter held.
                    adapter.data = it.t
                }
                .onHandleFinish {
                    // The empty view is refreshed once loading finishes, after the data has been
                    // set on success.
                    refreshNoDataView()
                }
        )
    }

    private fun refreshNoDataView() {
        // Reading itemCount makes the check follow the adapter's current list, not the last loaded
        // result.
        noDataView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun onDeleteClick(diyGifSourceInfo: DiyGifSourceInfo) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_tips)
            .setMessage(R.string.dialog_image_delete_hint)
            .setPositiveButton(R.string.dialog_sure, DialogInterface.OnClickListener() { dialog, _ ->
                dialog.dismiss()
                // This callback only shows a toast; the adapter itself changes only through
                // onDelete of the change listener.
                gifDiyModel.deleteSource(
                    diyGifSourceInfo,
                    OnHttpResult<Void>()
                        .onResultSuccess {
                            showToast(R.string.delete_success)
                        }
                )
            })
            .setNegativeButton(R.string.dialog_cancel, DialogInterface.OnClickListener() { dialog, _ ->
                dialog.dismiss()
            }).create().let {
                // Touching outside the dialog does not close it; only the two buttons do.
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
    }

    private val onDiyGifSourceChangeListener = object : GifDiyModel.OnDiyGifSourceChangeListener {
        override fun onCreate(diyGifSourceInfo: DiyGifSourceInfo) {
            // New sources are inserted at the top of the grid.
            adapter.addToFirst(diyGifSourceInfo)
            refreshNoDataView()
        }

        // Removes the first item whose id matches and stops there; if nothing matches, the list is
        // handed back unchanged.
        override fun onDelete(id: Long) {
            val data = adapter.data
            for (item in data) {
                if (item.id == id) {
                    data.remove(item)
                    break
                }
            }
            adapter.data = data
            refreshNoDataView()
        }

        // Copies type, uri and optDt into the existing item in place; the count does not change,
        // so the empty view is not refreshed.
        override fun onUpdate(diyGifSourceInfo: DiyGifSourceInfo) {
            val data = adapter.data
            for (index in 0 until data.size) {
                if (data[index].id == diyGifSourceInfo.id) {
                    data[index].run {
                        type = diyGifSourceInfo.type
                        uri = diyGifSourceInfo.uri
                        optDt = diyGifSourceInfo.optDt
                    }
                    break
                }
            }
            adapter.data = data
        }
    }

    private fun pickFile() {
        ezpermission.requestPermission(
            context,
            OnReqPermissionAtIgnoredKTResult(this)
                .onGranted {
                    // only open the picker once all three permissions are granted
                    if (it.size == 3) {
                        // Only GIFs, up to 9 at a time, passed through GifSizeFilter with 64, 64
                        // and 30 * 1024 * 1024 = 31,457,280. The result comes back to
                        // onActivityResult under REQUEST_CODE_CHOOSE.
                        Matisse.from(this)
                            .choose(MimeType.of(MimeType.GIF))
                            .countable(true)
                            .captureStrategy(FMCaptureStrategy)
                            .maxSelectable(9)
                            .addFilter(
                                GifSizeFilter(
                                    64,
                                    64,
                                    30 * 1024 * 1024
                                )
                            )
                            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(Glide4Engine())
                            .forResult(REQUEST_CODE_CHOOSE)
                    }
                }
                .onDenied {
                    showToast("请授予权限，否则无法导入图片")
                },
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results from this picker are handled; a cancelled picker is ignored.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            val paths = Matisse.obtainResult(data)
            if (paths.isEmpty()) {
                return
            }
            // cursor walks the picked URIs one add at a time. With 3 paths, index 0 is added
            // first; each finish raises cursor to 1, then 2, adding that path; at 3 it equals
            // paths.size and the chain stops.
            var cursor = 0
            gifDiyModel.addNewSource(paths[cursor].toString(), 0, OnHttpResult<DiyGifSourceInfo>().onHandleFinish {
                if (++cursor != paths.size) {
                    // Passing it.listener reuses the same OnHttpResult, so this same finish
                    // handler runs again and drives the next step.
                    gifDiyModel.addNewSource(paths[cursor].toString(), 0, it.listener)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the model from calling into this activity's adapter after the screen
        // is gone.
        gifDiyModel.unregisterOnDiyGifSourceChangeListener(onDiyGifSourceChangeListener)
    }

}

/**
 * Lets onActivityResult tell the picker's result apart from other requests.
 */
private const val REQUEST_CODE_CHOOSE = 1
