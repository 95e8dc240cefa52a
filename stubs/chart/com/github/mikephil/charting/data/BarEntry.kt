// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data

/** One bar: x position, height y, and the caller's data. */
class BarEntry(x: Float, y: Float, data: Any?) : Entry(x, y, data)
