package com.melretor.restingrespiratoryratenative.controllers.bpmcount

import android.os.Bundle
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

/**
 * The screen that explains how to count the breaths.
 */
class InfoBPMActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_bpm)
    }
}
