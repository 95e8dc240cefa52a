// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.utils

/** Maps chart values (x, y) to pixels inside the content area of the view port. */
class Transformer(private val viewPortHandler: ViewPortHandler) {

    private var xMin = 0f
    private var yMin = 0f
    private var scaleX = 1f
    private var scaleY = 1f

    internal fun prepare(xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        val r = viewPortHandler.contentRect
        this.xMin = xMin
        this.yMin = yMin
        scaleX = r.width() / (xMax - xMin)
        scaleY = r.height() / (yMax - yMin)
    }

    /** Turns pairs of values (x0, y0, x1, y1, ...) into pixels in place; y grows upwards. */
    fun pointValuesToPixel(pts: FloatArray) {
        val r = viewPortHandler.contentRect
        var i = 0
        while (i + 1 < pts.size) {
            pts[i] = r.left + (pts[i] - xMin) * scaleX
            pts[i + 1] = r.bottom - (pts[i + 1] - yMin) * scaleY
            i += 2
        }
    }

    internal fun pixelToXValue(px: Float): Float = xMin + (px - viewPortHandler.contentRect.left) / scaleX
}
