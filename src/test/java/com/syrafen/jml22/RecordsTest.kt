/*
 * Checks the two record screens against rows put straight into Room: each lists its own table with
 * the first row's SN, result and time, and its clear button empties that table and resets that
 * screen's counter to 1. The test shares the app's database and MyPrefs, and tearDown drops the
 * cached database.
 */
package com.syrafen.jml22

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.syrafen.jml22.dataBase.AppDatabase
import com.syrafen.jml22.dataBase.Item
import com.syrafen.jml22.dataBase.Item3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same static instance the screens open, so the inserted rows are what they list.
     */
    private val db = AppDatabase.getDatabase(context)
    private val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() = closeDatabase()

    /** The screen lists rows rows, the first one in full; clear empties the table and sets counter to 1. */
    private fun listAndClear(screen: Class<out Activity>, rows: Int, first: List<String>, counter: String, count: () -> Int) {
        val activity = Robolectric.buildActivity(screen).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView4)
        // Waits for both the adapter's count and a laid-out first child, since getChildAt(0) needs
        // one.
        until { list.adapter?.itemCount == rows && list.childCount > 0 }
        val row = list.getChildAt(0)
        // The row's number view shows the SN.
        assertEquals(first, listOf(R.id.number, R.id.result, R.id.time).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty).visibility)
        activity.findViewById<View>(R.id.clear).performClick()
        until { activity.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.data_layout).visibility)
        assertEquals(0, onIo(count))
        assertEquals(1, prefs.getInt(counter, 0))
        activity.findViewById<View>(R.id.back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordsScreensListAndClearTheirTables() {
        onIo {
            db.itemDao().insert(Item(0, "合格", "SN-A", "2026-12-01 08:00:00"))
            db.itemDao().insert(Item(0, "不合格", "SN-B", "2026-12-01 09:00:00"))
            db.itemDao3().insert3(Item3(0, "不合格", "SN-C", "2026-12-02 10:00:00"))
        }
        // photo4 is 3 and photo3 is 2 before clearing, so each reset to 1 is visible.
        prefs.edit().putInt("photo4", 3).putInt("photo3", 2).apply()
        // SN-A, inserted first, is expected at the top.
        listAndClear(FullItemActivity4::class.java, 2, listOf("SN-A", "合格", "2026-12-01 08:00:00"), "photo4") {
            db.itemDao().getAllItems().size
        }
        // Clearing the 4.0 records leaves the 3.5 counter alone.
        assertEquals(2, prefs.getInt("photo3", 0))
        listAndClear(ItemActivity::class.java, 1, listOf("SN-C", "不合格", "2026-12-02 10:00:00"), "photo3") {
            db.itemDao3().getAllItems3().size
        }
    }
}
