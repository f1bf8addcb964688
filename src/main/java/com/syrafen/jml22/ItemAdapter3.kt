package com.syrafen.jml22

import com.syrafen.jml22.dataBase.Item
import com.syrafen.jml22.dataBase.Item3

/**
 * ItemAdapter over the rows of items3, which have the same columns as Item.
 */
class ItemAdapter3(items: List<Item3>) :
    ItemAdapter(items.map { Item(it.id, it.result, it.name, it.timestamp) })
