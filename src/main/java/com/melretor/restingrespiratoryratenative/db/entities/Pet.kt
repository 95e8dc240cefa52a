/*
 * Room entity that stores one Pet table row per pet; every column besides the integer key is
 * stored as text, and several default to empty.
 */
package com.melretor.restingrespiratoryratenative.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
 */
@Entity
data class Pet(
        @PrimaryKey(autoGenerate = true) var id: Int,
        var breathingLimit: String,
        var day: String = "",
        var maxRate: String = "",
        var name: String,
        var notificationId: String = "",
        var notificationState: String = "",
        var often: String = "",
        var percentRateLimit: String,
        var photo: String,
        var rateLimit: String,
        var time: String = "",
        var veterinaries: String = ""
)
