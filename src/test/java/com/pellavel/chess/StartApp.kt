/*
 * Renders MainActivity once under Robolectric's native graphics and saves its window as a PNG,
 * sized by the @Config qualifiers.
 */
package com.pellavel.chess

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: opens MainActivity and writes a picture of its screen (`mvn -q test -Dtest=StartApp`). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Several idle passes let work posted during setup run before the window is drawn.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The screen system property overrides the output path; without it the file goes to
        // target/screen.png.
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        // mkdirs creates the parent folder so that outputStream can create the file.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
