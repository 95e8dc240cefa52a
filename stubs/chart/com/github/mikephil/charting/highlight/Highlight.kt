// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.highlight

/** The touched bar: its entry's x and y values. */
class Highlight(val x: Float, val y: Float)
