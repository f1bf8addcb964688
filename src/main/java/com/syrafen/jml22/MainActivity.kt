/*
 * Serves as the entry screen: each of two buttons starts one board's test screen, and every
 * creation asks WorkManager to run ClearDatabaseWorker once a day under the unique name
 * clear_database.
 */
package com.syrafen.jml22

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.syrafen.jml22.dataBase.ClearDatabaseWorker
import java.util.concurrent.TimeUnit

/**
 * The launcher: opens the 3.5 or the 4.0 board's screen, and keeps the daily reset scheduled.
 */
class MainActivity : AppCompatActivity() {
    /**
     * onCreate runs on every recreation, so the request repeats; the unique name keeps a single
     * schedule, as StartTest checks by comparing work ids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.button_3).setOnClickListener {
            startActivity(Intent(this, Home3Activity::class.java))
        }
        findViewById<Button>(R.id.button_4).setOnClickListener {
            startActivity(Intent(this, Home4Activity::class.java))
        }
        // KEEP leaves a schedule that exists as it is.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "clear_database",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ClearDatabaseWorker>(1, TimeUnit.DAYS).build()
        )
    }
}
