/*
 * Empty view model, created by the home fragment but holding no state.
 */
package com.melretor.restingrespiratoryratenative.controllers.home

import androidx.lifecycle.ViewModel

class HomeContentViewModel : ViewModel() {}
