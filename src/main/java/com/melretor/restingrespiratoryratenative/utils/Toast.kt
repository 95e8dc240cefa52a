package com.melretor.restingrespiratoryratenative.utils

import android.content.Context
import android.widget.Toast

/**
 * Shows this text as a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
fun String.toast(context: Context, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, this, duration).show()
}
