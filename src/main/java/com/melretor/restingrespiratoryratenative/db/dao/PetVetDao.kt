/*
 * Room DAO for PetVet rows, each pairing a vetId with a petId; every call suspends.
 */
package com.melretor.restingrespiratoryratenative.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melretor.restingrespiratoryratenative.db.entities.PetVet

@Dao
interface PetVetDao {

    @Query("SELECT * FROM PetVet")
    suspend fun getAll(): List<PetVet>

    @Query("SELECT * FROM PetVet WHERE vetId = :vetId")
    suspend fun findByVetId(vetId:Int): List<PetVet>

    @Query("SELECT * FROM PetVet WHERE id = :id")
    suspend fun findById(id: Int): PetVet

    /**
     * Returns a list, so duplicate pairs all come back, and an empty list means the pet is not
     * linked to that vet.
     */
    @Query("SELECT * FROM PetVet WHERE vetId = :vetId AND petId = :petId")
    suspend fun findByVetAndPetId(vetId:Int, petId: Int): List<PetVet>

    /**
     * Takes the whole list in one call and replaces rows whose id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(petVets: List<PetVet>)

    @Update
    suspend fun update(petVet: PetVet)

    @Delete
    suspend fun delete(petVet: PetVet)

}
