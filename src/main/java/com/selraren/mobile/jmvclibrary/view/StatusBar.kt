/*
 * Provides a view that takes its background from statusBackground and reports the system status
 * bar height as its minimum height. It reports that height only when the device runs targetVersion
 * or newer, and reports zero otherwise. targetVersion is read once in the constructor and clamped.
 * The height is looked up again on every getSuggestedMinimumHeight call.
 */
package com.selraren.mobile.jmvclibrary.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView

import com.selraren.mobile.jmvclibrary.R
import com.selraren.mobile.jmvclibrary.utils.SystemUtils

import kotlin.jvm.JvmOverloads

/**
 * 状态栏控件
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("AppCompatCustomView")
class StatusBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var targetVersion = Build.VERSION_CODES.KITKAT

    init {
        val a = context.theme.obtainStyledAttributes(attrs,
            R.styleable.StatusBar, defStyleAttr, 0)

        val statusbarDrawable = a.getDrawable(R.styleable.StatusBar_statusBackground)
        targetVersion = a.getInt(R.styleable.StatusBar_targetVersion, Build.VERSION_CODES.KITKAT)
        // targetVersion is clamped to KITKAT (19) at the low end. Anything above O_MR1 (27)
        // becomes O (26). For example, 16 becomes 19 and 28 becomes 26.
        targetVersion = if (targetVersion >= Build.VERSION_CODES.KITKAT) targetVersion
        else Build.VERSION_CODES.KITKAT
        targetVersion = if (targetVersion > Build.VERSION_CODES.O_MR1)
            Build.VERSION_CODES.O else targetVersion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background = statusbarDrawable
        } else {
            setBackgroundDrawable(statusbarDrawable)
        }
        a.recycle()
    }

    /**
     * The edit-mode check lets the layout preview show the bar at full height.
     */
    private fun isTargetSupported(): Boolean = isInEditMode ||
            (Build.VERSION.SDK_INT >= targetVersion)

    private val statusBarHeight: Int
        get() = computeStatusBarHeight(context)

    @SuppressLint("PrivateApi")
    private fun computeStatusBarHeight(context: Context): Int {
        var result = 0
        if (isTargetSupported()) {
            try {
                // Reads the status_bar_height resource id by reflection on the platform's internal
                // dimen class. If any step throws, the height falls back to 25dp.
                val c = Class.forName("com.android.internal.R\$dimen")
                val obj = c.newInstance()
                val field = c.getField("status_bar_height")
                val resId = Integer.parseInt(field[obj].toString())
                result = context.resources.getDimensionPixelSize(resId)
            } catch (e: Exception) {
                e.printStackTrace()
                result = SystemUtils.dpToPx(this.context, 25f)
            }
        }
        return result
    }

    /**
     * Recomputed on each call, so the reflection runs every time the minimum height is measured.
     */
    override fun getSuggestedMinimumHeight(): Int = statusBarHeight
}
