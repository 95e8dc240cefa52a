/*
 * Room DAO for Bpm rows; every call suspends, so callers must run it from a coroutine.
 */
package com.melretor.restingrespiratoryratenative.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melretor.restingrespiratoryratenative.db.entities.Bpm

@Dao
interface BpmDao {
    @Query("SELECT * FROM bpm")
    suspend fun getAll(): List<Bpm>

    @Query("SELECT * FROM bpm WHERE id = :id")
    suspend fun findById(id: Int): Bpm

    /**
     * dateChart is text, so DESC sorts by string order, which gives newest first only if its
     * format sorts chronologically.
     */
    @Query("SELECT * FROM bpm WHERE petId= :petId ORDER BY dateChart DESC")
    suspend fun findByPetId(petId: Int): List<Bpm>


    /**
     * REPLACE overwrites a row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg bpm: Bpm)

    @Update
    suspend fun update(bpm: Bpm)

    @Delete
    suspend fun delete(bpm: Bpm)
}
