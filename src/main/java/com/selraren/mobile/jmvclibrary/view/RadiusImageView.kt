/*
 * Clips an image view's drawing to a rounded rectangle in which each corner can have its own
 * radius. The constructor reads one shared radius and four per-corner radii. Any corner left at
 * zero inherits the shared one. onLayout caches the laid-out size as floats. onDraw then builds a
 * path from those sizes and clips the canvas before the image is drawn.
 */
package com.selraren.mobile.jmvclibrary.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.View

import com.selraren.mobile.jmvclibrary.R

import kotlin.jvm.JvmOverloads
import kotlin.math.max

/**
 * 图片以及矩形控件，添加了圆角属性
 */

class RadiusImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    androidx.appcompat.widget.AppCompatImageView(context, attrs, defStyleAttr) {

    private var defaultRadius = 0
    private var imageRadius: Int = 0
    private var leftTopRadius: Int = 0
    private var rightTopRadius: Int = 0
    private var rightBottomRadius: Int = 0
    private var leftBottomRadius: Int = 0

    /**
     * Updated in onLayout so that onDraw works with the current laid-out size.
     */
    var width: Float = 0f
    var height: Float = 0f

    init {
        // Before API 18, clipPath is not supported with hardware acceleration, so these devices
        // draw through a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.RadiusImageView, defStyleAttr, 0)
        imageRadius = array.getDimensionPixelOffset(R.styleable.RadiusImageView_imageRadius, defaultRadius)
        leftTopRadius = array.getDimensionPixelOffset(R.styleable.RadiusImageView_leftTopRadius, defaultRadius)
        rightTopRadius = array.getDimensionPixelOffset(R.styleable.RadiusImageView_rightTopRadius, defaultRadius)
        rightBottomRadius = array.getDimensionPixelOffset(R.styleable.RadiusImageView_rightBottomRadius, defaultRadius)
        leftBottomRadius = array.getDimensionPixelOffset(R.styleable.RadiusImageView_leftBottomRadius, defaultRadius)
        // A corner equal to defaultRadius (0), whether it is absent or explicitly zero, takes
        // imageRadius. An explicit 0 corner therefore still gets rounded when imageRadius is set.
        if (defaultRadius == leftTopRadius) {
            leftTopRadius = imageRadius
        }
        if (defaultRadius == rightTopRadius) {
            rightTopRadius = imageRadius
        }
        if (defaultRadius == rightBottomRadius) {
            rightBottomRadius = imageRadius
        }
        if (defaultRadius == leftBottomRadius) {
            leftBottomRadius = imageRadius
        }
        array.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        width = getWidth().toFloat()
        height = getHeight().toFloat()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // For example, with corners lt 10, lb 20, rt 5 and rb 5, the width must be at least 20+5 =
        // 25 and the height must exceed 10+20 = 30. Otherwise the image is drawn unclipped.
        val topHorizontalRadius = max(leftTopRadius, leftBottomRadius) + max(rightTopRadius, rightBottomRadius)
        val leftVerticalRadius = max(leftTopRadius, rightTopRadius) + max(leftBottomRadius, rightBottomRadius)
        if (width < topHorizontalRadius || height <= leftVerticalRadius) {
            super.onDraw(canvas)
            return
        }
        // The path is traced clockwise from the top edge. Each corner is a quadratic curve whose
        // control point is the corner itself, which approximates a quarter circle.
        val path = Path()
        path.moveTo(leftTopRadius.toFloat(), 0f)
        path.lineTo(width - rightTopRadius, 0f)
        path.quadTo(width, 0f, width, rightTopRadius.toFloat())
        path.lineTo(width, height - rightBottomRadius)
        path.quadTo(width, height, width - rightBottomRadius, height)
        path.lineTo(leftBottomRadius.toFloat(), height)
        path.quadTo(0f, height, 0f, height - leftBottomRadius)
        path.lineTo(0f, leftTopRadius.toFloat())
        path.quadTo(0f, 0f, leftTopRadius.toFloat(), 0f)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
