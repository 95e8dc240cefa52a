/*
 * Callback for passing the veterinary entry the user selected to a listener.
 */
package com.melretor.restingrespiratoryratenative.controllers.common

import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

interface OnVetSelectedListener {
    fun onVetSelected(vet:Veterinary)
}
