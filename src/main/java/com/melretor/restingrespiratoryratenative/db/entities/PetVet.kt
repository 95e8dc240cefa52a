/*
 * Plain holder pairing a pet id with a vet id, with no Room annotations.
 */
package com.melretor.restingrespiratoryratenative.db.entities

data class PetVet(
        var id: Int,
        var petId: Int,
        var vetId: Int
)
