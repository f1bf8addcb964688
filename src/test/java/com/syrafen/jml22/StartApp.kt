/*
 * Launches the activity the launch intent names, with WorkManager initialised through the androidx
 * startup provider, then walks the visible view tree printing every TextView's text and draws the
 * decor view into a PNG. The board process is stopped in finally even when a step fails.
 */
package com.syrafen.jml22

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not one of the tests: Robolectric is the host. It starts the camera
 * board stand-in and the app as Android's launcher would, prints the launcher screen's texts and
 * saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun printTexts(view: View) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.visibility != View.VISIBLE) return
        // Buttons are TextViews, so their labels print too.
        if (view is TextView) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    @Test
    fun start() {
        Board.start()
        try {
            // what Android does for the manifest's provider: WorkManager's initializer runs
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.syrafen.jml22.androidx-startup")
            val context = ApplicationProvider.getApplicationContext<Context>()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView
            println("started ${launcher.simpleName}:")
            printTexts(screen)
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(shot))
            // The path is relative to the working directory and the target folder must exist; PNG
            // ignores the quality of 100.
            FileOutputStream("target/start.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/start.png")
        } finally {
            Board.stop()
        }
    }
}
