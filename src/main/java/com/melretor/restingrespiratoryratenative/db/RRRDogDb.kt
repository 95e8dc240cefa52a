/*
 * Declares the Room database, at schema version 1, over the Pet, Veterinary and Bpm tables. Room
 * generates the implementation of this abstract class and of each DAO getter, one getter per
 * entity.
 */
package com.melretor.restingrespiratoryratenative.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.melretor.restingrespiratoryratenative.db.dao.BpmDao
import com.melretor.restingrespiratoryratenative.db.dao.PetDao
import com.melretor.restingrespiratoryratenative.db.dao.VeterinaryDao
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

@Database(entities = [Pet::class, Veterinary::class, Bpm::class], version = 1, exportSchema = false)
abstract class RRRDogDb : RoomDatabase(){
    abstract fun petDao(): PetDao
    abstract fun veterinaryDao(): VeterinaryDao
    abstract fun bpmDao():BpmDao
}
