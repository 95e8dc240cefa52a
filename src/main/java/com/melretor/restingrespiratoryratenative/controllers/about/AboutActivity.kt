/*
 * Shows the about screen: the base screen's onCreate runs first, then layout activity_about is
 * inflated, and nothing else is added here.
 */
package com.melretor.restingrespiratoryratenative.controllers.about

import android.os.Bundle
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

/**
 * The about screen, showing the app's text.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
