package com.melretor.restingrespiratoryratenative.controllers.pets

import android.os.Bundle
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

/**
 * The screen that explains the two ways of setting a pet's maximum rate.
 */
class PetInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_info)
    }
}
