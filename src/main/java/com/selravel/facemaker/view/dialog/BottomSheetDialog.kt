/*
 * Shows a bottom sheet with an optional title and remark, one tappable text row per item, and a
 * cancel row. Callers fill a Builder with the title, the remark and label-to-listener pairs, then
 * call build; the private constructor makes this the only way to create one. On creation the
 * dialog hides an empty title or remark view, adds one styled TextView per map entry to
 * itemContain, and wires the cancel row to dismiss. Tapping a row dismisses the sheet and then
 * runs that row's listener.
 */
package com.selravel.facemaker.view.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType

@AnimatorConfig(contentGravity = ContentViewGravity.BOTTOM, enterType = EnterAnimationType.FROM_DOWN, exitType = ExitAnimationType.TO_DOWN)
class BottomSheetDialog private constructor(context: Context, private val itemMap: Map<String, View.OnClickListener>, private val title: String, private val remark: String) : BaseAnimatedDialog(context) {

    private val titleView: TextView by bindView(R.id.bottom_dialog_title)
    private val remarkView: TextView by bindView(R.id.bottom_dialog_remark)
    private val itemContain: LinearLayout by bindView(R.id.item_contain)
    private val itemCancel: TextView by bindView(R.id.item_cancel)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        initView()
        setListener()
    }

    /**
     * The sheet stretches across the screen with an 8 dp gap on every side, converted to pixels
     * for the device's density.
     */
    override fun createLayoutParams(): RelativeLayout.LayoutParams {
        val margin = SystemUtils.dpToPx(context, 8F)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin
        layoutParams.topMargin = margin
        layoutParams.bottomMargin = margin
        return layoutParams
    }


    override fun getLayoutId(): Int = R.layout.dialog_bottom_sheet

    private fun initView() {
        // An empty title or remark hides its view so no blank gap remains; the text is still
        // assigned below.
        if (TextUtils.isEmpty(title)) {
            titleView.visibility = View.GONE
        }
        if (TextUtils.isEmpty(remark)) {
            remarkView.visibility = View.GONE
        }
        titleView.text = title
        remarkView.text = remark
        // Rows are added in the map's iteration order. Each key comes from keys, so the lookup
        // finds its listener.
        for (item in itemMap.keys) {
            addItem(item, itemMap[item]!!)
        }
    }

    private fun setListener() {
        itemCancel.setOnClickListener {
            dismiss()
        }
    }

    private fun addItem(item: String, onClickListener: View.OnClickListener) {
        val textView = TextView(context)
        textView.text = item
        // The sheet is dismissed before the item's listener runs, and the listener receives the
        // tapped TextView.
        textView.setOnClickListener {
            dismiss()
            onClickListener.onClick(it)
        }
        textView.setBackgroundResource(R.drawable.common_background_white)
        textView.textSize = 15F
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        // Each row gets 12 dp of padding on every side, and the 5 dp top margin below separates
        // the rows.
        val padding = SystemUtils.dpToPx(context, 12F)

        textView.setPadding(padding, padding, padding, padding)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = SystemUtils.dpToPx(context, 5F)
        itemContain.addView(textView, layoutParams)
    }

    class Builder(private val context: Context) {
        /**
         * mutableMapOf keeps insertion order, so rows appear in the order addItem was called.
         * Adding the same label again replaces its listener but keeps the label's first position.
         */
        private val itemMap: MutableMap<String, View.OnClickListener> = mutableMapOf()
        /**
         * Title and remark default to empty, which hides their views unless they are set.
         */
        private var title = ""
        private var remark = ""

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setRemark(remark: String): Builder {
            this.remark = remark
            return this
        }

        fun addItem(item: String, listener: View.OnClickListener): Builder {
            itemMap[item] = listener
            return this
        }

        fun build(): BottomSheetDialog {
            // Each call creates a new dialog from the current title, remark and items.
            return BottomSheetDialog(context, itemMap, title, remark)
        }
    }
}
