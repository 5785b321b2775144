/*
 * Panel for creating or editing one caption that spans a range of GIF frames. The caller first
 * calls init with the frame count. It then calls initCreate or onEditSplit, which set splitInfo
 * and fill the inputs. The top bar's save icon runs checkData, which validates the inputs and
 * writes them into splitInfo. The result is then sent to onCreateSplitEventListener as a new split
 * or as an edit. Frames appear 1-based in the inputs and are stored 0-based.
 */
package com.selravel.facemaker.ui.tools.diygif.made.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.CircleImageView
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.view.InputFilterMinMax
import com.selravel.facemaker.view.TopBar
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

class DiyGifSplitCreateView : LinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.view_diy_gif_create_split_create_new_layout, this)

        topBar.setOnLeftClickListener { onCreateSplitEventListener?.onBackPressed() }
        topBar.addRightIcon(
            ContextCompat.getDrawable(context, R.drawable.ic_save_gray)!!,
            "save_split"
        ) { checkData() }

        selectColor.setOnClickListener {
            ColorPickerDialog.Builder(context)
                .setTitle("请选择颜色")
                .setPositiveButton(R.string.dialog_sure, ColorEnvelopeListener { envelope, _ ->
                    colorView.setImageDrawable(ColorDrawable(envelope.color))
                    // The picked colour is written into splitInfo at once, before save and before
                    // any validation. If splitInfo is null, only the preview changes.
                    splitInfo?.textColor = envelope.color
                })
                .setNegativeButton(R.string.dialog_cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .show()
        }
    }

    private val topBar: TopBar by bindView(R.id.top_bar)

    private val selectColor: TextView by bindView(R.id.select_text_color_btn)
    internal val colorView: CircleImageView by bindView(R.id.text_color_image)

    private val startFrameEdit: EditText by bindView(R.id.start_frame_edit)
    private val endFrameEdit: EditText by bindView(R.id.end_frame_edit)
    private val splitContent: EditText by bindView(R.id.split_content)

    /**
     * Selects which listener callback checkData fires.
     */
    private var isCreate = true

    var onCreateSplitEventListener: OnCreateSplitEventListener? = null
    internal var splitInfo: GifMadeInfo.GifMadeSplitInfo? = null

    /**
     * Both frame inputs get the same bounds, 1 to maxFrameNum, matching the 1-based numbers that
     * initView writes.
     */
    fun init(maxFrameNum: Int) {
        startFrameEdit.filters = arrayOf(InputFilterMinMax("1", maxFrameNum.toString()))
        endFrameEdit.filters = arrayOf(InputFilterMinMax("1", maxFrameNum.toString()))
    }

    fun initCreate(id: String, textColor: Int) {
        isCreate = true
        // Only the id and the colour are set. The other fields keep GifMadeSplitInfo's defaults
        // until save.
        splitInfo = GifMadeInfo.GifMadeSplitInfo(id, textColor = textColor)
        initView()
    }

    fun onEditSplit(info: GifMadeInfo.GifMadeSplitInfo) {
        isCreate = false
        // The caller's object is kept, not copied, so colour picks and saves change that same
        // instance.
        splitInfo = info
        initView()
    }

    private fun initView() {
        splitInfo?.let {

            colorView.setImageDrawable(ColorDrawable(it.textColor))

            // Stored frames are 0-based. For example, startFrame 0 appears as "1".
            startFrameEdit.setText((it.startFrame + 1).toString())
            endFrameEdit.setText((it.endFrame + 1).toString())
            splitContent.setText(it.content)
        }
    }

    /**
     * Checks run in order. The first failure shows a toast and returns, leaving splitInfo
     * unchanged.
     */
    private fun checkData() {
        val startFrame = startFrameEdit.text.toString().trim()
        if (TextUtils.isEmpty(startFrame)) {
            ToastUtils.showToast("请输入起点帧数")
            return
        }
        val endFrame = endFrameEdit.text.toString().trim()
        if (TextUtils.isEmpty(endFrame)) {
            ToastUtils.showToast("请输入终点帧数")
            return
        }

        // For example, inputs "3" and "8" become 2 and 7. Equal values are rejected because start
        // must be strictly smaller.
        val realStart = startFrame.toInt() - 1
        val realEnd = endFrame.toInt() - 1
        if (realStart >= realEnd) {
            ToastUtils.showToast("起点要小于终点")
            return
        }

        val content = splitContent.text.toString().trim()
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入字幕")
            return
        }

        // Fields are written only after every check passes. The !! relies on initCreate or
        // onEditSplit having run first.
        splitInfo!!.apply {
            this.startFrame = realStart
            this.endFrame = realEnd
            this.content = content
        }

        // With no listener set, the edits are stored in splitInfo but nobody is notified.
        onCreateSplitEventListener?.apply {
            if (isCreate) {
                onCreateNewSplit(splitInfo!!)
            } else {
                onEditSplit(splitInfo!!)
            }
        }
    }

    interface OnCreateSplitEventListener {
        fun onBackPressed()
        fun onCreateNewSplit(splitInfo: GifMadeInfo.GifMadeSplitInfo)
        fun onEditSplit(splitInfo: GifMadeInfo.GifMadeSplitInfo)
    }

}
