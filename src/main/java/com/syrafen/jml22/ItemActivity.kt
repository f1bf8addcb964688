/*
 * Works like FullItemActivity4, but for the Item3 table. It lists rows through ItemAdapter3, and
 * on clear it stores "photo3" = 1 in "MyPrefs" before deleting every Item3 row and reloading. It
 * inflates the same activity_item layout and recyclerView4 id. select() queries on the IO
 * dispatcher and posts the adapter swap and the visibility toggle to the main thread.
 */
package com.syrafen.jml22

import android.os.Bundle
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
import com.syrafen.jml22.dataBase.Item3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ItemActivity : AppCompatActivity() {
    var db: AppDatabase? = null
    var itemAdapter: ItemAdapter3? = null
    var clear: TextView? = null
    var empty: LinearLayout? = null
    var data_layout: LinearLayout? = null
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
        // Assigned before select() because this lateinit field is read when the query result
        // arrives.
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView4)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        select()
        back?.setOnClickListener {
            finish()
        }
        clear?.setOnClickListener {
            val sharedPreferences = applicationContext.getSharedPreferences("MyPrefs", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt("photo3", 1)
            editor.apply()
            lifecycleScope.launch(Dispatchers.IO) {
                db?.itemDao3()?.clearItems3()
                // reload only after the table has been cleared
                select()
            }
        }
    }

    fun select() {
        lifecycleScope.launch(Dispatchers.IO) {
            // A null database or DAO falls back to an empty list, which leads to the empty view
            // being shown.
            val items: List<Item3> = db?.itemDao3()?.getAllItems3() ?: emptyList()
            runOnUiThread {
                // UI
                itemAdapter = ItemAdapter3(items)
                recyclerView.setAdapter(itemAdapter)
                // 0 rows hide the list and show the empty view; any positive count does the
                // opposite.
                data_layout?.setVisibility(if (items.size > 0) View.VISIBLE else View.GONE)
                empty?.setVisibility(if (items.size > 0) View.GONE else View.VISIBLE)
            }
        }

    }

    private lateinit var recyclerView: RecyclerView
}
