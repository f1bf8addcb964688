/*
 * Checks MainActivity's buttons and its daily reset schedule, and runs ClearDatabaseWorker once to
 * see it empty both tables and reset both counters. setUp installs, as the process-wide instance,
 * a WorkManager whose executors run work on the calling thread, so the activity and the test query
 * the same one; tearDown removes it and drops the cached database.
 */
package com.syrafen.jml22

import android.content.Context
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.syrafen.jml22.dataBase.AppDatabase
import com.syrafen.jml22.dataBase.ClearDatabaseWorker
import com.syrafen.jml22.dataBase.Item
import com.syrafen.jml22.dataBase.Item3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        // Both executors run each task on the thread that submits it.
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        closeDatabase()
    }

    @Test
    fun launcherOpensEachBoardAndKeepsTheDailyReset() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.button_3).performClick()
        // nextStartedActivity returns the starts in order and removes each, so the second call
        // sees button_4's.
        assertEquals(Home3Activity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<Button>(R.id.button_4).performClick()
        assertEquals(Home4Activity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val scheduled = WorkManager.getInstance(context).getWorkInfosForUniqueWork("clear_database").get().single()
        // A periodic request stays unfinished between runs.
        assertFalse(scheduled.state.isFinished)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val kept = WorkManager.getInstance(context).getWorkInfosForUniqueWork("clear_database").get().single()
        // The second MainActivity finds the same work id, so its request neither replaced nor
        // duplicated the first.
        assertEquals(scheduled.id, kept.id)
    }

    @Test
    fun dailyResetEmptiesBothTablesAndCounters() {
        val db = AppDatabase.getDatabase(context)
        onIo {
            db.itemDao().insert(Item(0, "合格", "SN-A", "2026-12-01 08:00:00"))
            db.itemDao3().insert3(Item3(0, "不合格", "SN-B", "2026-12-01 09:00:00"))
        }
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // The counters are set above 1 so the reset to 1 shows.
        prefs.edit().putInt("photo3", 4).putInt("photo4", 6).apply()

        // A one-time request runs the worker now instead of after the periodic wait.
        val reset = OneTimeWorkRequest.from(ClearDatabaseWorker::class.java)
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(reset)
        // Polled, failing after 10 s as until does.
        until { workManager.getWorkInfoById(reset.id).get().state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf(0, 0), onIo { listOf(db.itemDao().getAllItems().size, db.itemDao3().getAllItems3().size) })
        assertEquals(listOf(1, 1), listOf(prefs.getInt("photo3", 0), prefs.getInt("photo4", 0)))
    }
}
