// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

/** A value axis, drawn on the side its dependency names. */
class YAxis(val axisDependency: AxisDependency) : AxisBase() {

    enum class AxisDependency { LEFT, RIGHT }
}
