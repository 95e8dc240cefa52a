/*
 * Callback through which a list reports the pet the user tapped.
 */
package com.melretor.restingrespiratoryratenative.controllers.common

import com.melretor.restingrespiratoryratenative.db.entities.Pet

interface OnPetSelectedListener {
    fun onPetSelected(pet: Pet)
}
