/*
 * Background job that sets two saved settings back to 1, then empties both tables and reports
 * success.
 */
package com.syrafen.jml22.dataBase

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ClearDatabaseWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // 恢复相关的配置信息
        val sharedPreferences = applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("photo4", 1)
        editor.putInt("photo3", 1)
        // apply saves asynchronously, so the settings may not be on disk yet when the tables are
        // cleared.
        editor.apply()

        // The blocking DAO calls are allowed here because CoroutineWorker runs doWork off the main
        // thread.
        val db = AppDatabase.getDatabase(applicationContext)
        // 清空数据库表
        db.itemDao().clearItems()
        db.itemDao3().clearItems3()
        return Result.success()
    }
}
