/*
 * A LinearLayout that pairs an icon with a label, both inflated from view_icon_text_layout.
 * setContent sets the text and the drawable together, so a caller always supplies both at once.
 */
package com.selravel.facemaker.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R

class IconTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView by bindView<ImageView>(R.id.icon_view)
    private val textView by bindView<TextView>(R.id.text_view)

    init {
        View.inflate(context, R.layout.view_icon_text_layout, this)
    }

    /**
     * Visibility is left untouched, so both views keep whatever the layout defines.
     */
    fun setContent(text: String, icon: Drawable) {
        textView.text = text
        iconView.setImageDrawable(icon)
    }
}
