// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Draws a Y axis (its line and value labels, on the side of its dependency) and its limit lines.
 * The chart calls renderAxisLabels and renderLimitLines on each draw of an enabled axis.
 */
open class YAxisRenderer(viewPortHandler: ViewPortHandler?, yAxis: YAxis?, trans: Transformer?) {

    protected val mViewPortHandler: ViewPortHandler = viewPortHandler!!
    protected val mYAxis: YAxis = yAxis!!
    protected val mTrans: Transformer = trans!!

    protected val mLimitLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val mRenderLimitLines = Path()
    protected val mRenderLimitLinesBuffer = FloatArray(2)
    protected val mLimitLineClippingRect = RectF()

    private val mAxisPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    open fun renderAxisLabels(c: Canvas?) {
        val left = mYAxis.axisDependency == YAxis.AxisDependency.LEFT
        val x = if (left) mViewPortHandler.contentLeft() else mViewPortHandler.contentRight()
        val r = mViewPortHandler.contentRect
        mAxisPaint.color = mYAxis.textColor
        mAxisPaint.strokeWidth = 1f
        c!!.drawLine(x, r.top, x, r.bottom, mAxisPaint)

        mAxisPaint.typeface = mYAxis.typeface
        mAxisPaint.textSize = mYAxis.textSize
        mAxisPaint.textAlign = if (left) Paint.Align.RIGHT else Paint.Align.LEFT
        val textX = if (left) x - mYAxis.xOffset else x + mYAxis.xOffset
        val pts = FloatArray(2)
        var value = mYAxis.axisMinimum
        while (value <= mYAxis.axisMaximum + mYAxis.labelInterval / 1000f) {
            val label = mYAxis.valueFormatter.getAxisLabel(value, mYAxis)
            pts[0] = 0f
            pts[1] = value
            mTrans.pointValuesToPixel(pts)
            // the label's middle on the value's height
            c.drawText(label, textX, pts[1] - (mAxisPaint.ascent() + mAxisPaint.descent()) / 2, mAxisPaint)
            value += mYAxis.labelInterval
        }
    }

    /** Draws each enabled limit line across the content area. */
    open fun renderLimitLines(c: Canvas?) {
        for (l in mYAxis.limitLines) {
            if (!l.isEnabled) continue
            mRenderLimitLinesBuffer[0] = 0f
            mRenderLimitLinesBuffer[1] = l.limit
            mTrans.pointValuesToPixel(mRenderLimitLinesBuffer)
            mLimitLinePaint.style = Paint.Style.STROKE
            mLimitLinePaint.color = l.lineColor
            mLimitLinePaint.strokeWidth = l.lineWidth
            mLimitLinePaint.pathEffect = l.dashPathEffect
            mRenderLimitLines.reset()
            mRenderLimitLines.moveTo(mViewPortHandler.contentLeft(), mRenderLimitLinesBuffer[1])
            mRenderLimitLines.lineTo(mViewPortHandler.contentRight(), mRenderLimitLinesBuffer[1])
            c!!.drawPath(mRenderLimitLines, mLimitLinePaint)
        }
    }
}
