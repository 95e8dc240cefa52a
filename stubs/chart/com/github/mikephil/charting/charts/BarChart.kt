// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.renderer.YAxisRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * A bar chart: one bar per entry at its x, in the data set's colour for that entry, against the
 * left axis; each axis spans 0, the data and its limit lines. The enabled Y axes and their limit
 * lines are drawn by their renderers, the x labels by the x axis's formatter, and a tapped bar
 * shows the marker.
 */
class BarChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val viewPortHandler = ViewPortHandler()
    val xAxis = XAxis()
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    val legend = Legend()
    /**
     * The legend and description are held but never drawn by this stub, unlike MPAndroidChart,
     * which draws both when enabled.
     */
    val description = Description()

    private val leftTransformer = Transformer(viewPortHandler)
    private val rightTransformer = Transformer(viewPortHandler)

    var rendererLeftYAxis = YAxisRenderer(viewPortHandler, axisLeft, leftTransformer)
    var rendererRightYAxis = YAxisRenderer(viewPortHandler, axisRight, rightTransformer)

    var data: BarData? = null
        set(value) {
            field = value
            highlighted = null
            invalidate()
        }

    var marker: MarkerView? = null
        set(value) {
            field = value
            value?.parentChart = this
        }

    private var highlighted: BarEntry? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getTransformer(which: YAxis.AxisDependency): Transformer =
        if (which == YAxis.AxisDependency.LEFT) leftTransformer else rightTransformer

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dataSet = data?.dataSet ?: return
        val entries = dataSet.entries
        if (entries.isEmpty()) return

        val xMin = entries.minOf { it.x } - 0.5f
        val xMax = entries.maxOf { it.x } + 0.5f
        // Both axis ranges are recomputed on every draw and overwrite axisMinimum and axisMaximum,
        // so a minimum or maximum set by the caller does not hold, unlike MPAndroidChart, which
        // keeps a custom axis minimum or maximum.
        calcYRange(axisLeft, entries)
        calcYRange(axisRight, entries)

        val minOffset = Utils.convertDpToPixel(10f)
        var left = minOffset
        var top = minOffset
        var right = minOffset
        var bottom = minOffset
        if (axisLeft.isEnabled) left += widestYLabel(axisLeft) + axisLeft.xOffset
        if (axisRight.isEnabled) right += widestYLabel(axisRight) + axisRight.xOffset
        if (xAxis.isEnabled) {
            val h = textHeight(xAxis) + xAxis.yOffset
            if (xAxis.position == XAxis.XAxisPosition.BOTTOM) bottom += h else top += h
        }
        viewPortHandler.setDimens(width.toFloat(), height.toFloat(), left, top, right, bottom)
        leftTransformer.prepare(xMin, xMax, axisLeft.axisMinimum, axisLeft.axisMaximum)
        rightTransformer.prepare(xMin, xMax, axisRight.axisMinimum, axisRight.axisMaximum)

        // Only axis labels and limit lines are drawn; no grid lines or axis lines, which
        // MPAndroidChart draws by default.
        if (axisLeft.isEnabled) rendererLeftYAxis.renderAxisLabels(canvas)
        if (axisRight.isEnabled) rendererRightYAxis.renderAxisLabels(canvas)
        if (xAxis.isEnabled) drawXLabels(canvas, xMin, xMax)

        val saveId = canvas.save()
        canvas.clipRect(viewPortHandler.contentRect)
        val pts = FloatArray(4)
        paint.style = Paint.Style.FILL
        entries.forEachIndexed { i, e ->
            pts[0] = e.x - BAR_WIDTH / 2
            pts[1] = e.y
            pts[2] = e.x + BAR_WIDTH / 2
            pts[3] = 0f
            leftTransformer.pointValuesToPixel(pts)
            paint.color = dataSet.getColor(i)
            canvas.drawRect(pts[0], minOf(pts[1], pts[3]), pts[2], maxOf(pts[1], pts[3]), paint)
        }
        canvas.restoreToCount(saveId)

        if (axisLeft.isEnabled) rendererLeftYAxis.renderLimitLines(canvas)
        if (axisRight.isEnabled) rendererRightYAxis.renderLimitLines(canvas)

        val e = highlighted
        val m = marker
        if (e != null && m != null) {
            val p = floatArrayOf(e.x, e.y)
            leftTransformer.pointValuesToPixel(p)
            m.refreshContent(e, Highlight(e.x, e.y))
            m.draw(canvas, p[0], p[1])
        }
    }

    /** A tap on a bar shows the marker over it; a tap beside the bars hides it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a lifted finger is handled, with no drag or zoom gestures as in MPAndroidChart.
        val entries = data?.dataSet?.entries ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            val x = leftTransformer.pixelToXValue(event.x)
            highlighted = entries.firstOrNull { abs(it.x - x) <= BAR_WIDTH / 2 }
            invalidate()
            performClick()
        }
        return true
    }

    /** The axis spans 0, the data and the axis's limit lines, plus room above, in whole label steps. */
    private fun calcYRange(axis: YAxis, entries: List<BarEntry>) {
        val values = entries.map { it.y } + axis.limitLines.map { it.limit } + 0f
        val min = values.min()
        var max = values.max()
        if (max == min) max = min + 1f
        max += (max - min) * 0.1f
        val raw = (max - min) / LABEL_COUNT
        val magnitude = 10f.pow(floor(log10(raw)))
        val n = raw / magnitude
        val step = (if (n <= 1f) 1f else if (n <= 2f) 2f else if (n <= 5f) 5f else 10f) * magnitude
        axis.labelInterval = maxOf(step, axis.granularity)
        axis.axisMinimum = floor(min / axis.labelInterval) * axis.labelInterval
        axis.axisMaximum = ceil(max / axis.labelInterval) * axis.labelInterval
    }

    private fun widestYLabel(axis: YAxis): Float {
        setTextPaint(axis)
        var widest = 0f
        var value = axis.axisMinimum
        while (value <= axis.axisMaximum + axis.labelInterval / 1000f) {
            widest = maxOf(widest, paint.measureText(axis.valueFormatter.getAxisLabel(value, axis)))
            value += axis.labelInterval
        }
        return widest
    }

    private fun textHeight(axis: AxisBase): Float {
        setTextPaint(axis)
        return paint.descent() - paint.ascent()
    }

    private fun setTextPaint(axis: AxisBase) {
        paint.style = Paint.Style.FILL
        paint.typeface = axis.typeface
        paint.textSize = axis.textSize
        paint.color = axis.textColor
        paint.textAlign = Paint.Align.CENTER
    }

    /** One label per granularity step, skipping those that would overlap the one before. */
    private fun drawXLabels(canvas: Canvas, xMin: Float, xMax: Float) {
        val textH = textHeight(xAxis)
        val r = viewPortHandler.contentRect
        val baseline = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) {
            r.bottom + xAxis.yOffset + textH - paint.descent()
        } else {
            r.top - xAxis.yOffset - paint.descent()
        }
        val step = xAxis.granularity
        val pts = FloatArray(2)
        var lastRight = Float.NEGATIVE_INFINITY
        var value = ceil(xMin / step) * step
        while (value <= xMax) {
            val label = xAxis.valueFormatter.getAxisLabel(value, xAxis)
            pts[0] = value
            pts[1] = 0f
            leftTransformer.pointValuesToPixel(pts)
            val half = paint.measureText(label) / 2
            if (pts[0] - half > lastRight) {
                canvas.drawText(label, pts[0], baseline, paint)
                lastRight = pts[0] + half + xAxis.xOffset
            }
            value += step
        }
    }

    private companion object {
        const val BAR_WIDTH = 0.85f
        const val LABEL_COUNT = 6
    }
}
