/*
 * Room entity for one reading, linked to a pet by petId, with its dates and value stored as text.
 */
package com.melretor.restingrespiratoryratenative.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Bpm(@PrimaryKey(autoGenerate = true) var id: Int,
                var date: String,
                var dateChart: String,
                var bpm: String,
                var descrip: String,
                var petId: Int)
