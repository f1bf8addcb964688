/*
 * Blocking insert, read-all and delete-all for the items3 table.
 */
package com.syrafen.jml22.dataBase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ItemDao3 {
    /**
     * A conflicting row is skipped, and -1 is returned in place of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert3(item: Item3): Long

    @Query("SELECT * FROM items3")
    fun getAllItems3(): List<Item3>

    @Query("DELETE FROM items3")
    fun clearItems3(): Int
}
