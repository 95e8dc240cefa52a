// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

/**
 * The view a chart draws over a touched bar, inflated from layoutResource. Subclasses fill it in
 * refreshContent and then call super, which measures and lays it out.
 */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {

    init {
        LayoutInflater.from(context).inflate(layoutResource, this)
    }

    open fun refreshContent(e: Entry, highlight: Highlight) {
        measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Draws the marker centred above (posX, posY), kept inside the chart. */
    fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val chart = parentChart
        var left = posX - width / 2f
        var top = posY - height
        if (chart != null) {
            left = left.coerceIn(0f, maxOf(0f, chart.width - width.toFloat()))
            top = top.coerceIn(0f, maxOf(0f, chart.height - height.toFloat()))
        }
        val saveId = canvas.save()
        canvas.translate(left, top)
        draw(canvas)
        canvas.restoreToCount(saveId)
    }

    internal var parentChart: View? = null
}
