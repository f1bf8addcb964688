/*
 * Lists the stored Item rows and lets the user clear them. onCreate binds the views, opens the
 * database and sets up the list before the first select(). select() reads every row on the IO
 * dispatcher, then switches to the main thread to install a new ItemAdapter and to toggle between
 * the list and the empty placeholder. Clearing sets "photo4" to 1 in the "MyPrefs" preferences,
 * deletes the table and reloads.
 */
package com.syrafen.jml22

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.jml22.dataBase.AppDatabase
import com.syrafen.jml22.dataBase.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FullItemActivity4 : AppCompatActivity() {
    var db: AppDatabase? = null
    var itemAdapter: ItemAdapter? = null
    var clear: TextView? = null
    var data_layout: LinearLayout? = null
    var empty: LinearLayout? = null
    var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_item)
        data_layout = findViewById(R.id.data_layout)
        clear = findViewById(R.id.clear)
        empty = findViewById(R.id.empty)
        back = findViewById(R.id.back)
        db = AppDatabase.getDatabase(applicationContext)
        // recyclerView is lateinit, so it must be assigned here before select() runs, because
        // select() reads it once the query returns.
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView4)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        select()
        back?.setOnClickListener {
            finish()
        }
        clear?.setOnClickListener {
            // apply() saves the flag asynchronously, and the write is started before the delete
            // begins.
            val sharedPreferences=applicationContext.getSharedPreferences("MyPrefs", MODE_PRIVATE)
            val editor=sharedPreferences.edit()
            editor.putInt("photo4",1)
            editor.apply()
            lifecycleScope.launch(Dispatchers.IO) {
                db?.itemDao()?.clearItems()
                // reload only after the table has been cleared
                select()
            }
        }
    }

    fun select() {
        lifecycleScope.launch(Dispatchers.IO) {
            val items: List<Item> = db?.itemDao()?.getAllItems() ?: emptyList()
            Log.e("123213", items.size.toString());
            // Views may only be changed on the main thread, so the query result is handed back
            // from the IO coroutine.
            runOnUiThread {
                // UI
                itemAdapter = ItemAdapter(items)
                recyclerView.setAdapter(itemAdapter)
                // Exactly one of the two layouts is visible. With 0 rows the list is hidden and
                // the empty view is shown; with 3 rows it is the reverse.
                data_layout?.setVisibility(if (items.size > 0) View.VISIBLE else View.GONE)
                empty?.setVisibility(if (items.size > 0) View.GONE else View.VISIBLE)
            }
        }

    }

    private lateinit var recyclerView: RecyclerView
}
