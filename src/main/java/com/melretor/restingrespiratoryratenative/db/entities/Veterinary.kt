package com.melretor.restingrespiratoryratenative.db.entities

/**
 * Keyed by uniqueId rather than id; every field is required, without defaults.
 */
data class Veterinary(
        var uniqueId: Int,
        var address: String,
        var city: String,
        var email: String,
        var name: String,
        var postcode: String,
        var practice: String,
        var province: String,
        var telephone: String,
        var emergencyPhone: String
)
