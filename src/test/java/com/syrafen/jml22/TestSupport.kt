/*
 * Shared test helpers: starting and stopping the Python board process, letting the paused
 * Robolectric main looper run in real time or jumping its clock, running Room calls on another
 * thread, and dropping the cached AppDatabase between tests. capture strings these together for
 * one SN-and-photo round.
 */
package com.syrafen.jml22

import android.app.Activity
import android.os.Looper
import android.view.View
import com.syrafen.jml22.dataBase.AppDatabase
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/** The camera board stand-in, stubs/camera_board.py, at the port the screens open. */
object Board {
    private var process: Process? = null

    fun start() {
        val photo = File("src/test/resources/photo.png").absolutePath
        // Standard error goes to the test output; standard output is read only for its first line.
        val started = ProcessBuilder("python3", "stubs/camera_board.py", photo)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Blocks until the board prints its first line; a line not starting with ready, or none at
        // all, throws IllegalStateException.
        check(started.inputStream.bufferedReader().readLine()?.startsWith("ready") == true)
        process = started
    }

    fun stop() {
        // waitFor holds until the process has ended; process goes back to null so a second stop
        // does nothing.
        process?.run { destroy(); waitFor() }
        process = null
    }
}

/** Runs the main looper's due tasks while the serial and IO threads work, for ms of real time. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** As settle, until done() holds; fails after 10 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        settle(20)
    }
}

/** Moves the main looper's clock on: the heartbeat answer counts after 1 s, the photo after 10 s. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Room refuses the main thread, which is the test's. */
fun <T> onIo(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

/** AppDatabase keeps its instance in a static field, which outlives each test's files. */
fun closeDatabase() {
    // The field is reached through reflection and cleared after closing, so the next getDatabase
    // builds a new database.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Connects, presses start on a board without SN and waits for the photo; returns the SN read back. */
fun capture(activity: Activity, currentSN: () -> String?): String {
    settle(500) // the heartbeat's answer
    advance(1)
    activity.findViewById<View>(R.id.start).performClick()
    until { currentSN() != null } // written, 3 s, read back: the photo is requested
    settle(1000) // take photo, image detail, get image answered
    advance(10)
    return currentSN()!!
}
