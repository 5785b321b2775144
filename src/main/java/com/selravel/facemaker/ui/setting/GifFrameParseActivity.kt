/*
 * Lets the user pick one GIF, preview it, and export a copy whose playback speed is changed.
 * Picking goes through a permission request and the Matisse picker. onActivityResult stores the
 * chosen uri and shows it in imageView. On export, the user picks a GifSpeed. loadGif then decodes
 * the file into the shared gifDecoder on a background task. Only after that finishes does
 * createGif keep a subset of frames and re-encode them to a new file, which is then scanned and
 * reported by its path.
 */
package com.selravel.facemaker.ui.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.gif.GifDecoder
import com.selraren.mobile.jmvclibrary.utils.gif.GifEncoder
import com.selraren.mobile.jmvclibrary.utils.gif.OnProgressChangedListener
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.scanFile
import com.selravel.facemaker.R
import com.selravel.facemaker.app.FMCaptureStrategy
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.view.dialog.BottomSheetDialog
import com.selravel.facemaker.view.photopicker.GifSizeFilter
import com.selravel.facemaker.view.photopicker.Glide4Engine
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionAtIgnoredKTResult
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.FileInputStream

/**
 * Passed to forResult and checked again in onActivityResult, so only this picker's result is
 * handled.
 */
private const val REQUEST_CODE_CHOOSE = 1

/**
 * Gif解析帧，能够对Gif的帧进行处理
 */

class GifFrameParseActivity: UMBaseActivity() {

    /**
     * 速度枚举
     */
    enum class GifSpeed(val step: Int, val duration: Int, val title: String) {
        /**
         * step keeps every step-th decoded frame; duration is passed unchanged as the encoder's
         * third argument. GS_NORMAL, GS_TWICE and GS_FOUR_FOLD pass 0, while the slower speeds
         * keep every frame and pass 16 or 32.
         */
        GS_QUARTER(1, 32, "1/4速度"),
        GS_HALF(1, 16, "1/2速度"),
        GS_NORMAL(1, 0, "正常"),
        GS_TWICE(2, 0, "2倍速"),
        GS_FOUR_FOLD(4, 0, "4倍速")
    }

    private val imageView: ImageView by bindView(R.id.image_view)

    private val pickerBtn: TextView by bindView(R.id.picker_btn)

    private val topBar: TopBar by bindView(R.id.top_bar)

    private val sdModel: SDModel by bindModel(SDModel::class.java)

    /**
     * One decoder shared by both tasks: loadGif fills it and createGif reads its frames, so
     * createGif must only run after a read has finished.
     */
    val gifDecoder: GifDecoder = GifDecoder()

    /**
     * Stays null until a picker result arrives; export refuses to start while it is null.
     */
    private var uri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pickerBtn.setOnClickListener {
            // The picker opens only if all three permissions are granted; on denial nothing
            // happens.
            ezpermission.requestPermission(context, OnReqPermissionAtIgnoredKTResult(this)
                .onGranted {
                    Matisse
                        .from(this)
                        .choose(MimeType.of(MimeType.GIF))
                        .countable(true)
                        .captureStrategy(FMCaptureStrategy)
                        .maxSelectable(1)
                        .addFilter(GifSizeFilter(64, 64, 30 * 1024 * 1024)) // 30M
                        .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(Glide4Engine())
                        .forResult(REQUEST_CODE_CHOOSE)
                }
                .onDenied {
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
        }

        // Without a selected uri this only shows a toast. Otherwise each speed item in the sheet
        // starts the whole decode-and-encode chain with that speed.
        topBar.addRightText("导出", "export") {
            uri?.let {
                // 设置播放速度
                BottomSheetDialog.Builder(context)
                    .setTitle("请选择速度")
                    .addItem(GifSpeed.GS_QUARTER.title) {
                        loadGif(GifSpeed.GS_QUARTER)
                    }
                    .addItem(GifSpeed.GS_HALF.title) {
                        loadGif(GifSpeed.GS_HALF)
                    }
                    .addItem(GifSpeed.GS_NORMAL.title) {
                        loadGif(GifSpeed.GS_NORMAL)
                    }
                    .addItem(GifSpeed.GS_TWICE.title) {
                        loadGif(GifSpeed.GS_TWICE)
                    }
                    .addItem(GifSpeed.GS_FOUR_FOLD.title) {
                        loadGif(GifSpeed.GS_FOUR_FOLD)
                    }
                    .build()
                    .show()
            } ?: showToast("请选择图片")
        }
    }

    /**
     * 读取Gif
     */
    fun loadGif(gifSpeed: GifSpeed) {
        // Decoding runs off the UI thread; runOnUI then starts createGif, which keeps the decoder
        // read ahead of the encode.
        AsyncTaskHelper.execute(
            AsyncTaskHelper.AsyncTaskKt<Void>()
                .runInBackground {
                    val fileFuture = GlideApp.with(context)
                        .downloadOnly()
                        .load(uri)
                        .submit()
                    // get() blocks until Glide has copied the uri's data into its disk cache and
                    // gives that file (asFile() gives none for a file or non-media content uri),
                    // so this must stay in runInBackground.
                    val fileInputStream = FileInputStream(fileFuture.get())
                    gifDecoder.read(fileInputStream)
                    // The stream is closed only after read returns, because the decoder consumes
                    // it during the call.
                    fileInputStream.close()
                    // The task's type is Void, so null is its only possible result, and runOnUI
                    // does not use it.
                    null
                }
                .runOnUI {
                    createGif(gifSpeed)
                }
        )
    }

    /**
     * 生成Gif
     */
    private fun createGif(gifSpeed: GifSpeed) {
        // Shown before encoding starts and dismissed in runOnUI once the file path comes back.
        showProgressDialog()
        // The millisecond timestamp gives each export its own file name under the model's folder.
        val filePath = sdModel.gifFrameParsePath + "frameParse_${System.currentTimeMillis()}.gif"
        AsyncTaskHelper.execute(
            AsyncTaskHelper.AsyncTaskKt<String>()
                .runInBackground {
                    val array = gifDecoder.getFrames()
                    val gifArray = arrayListOf<Bitmap>()
                    // For example, 40 frames with step 2 keep indices 0, 2, …, 38, giving 20
                    // frames; with step 1 all 40 are kept.
                    for (i in 0 until array.size step gifSpeed.step) {
                        gifArray.add(array[i])
                    }
                    GifEncoder.encode(gifArray, filePath, gifSpeed.duration, true, object : OnProgressChangedListener {
                        override fun onProgressChanged(progress: Float) {
                            // Progress is reported while encode runs inside the background task,
                            // so the dialog update is posted to the handler.
                            handler.post {
                                showProgressDialog("$progress%")
                            }
                        }
                    })
                    // Returned as the task result, which arrives as it in runOnUI.
                    filePath
                }.runOnUI {
                    dismissProgressDialog()
                    // Scanning registers the new file so it shows up as an image outside the app.
                    context.scanFile(it!!, "image/*")
                    showToast("转换成功，路径为: $it")
                }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            val selected: List<Uri> = Matisse.obtainResult(data)
            if (!selected.isNullOrEmpty()) {
                // Only the first uri is used, matching maxSelectable(1); a new pick replaces the
                // earlier one.
                uri = selected[0]
                GlideApp.with(this)
                    .load(uri)
                    .fitCenter()
                    .into(imageView)
            }
        }
    }

    /**
     * Layout that supplies image_view, picker_btn and top_bar for the bound views.
     */
    override fun getLayoutResId() = R.layout.activity_gif_frame_parse
}
