/*
 * Blocking insert, read-all and delete-all for the items table.
 */
package com.syrafen.jml22.dataBase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ItemDao {
    /**
     * A conflicting row is skipped, and -1 is returned in place of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(item: Item): Long

    @Query("SELECT * FROM items")
    fun getAllItems(): List<Item>

    @Query("DELETE FROM items")
    fun clearItems(): Int
}
