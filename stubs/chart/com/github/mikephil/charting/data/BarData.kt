// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data

/** The data a BarChart draws: one data set. */
class BarData(val dataSet: BarDataSet)
