// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

class XAxis : AxisBase() {

    var position = XAxisPosition.TOP

    enum class XAxisPosition { TOP, BOTTOM }
}
