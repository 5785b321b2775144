/*
 * A centred dialog lets the user type text for each segment of a GIF template, then builds a new
 * GIF file from it. onCreate adds one input view per template segment. The build button calls
 * buildGif, which downloads and decodes the template GIF into the shared gifDecoder on a
 * background task. When that finishes, createGif runs on the UI thread: it reads the inputs, then
 * in a second background task draws each text onto its frame range and encodes the result. Last,
 * the dialog dismisses itself and passes a GifMadeInfo to the listener, while isBuilding blocks
 * closing for the whole two-step run.
 */
package com.selravel.facemaker.ui.tools.gif.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.gif.GifDecoder
import com.selraren.mobile.jmvclibrary.utils.gif.GifHelper
import com.selraren.mobile.jmvclibrary.utils.gif.OnProgressChangedListener
import com.selraren.mobile.jmvclibrary.utils.kt.logInfo
import com.selraren.mobile.jmvclibrary.utils.kt.children
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.diy.GifMadeInfo.GifMadeSplitInfo
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.tools.gif.view.GifTemplateSplitView
import com.selravel.facemaker.view.MaxHeightLinearLayout
import com.selravel.facemaker.view.UnClickedLinearLayout
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType
import java.io.FileInputStream

@AnimatorConfig(contentGravity = ContentViewGravity.CENTER, enterType = EnterAnimationType.FROM_DOWN, exitType = ExitAnimationType.TO_DOWN)
class MakeGifDialog(context: Context, private val gifTemplateInfo: GifTemplateInfo,
                    val listener: (gifMadeInfo: GifMadeInfo) -> Unit) : BaseAnimatedDialog(context) {

    private val allContainer by bindView<UnClickedLinearLayout>(R.id.build_all_container)
    private val maxHeightLayout by bindView<MaxHeightLinearLayout>(R.id.max_height_layout)
    private val buildProgress by bindView<ProgressBar>(R.id.build_progress)
    private val splitContainer by bindView<LinearLayout>(R.id.split_container)
    private val bottomLayout by bindView<LinearLayout>(R.id.bottom_layout)
    private val cancelBtn by bindView<TextView>(R.id.btn_cancel)
    private val buildBtn by bindView<TextView>(R.id.btn_ok)
    private val sdModel by bindModel(SDModel::class.java)
    /**
     * Stays true from the build click until the finished file is delivered; onBackPressed reads
     * it, so both cancel and back are refused while building.
     */
    var isBuilding = false
    /**
     * Written by buildGif's background task and read by createGif's task; the order is kept only
     * because createGif is started from that task's runOnUI step.
     */
    private val gifDecoder = GifDecoder()

    init {
        // With cancelling and outside touches turned off, the dialog closes only through the
        // dismiss calls in this class.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun getLayoutId(): Int = R.layout.dialog_make_new_gif_layout

    /**
     * Content wraps its size and keeps a 16dp margin on all four sides, converted to pixels for
     * the current density.
     */
    override fun createLayoutParams(): RelativeLayout.LayoutParams {
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val margin = SystemUtils.dpToPx(context, 16f)
        with(layoutParams) {
            topMargin = margin
            bottomMargin = margin
            leftMargin = margin
            rightMargin = margin
        }
        return layoutParams
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing first means the container holds exactly one view per segment, in the same order
        // as splitList, which createGif depends on.
        splitContainer.removeAllViews()
        for (i in 0 until gifTemplateInfo.splitList.size) {
            val splitView = GifTemplateSplitView(context)
            // Segment labels start at 1, so the first segment is shown as 1, not 0.
            splitView.showSplit(i + 1, gifTemplateInfo.splitList[i])
            if (i == gifTemplateInfo.splitList.size - 1) {
                // Only the last field gets the Done keyboard action; the earlier fields keep their
                // default action.
                splitView.setImeOption(EditorInfo.IME_ACTION_DONE)
            }
            splitContainer.addView(splitView)
        }

        // Consumes clicks on the content so they do nothing
        allContainer.setOnClickListener { }
        buildBtn.setOnClickListener {
            buildGif()
        }
        cancelBtn.setOnClickListener { onBackPressed() }
        // Limits the content to 70% of the screen height, for example 1400px on a 2000px-tall
        // screen.
        maxHeightLayout.maxHeight = (SystemUtils.getScreenHeight(context) * 0.7).toInt()
    }

    private fun buildGif() {
        // Hides the buttons and disables the container until createGif's UI step restores them.
        buildProgress.visibility = View.VISIBLE
        bottomLayout.visibility = View.INVISIBLE
        isBuilding = true
        allContainer.isEnabled = false
        val asyncTask = AsyncTaskHelper.AsyncTaskKt<Void>()
                .runInBackground {
                    // submit() returns a future, and get() blocks this background thread until
                    // Glide has the file on disk.
                    val gif = GlideApp.with(context).asFile().load(gifTemplateInfo.url).submit()
                    val inputStream = FileInputStream(gif.get())
                    gifDecoder.read(inputStream)
                    inputStream.close()
                    return@runInBackground null
                }
                .runOnUI {
                    createGif()
                }

        AsyncTaskHelper.execute(asyncTask)
    }

    private fun createGif() {
        val gifMadeInfo = GifMadeInfo()
        val templateSplitList = gifTemplateInfo.splitList
        // Views are matched to template segments by index, so view 0 gets the start and end frames
        // of splitList[0].
        val splitViews = splitContainer.children.filterIsInstance<GifTemplateSplitView>()
        val splitList = arrayListOf<GifMadeSplitInfo>()
        for (i in splitViews.indices) {
            val splitInfo = GifMadeSplitInfo()
            val view = splitViews[i]
            val templateSplitInfo = templateSplitList[i]
            splitInfo.startFrame = templateSplitInfo.startFrame
            splitInfo.endFrame = templateSplitInfo.endFrame
            splitInfo.content = view.getText()
            // The id is just the position as a string, for example "0", "1".
            splitInfo.id = i.toString()
            splitList.add(splitInfo)
        }

        // The name is appended directly to diyGifPath, giving for example diy_<template
        // id>_<millis>.gif, so that path must already end with a separator.
        val outPath = "${sdModel.diyGifPath}diy_${gifTemplateInfo.id}_${System.currentTimeMillis()}.gif"
        val asyncTask = AsyncTaskHelper.AsyncTaskKt<String>()
                .runInBackground {
                    val srcArray = gifDecoder.getFrames()
                    splitList.forEach {
                        // The range includes both ends: startFrame 3 and endFrame 5 draw on frames
                        // 3, 4 and 5. If two ranges overlap, the second text is drawn onto the
                        // frame that already carries the first.
                        for (pos in it.startFrame..it.endFrame) {
                            srcArray[pos] = GifHelper.addText(srcArray[pos], it.content, it.textColor, it.textSize)
                            logInfo("BitmapAddText", "pos $pos")
                        }
                    }
                    val srcList = arrayListOf<Bitmap>().apply {
                        for (i in 0 until srcArray.size) {
                            add(srcArray[i])
                        }
                    }
                    // The callback runs off the main thread, so the progress bar is updated
                    // through the app handler. toInt() drops the fraction, so 42.7 shows as 42.
                    GifHelper.encodeGif(srcList, outPath, 0, true, object : OnProgressChangedListener {
                        override fun onProgressChanged(progress: Float) {
                            JApp.getHandler().post {
                                buildProgress.progress = progress.toInt()
                            }
                        }
                    })
                    return@runInBackground outPath
                }
                .runOnUI {
                    // The UI state is restored and the dialog dismissed before the listener gets
                    // the result.
                    gifMadeInfo.filePath = it
                    gifMadeInfo.splitList = splitList

                    buildProgress.visibility = View.INVISIBLE
                    bottomLayout.visibility = View.VISIBLE
                    isBuilding = false
                    allContainer.isEnabled = true
                    dismiss()
                    listener(gifMadeInfo)
                }

        AsyncTaskHelper.execute(asyncTask)
    }


    override fun onBackPressed() {
        // The cancel button also comes here. While building, it shows a toast instead of closing
        // the dialog.
        if (isBuilding) {
            ToastUtils.showToast("请等待图片生成完毕")
        } else {
            dismiss()
        }
    }

}
