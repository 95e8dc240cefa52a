/*
 * Room DAO for vets with suspending calls; an insert replaces a row that has the same id.
 */
package com.melretor.restingrespiratoryratenative.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

@Dao
interface VeterinaryDao {

    /**
     * Rows are ordered by address, then by name among equal addresses; empty addresses sort before
     * any other text.
     */
    @Query("SELECT * FROM veterinary ORDER BY address, name")
    suspend fun getAll(): List<Veterinary>

    @Query("SELECT * FROM veterinary WHERE id= :id")
    suspend fun findById(id:Int): Veterinary

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg veterinary: Veterinary)

    @Update
    suspend fun update(veterinary : Veterinary)

    @Delete
    suspend fun delete(veterinary: Veterinary)

}
