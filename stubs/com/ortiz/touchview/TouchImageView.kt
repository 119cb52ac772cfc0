// Stand-in for TouchImageView, which no registry here serves: an image view that shows its image
// fitted and centred, zooms with a two-finger pinch, and pans the zoomed image with one finger.
package com.ortiz.touchview

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class TouchImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    /** How far the zoomed image reaches past the view's edges on each side. */
    private var overX = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    private var lastPointers = 0

    init {
        scaleType = ScaleType.MATRIX
    }

    fun resetZoom() {
        zoom = 1f
        panX = 0f
        panY = 0f
        fit()
    }

    /** Scales the image to fit the view at zoom 1, keeps the pan inside its overhang and centres the rest. */
    private fun fit() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val scale = min(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight) * zoom
        val w = d.intrinsicWidth * scale
        val h = d.intrinsicHeight * scale
        overX = max(0f, (w - width) / 2)
        val overY = max(0f, (h - height) / 2)
        panX = panX.coerceIn(-overX, overX)
        panY = panY.coerceIn(-overY, overY)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - w) / 2 + panX, (height - h) / 2 + panY)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fit()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /** Only a zoomed image that has not reached that edge scrolls; direction > 0 shows more of its right side. */
    override fun canScrollHorizontally(direction: Int) =
        zoom > 1f && if (direction > 0) panX > -overX else panX < overX

    /**
     * Handles only pinch and one-finger pan; the real TouchImageView also zooms on a double tap
     * and flings the image after a swipe.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val span = if (event.pointerCount > 1) hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) else 0f
        // A move with as many fingers as the last event continues the gesture; a change of fingers starts anew.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == lastPointers) {
            if (span > 0f && lastSpan > 0f) {
                zoom = (zoom * span / lastSpan).coerceIn(1f, MAX_ZOOM)
            } else {
                panX += event.x - lastX
                panY += event.y - lastY
            }
            fit()
        }
        lastPointers = event.pointerCount
        lastX = event.x
        lastY = event.y
        lastSpan = span
        return true
    }

    companion object {
        const val MAX_ZOOM = 5f
    }
}
