/*
 * Row of the items3 table, with the same columns and id rule as Item.
 */
package com.syrafen.jml22.dataBase

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "items3")
data class Item3(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val result: String,
    val name: String,
    val timestamp: String
)
