// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data

import android.graphics.Color

/** The bars and their colours: entry i is drawn in colors[i], repeating when the list is shorter. */
class BarDataSet(val entries: List<BarEntry>, val label: String) {

    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))

    fun getColor(index: Int): Int = colors[index % colors.size]
}
