/*
 * Draws a count badge in the top-right corner of an image, over the image, whenever the count is
 * nonzero. XML attributes set the fill color, dot size, style, text padding, text size, text color
 * and starting count. initPaints then copies those values into the two paints. Each setter stores
 * its value and requests a redraw with postInvalidate. onDraw picks the POINT style, a plain dot,
 * or the NUMBER style, a circle or pill sized to the count text.
 */
package com.selraren.mobile.jmvclibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet

import com.selraren.mobile.jmvclibrary.R
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug

import kotlin.jvm.JvmOverloads

/**
 * 消息推送气泡
 */
class BadgeImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Fill color for both styles. Only initPaints copies it into paint, which is why setBadgeColor
     * rebuilds the paints and not just redraws.
     */
    private var badgeColor: Int = 0

    fun setBadgeColor(color: Int) {
        badgeColor = color
        initPaints()
        postInvalidate()
    }

    /**
     * Diameter of the POINT dot. The NUMBER style ignores it and sizes itself from the text.
     */
    private var badgeSize: Float = 0f

    fun setBadgeSize(size: Float) {
        badgeSize = size
        postInvalidate()
    }

    /**
     * Any nonzero value shows the badge, and zero hides it completely.
     */
    private var count: Int = 0

    fun setCount(value: Int) {
        count = value
        postInvalidate()
    }

    private lateinit var paint: Paint
    private lateinit var textPaint: TextPaint
    private lateinit var rect: Rect

    private var textColor: Int = -1
    private var textPadding: Float = 0f
    private var textSize: Float = 0f

    private lateinit var badgeStyle: BadgeStyle

    init {
        // Every field is read before initPaints, because the paints copy color, text size and text
        // color at creation. The defaults are red, an 8dp dot, POINT style, 3dp padding, 8dp white
        // text and count 0.
        val array = context.theme.obtainStyledAttributes(
            attrs, R.styleable.BadgeImageView, defStyleAttr, 0)
        badgeColor = array.getColor(R.styleable.BadgeImageView_badgeColor, Color.RED)
        badgeSize = array.getDimension(
            R.styleable.BadgeImageView_badgeSize, SystemUtils.dpToPx(context, 8f).toFloat())
        badgeStyle = toBadgeStyle(array.getInt(R.styleable.BadgeImageView_badgeType, BadgeStyle.POINT.value))
        textPadding = array.getDimension(R.styleable.BadgeImageView_badgeTextPadding,
                SystemUtils.dpToPx(context, 3f).toFloat())
        textSize = array.getDimension(R.styleable.BadgeImageView_badgeTextSize,
                SystemUtils.dpToPx(context, 8f).toFloat())
        textColor = array.getColor(R.styleable.BadgeImageView_badgeTextColor, Color.WHITE)
        count = array.getInt(R.styleable.BadgeImageView_badgeCount, 0)
        array.recycle()
        initPaints()
    }

    private fun initPaints() {
        paint = Paint()
        paint.color = badgeColor
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        rect = Rect()
        textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = textSize
        textPaint.color = textColor
        textPaint.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        // The image is drawn first, so the badge is painted on top of it.
        super.onDraw(canvas)
        logDebug("viewSize", "width: $width, height: $height")
        if (count != 0) {
            if(badgeStyle === BadgeStyle.POINT) {
                // The dot touches the top and right padding edges, with its center one radius in
                // from each.
                val pointX: Float = (width - paddingRight) - badgeSize / 2F
                val pointY: Float = paddingTop + badgeSize / 2F

                canvas.drawCircle(pointX, pointY, badgeSize / 2F, paint)
            } else {
                // The NUMBER style uses only half of the top and right padding. These locals
                // shadow the view's values for the rest of this branch.
                val paddingTop = paddingTop / 2
                val paddingRight = paddingRight / 2

                // Counts above 99 show "99+". Any smaller value, including a negative one, is
                // printed as it is.
                val countText: String = if (count <= 99) "$count" else "99+"
                textPaint.getTextBounds(countText, 0, countText.length, rect)
                logDebug("textRect", "width: ${rect.width()}, height: ${rect.height()}")

                // The box is the text bounds plus textPadding on every side. For example, "99+"
                // with bounds 30x10 and padding 3 gives a 36x16 box.
                var circleWidth: Float = rect.width() + (textPadding * 2F)
                val circleHeight: Float = rect.height() + (textPadding * 2F)
                val startY: Float = paddingTop + (circleHeight / 2F)
                logDebug("circle", "width: $circleWidth, height: $circleHeight")

                // Text narrower than it is tall, such as a single digit 6x10 giving 12x16, is
                // drawn as one circle of diameter 16.
                if (circleHeight > circleWidth) {
                    circleWidth = circleHeight
                    val point: Float = width - paddingRight - (circleWidth / 2F)
                    canvas.drawCircle(point, startY, circleWidth / 2F, paint)
                } else {
                    // In the wider case two end circles of radius 8 sit 8px in from the box edges,
                    // and a rectangle fills the space between them to make a pill.
                    val startX: Float = width - paddingRight - circleWidth + (circleHeight / 2F)
                    val endX: Float = width - paddingRight - (circleHeight / 2F)

                    canvas.drawCircle(startX, startY, circleHeight / 2F, paint)
                    canvas.drawCircle(endX, startY, circleHeight / 2F, paint)
                    canvas.drawRect(startX, paddingTop.toFloat(), endX, paddingTop + circleHeight, paint)
                }

                // The text is centered horizontally in the box. The baseline is set so the text
                // bounds' height is centered vertically.
                val textX = (width - paddingRight - circleWidth) +
                        ((circleWidth - rect.width()) / 2F)
                val textY = (paddingTop + circleHeight) -
                        ((circleHeight - rect.height()) / 2F)
                canvas.drawText(countText, textX, textY, textPaint)
            }
        }
    }

    /**
     * Maps the badgeType attribute: 1 gives POINT, 2 gives NUMBER, and any other value falls back
     * to POINT.
     */
    private fun toBadgeStyle(type: Int): BadgeStyle = when (type) {
            1 -> BadgeStyle.POINT
            2 -> BadgeStyle.NUMBER
            else -> BadgeStyle.POINT
        }

    enum class BadgeStyle(val value: Int) {
        POINT(1),
        NUMBER(2)
    }
}
