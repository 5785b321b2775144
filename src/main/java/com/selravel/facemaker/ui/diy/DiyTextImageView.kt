/*
 * An ImageView that draws one text string over its image, which the user can drag. Styled
 * attributes supply the text, colour, size, drag switch and wrap switch. The paint mirrors the
 * colour and size. The position starts at the sentinel (-1, -1). initText measures the text and,
 * when the position is unset or an override is asked for, centres the text near the bottom edge.
 * Scroll gestures shift the position, and the setters re-measure the text and optionally reset its
 * position.
 */
package com.selravel.facemaker.ui.diy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selravel.facemaker.R

class DiyTextImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var rectText: Rect? = null
    /**
     * -1 on either axis means "not placed yet", so the first initText places the text. A drag that
     * lands exactly on -1 also counts as unset.
     */
    private var pos: Position = Position(-1f, -1f)

    private val paint = TextPaint()

    private val gestureDetectorListener = object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the detector go on to report the scroll events that
        // follow.
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // distanceX/Y are the previous point minus the current one, so subtracting moves the
            // text with the finger. For example, a drag 10 px right gives distanceX -10, and x
            // grows by 10.
            pos = pos.apply {
                x -= distanceX
                y -= distanceY
            }

            invalidate()
            // Move events then return false from onTouchEvent, but the gesture keeps arriving
            // because onDown consumed ACTION_DOWN.
            return false
        }
    }
    private lateinit var gestureDetector: GestureDetector

    private lateinit var showText: String
        private set

    @ColorInt
    private var textColor: Int = 0
        private set

    var textSize: Float = 0f
        private set

    private var slideAble: Boolean = false

    var autoWrapLine: Boolean = false


    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.DiyTextImageView
        ).apply {
            // Falls back to the app name when the attribute is absent.
            showText = getString(R.styleable.DiyTextImageView_showText)
                ?: context.getString(R.string.app_name)
            textColor = getColor(R.styleable.DiyTextImageView_textColor, ContextCompat.getColor(context, R.color.black))
            // Defaults to 14 dp, converted to pixels.
            textSize = getDimension(
                R.styleable.DiyTextImageView_textSize,
                SystemUtils.dpToPx(context, 14f).toFloat()
            )

            // Dragging is on and wrapping is off unless the layout says otherwise.
            slideAble = getBoolean(R.styleable.DiyTextImageView_slideAble, true)
            autoWrapLine = getBoolean(R.styleable.DiyTextImageView_autoWrapLine, false)

        }.recycle()
        // Must follow attribute reading, because the paint copies textColor and textSize.
        initPaint()
        gestureDetector = GestureDetector(context, gestureDetectorListener)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only a change of bounds forces the default position, so a dragged position survives a
        // plain relayout.
        initText(changed)
    }


    private fun initPaint() {
        paint.apply {
            color = textColor
            // Qualified because TextPaint has its own textSize.
            textSize = this@DiyTextImageView.textSize
            isAntiAlias = true
        }
    }

    /**
     * With overrideTextPos false, a placed or dragged position is kept; true re-centres the text.
     */
    fun setShowText(showText: String, overrideTextPos: Boolean = false) {
        this.showText = showText
        initText(overrideTextPos)
        invalidate()
    }

    fun setTextColor(@ColorInt textColor: Int, overrideTextPos: Boolean = false) {
        this.textColor = textColor
        initPaint()
        initText(overrideTextPos)
        invalidate()
    }

    fun setTextSize(textSize: Float, overrideTextPos: Boolean = false) {
        this.textSize = textSize
        initPaint()
        initText(overrideTextPos)
        invalidate()
    }

    /**
     * Before the first layout, width and height are 0, so any position set then is replaced when
     * onLayout runs with changed = true.
     */
    private fun initText(overrideTextPos: Boolean = false) {
        rectText = Rect().also {
            paint.getTextBounds(showText, 0, showText.length, it)
        }

        if (!overrideTextPos && !pos.isNeedOverride()) {
            return
        }

        // centre horizontally, place the baseline 8dp above the bottom
        (((width - rectText!!.width()) / 2 to height - SystemUtils.dpToPx(context, 8f)).also {
            pos.x = it.first.toFloat()
            pos.y = it.second.toFloat()
        })
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Wrap mode ignores pos.x and centres each line across the full width. The layout is
        // rebuilt on every draw.
        if (autoWrapLine) {
            val staticLayout = StaticLayout(
                showText,
                paint,
                width,
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
            )
            // Shifts the canvas so the block's bottom edge sits at pos.y.
            canvas.translate(0f, pos.y - staticLayout.height)
            staticLayout.draw(canvas)
        } else {
            // pos.y is the text baseline here, not its top.
            canvas.drawText(showText, pos.x, pos.y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With dragging off, the ImageView's default touch handling applies.
        return if (slideAble) {
            gestureDetector.onTouchEvent(event)
        } else {
            super.onTouchEvent(event)
        }
    }

    data class Position(var x: Float = 0f, var y: Float = 0f) {
        fun isNeedOverride() = x == -1f || y == -1f
    }
}
