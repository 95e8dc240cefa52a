// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.utils

import android.graphics.RectF

/** The chart's size and the content area inside its offsets, where bars and limit lines go. */
class ViewPortHandler {

    val contentRect = RectF()

    var chartWidth = 0f
        private set

    internal fun setDimens(width: Float, height: Float, left: Float, top: Float, right: Float, bottom: Float) {
        chartWidth = width
        contentRect.set(left, top, width - right, height - bottom)
    }

    fun contentLeft(): Float = contentRect.left

    fun contentRight(): Float = contentRect.right

    fun offsetLeft(): Float = contentRect.left
}
