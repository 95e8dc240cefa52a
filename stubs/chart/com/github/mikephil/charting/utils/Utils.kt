// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.utils

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect

object Utils {

    /** Height in pixels of the text's bounds with the paint's settings. */
    fun calcTextHeight(paint: Paint, demoText: String): Int {
        val r = Rect()
        paint.getTextBounds(demoText, 0, demoText.length, r)
        return r.height()
    }

    fun convertDpToPixel(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
