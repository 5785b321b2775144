/*
 * Compound search box that inflates a layout holding an input field and a clear icon, reads its
 * hint and enable flag from XML attributes, and reports typing, the keyboard search action and
 * clearing to an OnSearchListener. Both text changes and the search key work on the trimmed input,
 * so text made only of whitespace counts as empty. While search is disabled, the layout intercepts
 * all touches and the field cannot be tapped.
 */
package com.selravel.facemaker.view.search

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.view.listener.SimpleTextWatcher

class SimpleSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): RelativeLayout(context, attrs, defStyle) {

    var onSearchListener: OnSearchListener? = null

    val searchEdit: EditText by bindView(R.id.search_view_input)
    private val clearBtn: ImageView by bindView(R.id.search_view_clear_input_icon)
    private var searchEnable = true

    init {
        // Inflate before anything reads searchEdit or clearBtn, because both are looked up by id
        // inside this layout.
        View.inflate(context, R.layout.view_search_layout, this)
        val typeArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleSearchView)
        // 索引 1：提示文字，索引 0：是否可搜索
        typeArray.getString(R.styleable.SimpleSearchView_searchHint)?.let {
            setHint(it)
        }
        // The default is true, so a view without the attribute starts enabled and takes focus.
        setSearchEnable(typeArray.getBoolean(R.styleable.SimpleSearchView_searchEnable, true))
        typeArray.recycle()
        searchEdit.addTextChangedListener(SimpleTextWatcher().afterTextChanged {
            // After each edit, trimmed text that is not empty shows the clear icon and reports
            // onContentChanged. Otherwise the icon is hidden and onClearContent is reported, so
            // typing "  " hides the icon and reports a clear.
            val key = searchEdit.text.toString().trim()
            if (key.isNotEmpty()) {
                clearBtn.visibility = View.VISIBLE
                onSearchListener?.onContentChanged(key)
            } else {
                clearBtn.visibility = View.GONE
                onSearchListener?.onClearContent()
            }
        })

        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard search action is consumed. Other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val key : String = searchEdit.text.toString().trim()
                    if (TextUtils.isEmpty(key)) {
                        onSearchListener?.searchContentEmpty()
                    }else {
                        onSearchListener?.doSearch(key)
                    }
                    return true
                }
                return false
            }

        })

        clearBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Clearing goes through setText, so the watcher above hides the icon and reports
                // onClearContent.
                searchEdit.setText("")
            }
        })

    }

    fun setHint(hint: String) {
        searchEdit.hint = hint
    }

    fun getKeyWord(): String {
        return searchEdit.text.toString().trim()
    }

    fun setText(keyword: String) {
        searchEdit.setText(keyword)
    }

    fun setSearchEnable(searchEnable: Boolean) {
        this.searchEnable = searchEnable
        if (searchEnable) {
            searchEdit.isFocusable = true;
            searchEdit.isFocusableInTouchMode = true;
            searchEdit.requestFocus();
        } else {
            searchEdit.isFocusable = false;
            searchEdit.isFocusableInTouchMode = false;
            searchEdit.clearFocus();
        }
    }

    /**
     * While disabled, returning true takes every touch away from the children, including the input
     * field.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (!searchEnable) {
            return true;
        }
        return super.onInterceptTouchEvent(event)
    }

    interface OnSearchListener {

        fun doSearch(content: String)

        fun searchContentEmpty()

        fun onClearContent()

        fun onContentChanged(content: String)

    }
}
