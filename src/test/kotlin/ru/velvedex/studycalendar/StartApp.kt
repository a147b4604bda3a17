/*
 * Runs the app once under Robolectric with native graphics, so its first screen is both printed as
 * a semantics tree and rendered to a PNG file.
 */
package ru.velvedex.studycalendar

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ScheduleSite

/**
 * The app's start in its host (not a test; surefire leaves it out unless asked for, see README):
 * Robolectric launches MainActivity with the schedule site stand-in behind velvedex.url, prints what
 * the first screen shows and writes it to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Set before launch so that MainActivity's first requests go to the local site.
        System.setProperty("velvedex.url", ScheduleSite().start().url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            println(compose.onRoot().printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The size comes from the w411dp-h891dp qualifiers once the activity is laid out;
                // a zero width or height would make createBitmap throw.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                // PNG is lossless, so the quality value of 100 is ignored; the path is relative to
                // the working directory.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
