/*
 * A row for editing one sentence of a GIF template. It inflates a title and an edit field, fills
 * the field from a split's sample text, and shows a clear button only while the trimmed input is
 * non-empty. Callers fill the row with showSplit, read the trimmed input with getText, and set the
 * keyboard action with setImeOption.
 */
package com.selravel.facemaker.ui.tools.gif.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.view.listener.SimpleTextWatcher

class GifTemplateSplitView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val splitTitle by bindView<TextView>(R.id.template_split_title)
    private val splitText by bindView<EditText>(R.id.template_split_text)
    private val clearBtn by bindView<ImageView>(R.id.ic_clear)

    init {
        // Inflation runs before registerListener because the bound views are children of this
        // inflated layout.
        View.inflate(context, R.layout.view_gif_template_split, this)
        registerListener()
    }

    private fun registerListener() {
        splitText.addTextChangedListener(SimpleTextWatcher().afterTextChanged {
            // The check uses getText, which trims, so input made only of spaces also hides the
            // clear button.
            if (getText().isEmpty()) {
                clearBtn.visibility = View.GONE
            } else {
                clearBtn.visibility = View.VISIBLE
            }
        })

        clearBtn.setOnClickListener {
            // Clearing the field fires the watcher above, which then hides the button.
            splitText.setText("")
        }
    }

    fun showSplit(position: Int, splitTemplateInfo: GifTemplateInfo.GifTemplateSplitInfo) {
        // position is shown exactly as given, so 2 gives the title for sentence 2.
        splitTitle.text = "第" + position + "句："
        splitText.setText(splitTemplateInfo.sample)
    }

    fun getText() = splitText.text.toString().trim()

    fun setImeOption(imeOption: Int) {
        splitText.imeOptions = imeOption
    }
}
