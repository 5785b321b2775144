/*
 * A settings-style row with an icon, text, tips and an arrow. It is configured once from XML
 * attributes and can then be changed through setters. The init block reads the CommonItemView
 * styleable, applies each value through the same setters callers use, and recycles the array after
 * the last read.
 */
package com.selravel.facemaker.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R

class CommonItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val iconView by bindView<ImageView>(R.id.common_item_icon)
    private val textView by bindView<TextView>(R.id.common_item_text)
    private val tipsView by bindView<TextView>(R.id.common_item_tips)
    private val arrowView by bindView<ImageView>(R.id.common_item_arrow)

    init {
        View.inflate(context, R.layout.view_common_item_layout, this)
        // The TypedArray must be recycled, which happens only after every attribute has been read
        // below.
        val array = context.obtainStyledAttributes(attrs, R.styleable.CommonItemView)
        val text = array.getString(R.styleable.CommonItemView_civText)
        // If civText is missing, the text falls back to the app name, so the label is never left
        // as the layout default.
        if (text != null) {
            setText(text)
        } else {
            setText(resources.getString(R.string.app_name))
        }

        // Without civTips, the tips view keeps whatever text the layout gives it.
        array.getString(R.styleable.CommonItemView_civTips)?.let {
            setTips(it)
        }

        // Icon visibility is decided only here. The setIcon overloads change just the image, so a
        // row declared without civIcon stays GONE even after setIcon.
        array.getDrawable(R.styleable.CommonItemView_civIcon).let {
            if (it != null) {
                iconView.visibility = View.VISIBLE
                setIcon(it)
            } else {
                iconView.visibility = View.GONE
            }
        }
        // The arrow is shown when civArrow is absent, because the default is true.
        if (array.getBoolean(R.styleable.CommonItemView_civArrow, true)) {
            arrowView.visibility = View.VISIBLE
        } else {
            arrowView.visibility = View.GONE
        }
        array.recycle()
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setText(@StringRes id: Int) {
        textView.setText(id)
    }

    /**
     * The text is trimmed, so a label of only spaces reads back as empty.
     */
    fun getText() = textView.text.toString().trim()

    fun setTips(tips: String) {
        tipsView.text = tips
    }

    fun setTips(@StringRes id: Int) {
        tipsView.setText(id)
    }

    fun setIcon(icon: Drawable) {
        iconView.setImageDrawable(icon)
    }

    fun setIcon(icon: Bitmap) {
        iconView.setImageBitmap(icon)
    }

    fun setIcon(@DrawableRes id: Int) {
        iconView.setImageResource(id)
    }

    fun setArrowShown(shown: Boolean) {
        arrowView.visibility = if (shown) View.VISIBLE else View.GONE
    }
}
