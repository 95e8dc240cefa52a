// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data

/** One value of the chart at position x, with optional data of the caller's. */
open class Entry(val x: Float, val y: Float, val data: Any?)
