// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.utils.Utils

/** What every part of the chart has: on/off, text look and offsets (sizes given in dp, kept in px). */
abstract class ComponentBase {

    var isEnabled = true

    val xOffset = Utils.convertDpToPixel(5f)

    val yOffset = Utils.convertDpToPixel(5f)

    val typeface: Typeface? = null

    var textSize = Utils.convertDpToPixel(10f)
        set(value) {
            field = Utils.convertDpToPixel(value)
        }

    var textColor = Color.BLACK
}
