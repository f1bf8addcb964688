/*
 * Row of the items table; inserting with id 0 lets Room assign the next id.
 */
package com.syrafen.jml22.dataBase

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "items")
data class Item(
    @PrimaryKey(autoGenerate = true) val id: Int, // 动态自增
    val result: String,
    val name: String,
    val timestamp: String // 时间戳以字符串形式存储
)
