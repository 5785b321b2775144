/*
 * Loads a GIF into a decoder, lets the user scrub its frames, define caption segments over frame
 * ranges and encode a new captioned GIF. One GifDecoder holds the frames, and loadSource must
 * finish and reach onSourceReady before the seek bar, palette, split views or build step read from
 * it. Dragging the frame seek bar previews frames. Releasing it picks black or white preview text
 * from the frame's bottom strip. The split list and split editor only talk through this view,
 * which slides the editor in and out one animation at a time. Building stamps text onto the frames
 * in the background, encodes them to a file and reports progress and the result to the registered
 * listener.
 */
package com.selravel.facemaker.ui.tools.diygif.made.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette

import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.ColorUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.gif.GifHelper
import com.selraren.mobile.jmvclibrary.utils.gif.GifDecoder
import com.selraren.mobile.jmvclibrary.utils.gif.OnProgressChangedListener
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug
import com.selraren.mobile.jmvclibrary.utils.kt.logWarning
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.ArgbColorEvaluator
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.diy.GifMadeInfo.GifMadeSplitInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.diy.DiyTextImageView
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.view.listener.SimpleOnSeekBarChangeListener

import java.io.File
import java.io.FileInputStream

class DiyGifCreateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), DiyGifAction {
    private val TAG = "DiyGifCreateView"

    private val topBar : TopBar by bindView(R.id.top_bar)
    private val frameLoadView : DiyTextImageView by bindView(R.id.frame_load_image)

    private val frameSeekBar : SeekBar by bindView(R.id.frame_seek_bar)
    private val textSizeSeekBar : SeekBar by bindView(R.id.text_size_seek_bar)

    private val splitListView : DiyGifSplitListView by bindView(R.id.split_list_view)
    private val splitCreateView : DiyGifSplitCreateView by bindView(R.id.split_create_view)

    /**
     * Shared frame source for preview, palette sampling, text scaling and the build; it is only
     * filled by loadSource.
     */
    private val gifDecoder = GifDecoder()

    private val sdModel by bindModel(SDModel::class.java)

    /**
     * Stays null until listen is called, so start, progress and result callbacks are skipped
     * before then.
     */
    private var onCreateDiyGifListener : OnCreateDiyGifListener? = null

    /**
     * Non-null while a show or hide animation runs; both animation methods treat it as a busy
     * flag, and it is reset in onAnimationEnd.
     */
    private var animatorSet : AnimatorSet? = null

    /**
     * True from the start of a build until its UI-thread result callback runs.
     */
    private var isBuilding : Boolean = false

    init {
        LinearLayout.inflate(context, R.layout.view_diy_gif_create_layout, this)
        // The editor starts hidden and is only made visible by showCreateSplit.
        splitCreateView.visibility = INVISIBLE
        frameLoadView.setShowText(resources.getString(R.string.app_name))
        // Progress 10 gives the starting preview size of 17dp, since the size is 7 plus progress
        // in dp.
        setTextSizeBySeekBar(10)
        frameSeekBar.setOnSeekBarChangeListener(object: SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                loadFrame(progress)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                super.onStopTrackingTouch(seekBar)
                // The palette is sampled only when the drag ends, not on every progress change; a
                // null seek bar passes -1.
                parseImagePalette(seekBar?.progress ?: -1)
            }
        })
        textSizeSeekBar.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setTextSizeBySeekBar(progress)
            }
        })
        splitListView.onSplitListEventListener = object : DiyGifSplitListView.OnSplitListEventListener {
            override fun onAddNewSplit() {
                splitCreateView.initCreate(splitListView.getNextId(), splitListView.getNextTextColor())
                showCreateSplit()
            }

            override fun onSplitClick(splitInfo: GifMadeSplitInfo) {
                // The editor gets a copy, so the list's own item is replaced only when onEditSplit
                // hands back the result.
                splitCreateView.onEditSplit(splitInfo.copy())
                showCreateSplit()
            }

            override fun onBuildGif(splitList: List<GifMadeSplitInfo>) {
                if (splitList.isEmpty()) {
                    ToastUtils.showToast("您还没有设置任何字幕数据")
                    return
                }
                // Read on the calling thread before the background work starts, because it reads
                // the preview view's width and text size.
                val textSize = getActuallyTextSize()
                val gifMadeInfo = GifMadeInfo()
                // The millisecond timestamp makes each output name distinct, for example
                // diy_gif_1700000000000.gif under diyGifPath.
                val filePath = sdModel.diyGifPath + "diy_gif_" + System.currentTimeMillis() + ".gif"
                isBuilding = true
                onCreateDiyGifListener?.onStartCreate()
                AsyncTaskHelper.execute(AsyncTaskHelper.AsyncTaskKt<String>()
                        .runInBackground {
                            // 生成图片帧
                            val bitmapList = gifDecoder.getFrames()
                            // Ranges are inclusive on both ends, and each split draws onto the
                            // bitmap the previous split produced, so overlapping ranges carry
                            // several captions.
                            splitList.forEach {
                                for (i in it.startFrame .. it.endFrame) {
                                    bitmapList[i] = GifHelper.addText(bitmapList[i], it.content, it.textColor, textSize)
                                    logDebug("BitmapAddText", "pos $i")
                                }
                            }
                            // Copies the frames in order into an ArrayList for encodeGif.
                            val list = ArrayList<Bitmap>()
                            for (i in 0 until bitmapList.size) {
                                list += bitmapList[i]
                            }
                            // 组装图片
                            GifHelper.encodeGif(list, filePath, 0, true, object : OnProgressChangedListener {
                                override fun onProgressChanged(progress: Float) {
                                    // Encoding progress comes in off the main thread, so it is
                                    // posted to the app handler; the fraction is truncated, e.g.
                                    // 42.9 becomes 42.
                                    JApp.getHandler().post {
                                        onCreateDiyGifListener?.onProgressChanged(progress.toInt())
                                    }
                                }
                            })
                            // The background block's result is the output path, which runOnUI
                            // receives as it.
                            filePath
                        }
                        .runOnUI {
                            gifMadeInfo.filePath = it
                            gifMadeInfo.splitList = splitList
                            isBuilding = false
                            onCreateDiyGifListener?.onCreated(gifMadeInfo)
                        }
                )
            }
        }
        splitCreateView.onCreateSplitEventListener = object : DiyGifSplitCreateView.OnCreateSplitEventListener {
            override fun onCreateNewSplit(splitInfo: GifMadeSplitInfo) {
                splitListView.onCreateNewSplit(splitInfo)
                hideCreateSplit()
            }

            override fun onEditSplit(splitInfo: GifMadeSplitInfo) {
                splitListView.onUpdateSplit(splitInfo)
                hideCreateSplit()
            }

            override fun onBackPressed() {
                hideCreateSplit()
            }
        }
    }

    private fun setTextSizeBySeekBar(progress: Int) {
        // Progress maps linearly to dp: 0 gives 7dp and 10 gives 17dp, then it is converted to
        // pixels for the preview.
        val textSize = SystemUtils.dpToPx(context, (7 + progress).toFloat()).toFloat()
        frameLoadView.setTextSize(textSize, true)
    }

    /**
     * Scales the preview's pixel text size to the GIF's pixel width so the stamped text matches
     * what the preview shows. For example, a 480px frame shown in a 960px view gives a ratio of
     * 0.5, so 60px preview text becomes 30px. If frame 0 is null, the result stays 17.
     */
    internal fun getActuallyTextSize() : Float {
        var resultSize = 17f
        gifDecoder.getFrame(0)?.run {
            val ratio = this.width.toFloat() / frameLoadView.width
            resultSize = frameLoadView.textSize * ratio
        }
        return resultSize
    }

    override fun listen(listener: OnCreateDiyGifListener) {
        this.onCreateDiyGifListener = listener
    }

    override fun loadSource(diyGifSourceInfo: DiyGifSourceInfo, listener: ResultCallback<Nothing>) {
        AsyncTaskHelper.execute(
                AsyncTaskHelper.AsyncTaskKt<Boolean>()
                        .runInBackground {
                            // type 1 is fetched through Glide, any other type is a local path
                            val file = if (diyGifSourceInfo.type == 1) {
                                // Type 1 is downloaded to a file through Glide, and submit().get()
                                // blocks, so it runs only inside the background block.
                                GlideApp.with(context).asFile().load(diyGifSourceInfo.uri).submit().get()
                            } else {
                                File(diyGifSourceInfo.uri)
                            }
                            if (file != null && file.exists()) {
                                val fileInputStream = FileInputStream(file)
                                // The decoder reads the whole stream here, so the input stream is
                                // closed right after.
                                gifDecoder.read(fileInputStream)
                                fileInputStream.close()
                                true
                            } else {
                                false
                            }
                        }
                        .runOnUI {
                            if (it == true) {
                                // Result code 0 means loaded and -3 means the file is missing;
                                // only success goes on to prepare the rest of the view.
                                listener.onResult(0, null, "加载成功")
                                onSourceReady()
                            } else {
                                listener.onResult(-3, null, "图片不存在")
                            }
                        }
        )
    }

    private fun onSourceReady() {
        // Seek bar positions are zero-based frame indexes, so 12 frames give a max of 11.
        frameSeekBar.max = gifDecoder.getFrameCount() - 1
        frameSeekBar.progress = 0
        parseImagePalette(0)
        // The editor learns the frame count for its range choices, and the split list is reset to
        // empty for the new source.
        splitCreateView.init(gifDecoder.getFrameCount())
        splitListView.initData(ArrayList())
    }

    override fun isBuilding(): Boolean {
        return isBuilding
    }

    /**
     * Samples the bottom fifth of the frame, where captions are drawn, to choose contrasting text.
     * For example, a frame 200px high gives startY 160 and a 40px strip. A light dominant colour,
     * with white as the fallback, gives black text and a dark one gives white. If the palette is
     * null, black is used.
     */
    private fun parseImagePalette(position: Int) {
        gifDecoder.getFrame(position).run {
            val startY = (height * 0.8f).toInt()
            val toHeight = (height * 0.2f).toInt()
            val newBitmap = Bitmap.createBitmap(this, 0, startY, width, toHeight)
            Palette.Builder(newBitmap).generate {
                val black = ContextCompat.getColor(context, R.color.black)
                val white = ContextCompat.getColor(context, R.color.white)
                it?.apply {
                    if (ColorUtils.isLightColor(this.getDominantColor(white))) {
                        frameLoadView.setTextColor(black)
                    } else {
                        frameLoadView.setTextColor(white)
                    }
                    return@generate
                }
                frameLoadView.setTextColor(black)
            }
        }
    }

    private fun loadFrame(position: Int) {
        // The title counts frames from one, so position 0 of 12 shows 1/12.
        topBar.setTitle("当前帧数：${position + 1}/${gifDecoder.getFrameCount()}")
        GlideApp
                .with(context)
                .asBitmap()
                .load(gifDecoder.getFrame(position))
                .placeholder(frameLoadView.drawable)
                .into(frameLoadView)
    }

    internal fun showCreateSplit() {
        // A call made while any show or hide animation is running is only logged and dropped.
        if (animatorSet != null) {
            logWarning(TAG, "showCreateAnimation is been executing, please don't start twice or more time")
            return
        }
        animatorSet = AnimatorSet()
        val animator = animatorSet!!
        val fromColor = ContextCompat.getColor(context, R.color.appBackground)
        val toColor = ContextCompat.getColor(context, R.color.dialogBackground)
        // Fades the split list background from the app colour to the dialog colour while the
        // editor slides in.
        val backgroundGainAnimator = ValueAnimator.ofObject(ArgbColorEvaluator(), fromColor, toColor)
        backgroundGainAnimator.addUpdateListener {
            splitListView.setBackgroundColor(it.animatedValue as Int)
        }
        // Slides the editor from one full width to the right into place at 0.
        val translationAnimator = ObjectAnimator.ofFloat(splitCreateView, View.TRANSLATION_X, splitCreateView.width.toFloat(), 0f)
        animator.setDuration(350)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                animatorSet = null
            }
        })
        animator.playTogether(backgroundGainAnimator, translationAnimator)
        // Making the editor visible and starting the animation are posted to the app handler
        // instead of run at once.
        JApp.getHandler().post {
            splitCreateView.visibility = View.VISIBLE
            animator.start()
        }
    }

    private fun hideCreateSplit() {
        // A hide requested while the show animation still runs is dropped, so the editor stays
        // open in that case.
        if (animatorSet != null) {
            logWarning(TAG, "hideCreateAnimation is been executing, please don't start twice or more time")
            return
        }
        animatorSet = AnimatorSet()
        val animator = animatorSet!!
        val fromColor = ContextCompat.getColor(context, R.color.dialogBackground)
        val toColor = ContextCompat.getColor(context, R.color.appBackground)
        val backgroundGainAnimator = ValueAnimator.ofObject(ArgbColorEvaluator(), fromColor, toColor)
        backgroundGainAnimator.addUpdateListener {
            splitListView.setBackgroundColor(it.animatedValue as Int)
        }
        // Slides the editor from 0 out to one full width to the right, the reverse of
        // showCreateSplit.
        val translationAnimator = ObjectAnimator.ofFloat(splitCreateView, View.TRANSLATION_X, 0f, splitCreateView.width.toFloat())
        animator.setDuration(350)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                animatorSet = null
                // The editor is hidden only after the slide ends, so it stays visible while moving
                // out.
                splitCreateView.visibility = View.INVISIBLE
            }
        })
        animator.playTogether(backgroundGainAnimator, translationAnimator)
        animator.start()
    }

}
