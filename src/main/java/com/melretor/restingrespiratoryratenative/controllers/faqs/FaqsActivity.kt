/*
 * Shows the questions and answers screen: the base screen's onCreate runs first, then layout
 * activity_faqs is inflated, and nothing else is added here.
 */
package com.melretor.restingrespiratoryratenative.controllers.faqs

import android.os.Bundle
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

/**
 * The questions and answers screen.
 */
class FaqsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faqs)
    }
}
