/*
 * Room DAO for pets with suspending lookups, insert, update and delete. Inserting a pet whose id
 * already exists replaces that row instead of failing.
 */
package com.melretor.restingrespiratoryratenative.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melretor.restingrespiratoryratenative.db.entities.Pet

@Dao
interface PetDao {

    @Query("SELECT * FROM pet")
    suspend fun getAll(): List<Pet>

    @Query("SELECT * FROM pet WHERE id = :id")
    suspend fun findById(id: Int): Pet

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg pet: Pet)

    @Update
    suspend fun update(pet: Pet)

    @Delete
    suspend fun delete(pet: Pet)

}
