// Stands in for the chart library (MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.github.mikephil.charting.utils.Utils

/** A horizontal line at the value limit, with a label (width given in dp, kept in px). */
class LimitLine(val limit: Float, val label: String?) : ComponentBase() {

    var lineWidth = Utils.convertDpToPixel(2f)
        set(value) {
            field = Utils.convertDpToPixel(value)
        }

    var lineColor = Color.RED

    val dashPathEffect: DashPathEffect? = null

    val textStyle = Paint.Style.FILL_AND_STROKE

    var labelPosition = LimitLabelPosition.RIGHT_TOP

    enum class LimitLabelPosition { LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM }
}
