package com.syrafen.jml22

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syrafen.jml22.dataBase.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * With native graphics the decoded bitmaps hold real pixels, so getPixel can be compared with the
 * test photo's colour.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    @After
    fun tearDown() {
        // stop does nothing when no board runs, so tests that stopped it already can still end
        // here.
        Board.stop()
        closeDatabase()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the default colour of the photo area's GradientDrawable background; it fails on the
     * cast or on a null colour if the background is set up differently.
     */
    private fun connectionColour(activity: Activity) =
        (activity.findViewById<View>(R.id.photo_layout).background as GradientDrawable).color!!.defaultColor

    /**
     * On a new board: the screen titled title writes an SN, reads it back and shows the photo, with
     * pass and fail; the verdict saves a row with the counter (set to 5) as its id, hides both and
     * counts one up. Gives the row's id and result, and the counter.
     */
    private fun <A : Activity> captureAndVerdict(
        screen: Class<A>, title: String, currentSN: (A) -> String?, verdict: Int, saved: (AppDatabase) -> List<Triple<Int, String, String>>, counter: String
    ): Triple<Int, String, Int> {
        Board.start()
        val activity = Robolectric.buildActivity(screen).setup().get()
        assertEquals(title, text(activity, R.id.title))
        val sn = capture(activity) { currentSN(activity) }
        // A 16-digit lower-case hex SN; the assertion message is the SN itself, so a mismatch
        // shows it.
        assertTrue(sn, sn.matches(Regex("[0-9a-f]{16}")))
        val photo = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        // 0xFFFF9800 is a Long in Kotlin, being above Int.MAX_VALUE, so toInt wraps it to the
        // negative Int that getPixel returns for that ARGB value.
        assertEquals(listOf(32, 24, 0xFFFF9800.toInt()), listOf(photo.width, photo.height, photo.getPixel(0, 0)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pass).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.failed).visibility)
        val prefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // Setting the counter to 5 just before the verdict makes the saved id predictable: the row
        // gets 5 and the counter moves to 6, as both callers assert.
        prefs.edit().putInt(counter, 5).commit()
        activity.findViewById<View>(verdict).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pass).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.failed).visibility)
        // Polls until the screen shows one row before the table itself is read.
        until { text(activity, R.id.item_number) == "1 条" }
        val rows = onIo { saved(AppDatabase.getDatabase(activity)) }
        assertEquals(listOf(sn), rows.map { it.second })
        return Triple(rows.single().first, rows.single().third, prefs.getInt(counter, 0))
    }

    @Test
    fun connectShowsStateAndReconnectDialog() {
        Board.start()
        val connected = Robolectric.buildActivity(Home4Activity::class.java).setup().get()
        // Real time for the heartbeat reply to come back over the port, then 1 s of looper time so
        // the screen counts it.
        settle(500)
        advance(1)
        assertEquals("已连接", text(connected, R.id.isConnect))
        assertEquals(ContextCompat.getColor(connected, R.color.green), connected.findViewById<TextView>(R.id.isConnect).currentTextColor)
        val connectedColour = connectionColour(connected)
        // With the board gone, the next screen's heartbeat gets no reply.
        Board.stop()

        val alone = Robolectric.buildActivity(Home4Activity::class.java).setup().get()
        advance(1)
        assertEquals("未连接", text(alone, R.id.isConnect))
        assertEquals(ContextCompat.getColor(alone, R.color.red), alone.findViewById<TextView>(R.id.isConnect).currentTextColor)
        assertTrue(connectedColour != connectionColour(alone))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        assertFalse(dialog.isShowing)
        advance(1) // the new heartbeat goes unanswered too
        val again = ShadowDialog.getLatestDialog()
        // Each missed heartbeat raises a fresh dialog rather than reshowing the confirmed one.
        assertNotSame(dialog, again)
        again.findViewById<Button>(R.id.btn_cancel).performClick()
        assertFalse(again.isShowing)
        alone.findViewById<View>(R.id.start).performClick() // start asks to reconnect instead
        assertTrue(ShadowDialog.getLatestDialog().let { it !== again && it.isShowing })
    }

    @Test
    fun home4WritesSnTakesPhotoAndSavesPass() {
        val saved = captureAndVerdict(Home4Activity::class.java, "4.0 喇叭/摄像头", { it.currentSN }, R.id.pass,
            { db -> db.itemDao().getAllItems().map { Triple(it.id, it.name, it.result) } }, "photo4")
        // Counter 5 became the row id, 合格 is what the pass button saves and the counter moved to
        // 6.
        assertEquals(Triple(5, "合格", 6), saved)
    }

    @Test
    fun home3WritesSnTakesPhotoAndSavesFail() {
        val saved = captureAndVerdict(Home3Activity::class.java, "3.5 摄像头", { it.currentSN }, R.id.failed,
            { db -> db.itemDao3().getAllItems3().map { Triple(it.id, it.name, it.result) } }, "photo3")
        assertEquals(Triple(5, "不合格", 6), saved)
    }

    @Test
    fun fullScreenShowsTheLastPhoto() {
        Board.start()
        val activity = Robolectric.buildActivity(Home4Activity::class.java).setup().get()
        capture(activity) { activity.currentSN }
        activity.findViewById<View>(R.id.full_screen).performClick()
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps the one found before
        // the loop ends.
        until { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        val full = Robolectric.buildActivity(FullActivity::class.java, intent).setup().get()
        val shown = (full.findViewById<ImageView>(R.id.image_full).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(32, 24, 0xFFFF9800.toInt()), listOf(shown.width, shown.height, shown.getPixel(0, 0)))
        full.findViewById<View>(R.id.back).performClick()
        assertTrue(full.isFinishing)
    }
}
