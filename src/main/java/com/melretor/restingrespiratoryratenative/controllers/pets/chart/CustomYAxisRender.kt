/*
 * Replaces MPAndroidChart's limit-line drawing for a Y axis. Each enabled limit line is drawn as a
 * horizontal stroke across the content area, and its label, if it has one, is drawn in white over
 * a filled box centred on the chart width. The class reuses the base renderer's paint, path, point
 * buffer and clipping rectangle. It resets the path and restyles the paint for every line, so
 * settings from one line do not carry over to the next.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets.chart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.YAxisRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

class CustomYAxisRender(viewPortHandler: ViewPortHandler?,
                        yAxis: YAxis?,
                        trans: Transformer?) :
    YAxisRenderer(viewPortHandler, yAxis, trans){

    override fun renderLimitLines(c: Canvas?) {
        var limitLines = mYAxis.limitLines
        if (limitLines == null || limitLines.size <= 0)
            return
        // pts and mRenderLimitLinesBuffer are the same array, so after the transform below both
        // hold the line's pixel y, which the label code reads.
        val pts = mRenderLimitLinesBuffer
        pts[0] = 0f
        pts[1] = 0f
        val limitLinePath = mRenderLimitLines
        limitLinePath.reset()
        for (i in limitLines.indices) {
            val l = limitLines[i]

            if (!l.isEnabled)
                continue

            // The canvas must be non-null. This save is matched by restoreToCount at the end of
            // each iteration, and the negative inset widens the clip vertically by the line width
            // so a line at the edge is not cut off.
            val clipRestoreCount = c!!.save()
            mLimitLineClippingRect.set(mViewPortHandler.contentRect)
            mLimitLineClippingRect.inset(0f, -l.lineWidth)
            c.clipRect(mLimitLineClippingRect)

            mLimitLinePaint.style = Paint.Style.STROKE
            mLimitLinePaint.color = l.lineColor
            mLimitLinePaint.strokeWidth = l.lineWidth
            mLimitLinePaint.pathEffect = l.dashPathEffect

            pts[1] = l.limit

            // Converts the limit value in pts[1] to a pixel y; the x of 0 goes unused because the
            // line spans from contentLeft to contentRight.
            mTrans.pointValuesToPixel(pts)
                limitLinePath.moveTo(mViewPortHandler.contentLeft(), pts[1])
                limitLinePath.lineTo(mViewPortHandler.contentRight(), pts[1])


            c.drawPath(limitLinePath, mLimitLinePaint)
            // Resetting keeps each line's path from being drawn again together with the next line.
            limitLinePath.reset()

            val label = l.label

            // draw the label when one is set
            if (label != null && label != "") {
                mLimitLinePaint.style = l.textStyle
                mLimitLinePaint.pathEffect = null
                mLimitLinePaint.color = l.textColor
                mLimitLinePaint.typeface = l.typeface
                mLimitLinePaint.strokeWidth = 0.5f
                mLimitLinePaint.textSize = l.textSize

                val labelLineHeight = Utils.calcTextHeight(mLimitLinePaint, label).toFloat()
                val xOffset = Utils.convertDpToPixel(4f) + l.xOffset
                // Offsets are in pixels: horizontally 4 dp plus the line's xOffset, and vertically
                // the line width plus the text height plus the line's yOffset.
                val yOffset = l.lineWidth + labelLineHeight + l.yOffset

                val position = l.labelPosition

                // background box centred on the chart behind the label
                val path = Path()
                // The box is 40 px wider than the label and 80 px tall, centred on the line's
                // pixel y. It is filled in the label's text colour and style before the paint
                // switches to white for the text.
                path.addRect(
                    mViewPortHandler.chartWidth / 2 - mLimitLinePaint.measureText(label) / 2 - 20,
                    mRenderLimitLinesBuffer[1] - 40,
                    20 + (mViewPortHandler.chartWidth / 2 + mLimitLinePaint.measureText(label) / 2),
                    mRenderLimitLinesBuffer[1] + 40,
                    Path.Direction.CCW)
                c.drawPath(path, mLimitLinePaint)
                mLimitLinePaint.color = Color.WHITE
                if (position == LimitLine.LimitLabelPosition.RIGHT_TOP) {
                    mLimitLinePaint.textAlign = Paint.Align.RIGHT
                    // For RIGHT_TOP, the baseline works out to y minus the line width minus the
                    // line's yOffset, which places the text just above the line.
                    c.drawText(label,
                        mViewPortHandler.contentRight() - xOffset,
                        mRenderLimitLinesBuffer[1] - yOffset + labelLineHeight,
                        mLimitLinePaint)
                }
                else if (position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM) {
                    mLimitLinePaint.textAlign = Paint.Align.RIGHT
                    c.drawText(label,
                        mViewPortHandler.contentRight() - xOffset,
                        mRenderLimitLinesBuffer[1] + yOffset,
                        mLimitLinePaint)
                }
                else if (position == LimitLine.LimitLabelPosition.LEFT_TOP) {
                    // LEFT_TOP centres the label on the chart width instead of the left edge. Its
                    // baseline works out to y + 0.6 h - lineWidth - l.yOffset; for example, text
                    // height 20, line width 2 and offset 0 give y + 10, so the text straddles the
                    // line inside the box.
                    mLimitLinePaint.textAlign = Paint.Align.CENTER
                    c.drawText(label,
                        mViewPortHandler.chartWidth / 2 ,
                        mRenderLimitLinesBuffer[1] - yOffset + labelLineHeight * 2 - labelLineHeight * 2 / 5 ,
                        mLimitLinePaint)
                }
                else {
                    mLimitLinePaint.textAlign = Paint.Align.LEFT
                    c.drawText(label,
                        mViewPortHandler.offsetLeft() + xOffset,
                        mRenderLimitLinesBuffer[1] + yOffset,
                        mLimitLinePaint)
                }
            }
            c.restoreToCount(clipRestoreCount)
        }
    }
}
