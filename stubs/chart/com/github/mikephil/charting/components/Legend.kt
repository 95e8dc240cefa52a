// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

/** The chart's legend; this stand-in only keeps its settings. */
class Legend : ComponentBase()
