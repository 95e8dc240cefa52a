package com.melretor.restingrespiratoryratenative.controllers.base

import androidx.fragment.app.Fragment
import com.melretor.restingrespiratoryratenative.db.RRRDogDb

/**
 * Gives fragments the same app database as the screens.
 */
open class BaseFragment : Fragment() {

    val db: RRRDogDb?
        get() = BaseActivity.database(requireContext())
}
