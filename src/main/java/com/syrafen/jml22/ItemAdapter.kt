/*
 * Binds a list of Item rows into a RecyclerView. onCreateViewHolder inflates item_view and caches
 * its three text views in ItemViewHolder, and onBindViewHolder fills them from the item at the
 * given position. The adapter has no way to replace its list, so new data needs a new adapter.
 */
package com.syrafen.jml22

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.jml22.dataBase.Item

open class ItemAdapter(private val items: List<Item>) :
    RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.number.text = item.name
        holder.result.text = item.result
        // Both branches set a background because recycled holders would otherwise keep the
        // previous row's colour. Any value other than "合格" gets the no-pass background.
        if (item.result == "合格") {
            holder.result.setBackgroundResource(R.drawable.pass_item)
        }else {
            holder.result.setBackgroundResource(R.drawable.no_pass_item)
        }
        holder.time.text = item.timestamp
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the views once per holder, so binding does not search the layout each time.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById<TextView>(R.id.number)
        val result: TextView = view.findViewById<TextView>(R.id.result)
        val time: TextView = view.findViewById<TextView>(R.id.time)
    }
}
