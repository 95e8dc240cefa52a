// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/** An axis: its labels' formatter and step, its limit lines, and the range the chart gave it. */
abstract class AxisBase : ComponentBase() {

    var valueFormatter: ValueFormatter = object : ValueFormatter() {}

    /** The smallest step between two labels. */
    var granularity = 1f

    private val mLimitLines = ArrayList<LimitLine>()

    val limitLines: List<LimitLine>
        get() = mLimitLines

    fun addLimitLine(l: LimitLine) {
        mLimitLines.add(l)
    }

    fun removeAllLimitLines() {
        mLimitLines.clear()
    }

    // Worked out by the chart before each draw.
    internal var axisMinimum = 0f
    internal var axisMaximum = 0f
    internal var labelInterval = 1f
}
