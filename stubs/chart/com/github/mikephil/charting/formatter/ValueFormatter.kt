// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

/** Turns an axis value into its label. */
abstract class ValueFormatter {

    open fun getAxisLabel(value: Float, axis: AxisBase?): String =
        if (value == value.toInt().toFloat()) value.toInt().toString() else String.format("%.1f", value)
}
