package com.melretor.restingrespiratoryratenative.utils

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.melretor.restingrespiratoryratenative.R

/**
 * The pet chart's marker: shows the touched bar's breathing rate in the layout's marker_text.
 */
class PetMarkerView(context: Context, layoutId: Int) : MarkerView(context, layoutId) {

    private val markerText: TextView = findViewById(R.id.marker_text)

    override fun refreshContent(e: Entry, highlight: Highlight) {
        markerText.text = e.y.toInt().toString()
        super.refreshContent(e, highlight)
    }
}
