/*
 * Room entity holding one veterinarian's contact and practice details per row, all stored as text.
 */
package com.melretor.restingrespiratoryratenative.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key property is uniqueId, but its column is named id, so SQL queries must use id.
 */
@Entity
data class Veterinary(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var uniqueId: Int,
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
