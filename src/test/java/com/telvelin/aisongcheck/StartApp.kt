/*
 * Drives a single launch step by step from system properties. Each setup screen is passed only if
 * it appears, so the run works whether access or a key is already in place. The run ends once
 * neither the reading text nor the asking text is on screen.
 */
package com.telvelin.aisongcheck

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.GrokStandIn

/**
 * The app's start, as Android runs it, under Robolectric (README): `-Dtitle=` (and `-Dartist=`)
 * plays a track in YouTube Music's place, Grok is the stand-in in stubs/, notification access is
 * granted when the app asks for it, and `-Dkey=` is typed into the key screen and saved. It prints
 * the texts of each screen on the way and writes a screenshot of the last to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // A missing property becomes empty, which skips the key step or playing a track.
        val key = System.getProperty("key").orEmpty()
        val title = System.getProperty("title").orEmpty()
        GrokStandIn(key).use { grok ->
            System.setProperty("aicheck.endpoint", grok.endpoint)
            // A blank artist becomes null, so play leaves the artist out.
            if (title.isNotBlank()) play(title, System.getProperty("artist")?.ifBlank { null })
            launchApp().use { scenario ->
                rule.waitForIdle()
                if (rule.shows(text(R.string.notification_access_title))) {
                    printScreen()
                    rule.onNodeWithText(text(R.string.notification_access_button)).performClick()
                    setNotificationAccess(true)
                    // Back from the system settings.
                    scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                    rule.waitForIdle()
                }
                // The key is typed only if the key screen is showing; without a key, the run stays
                // on whatever screen is up.
                if (key.isNotEmpty() && rule.shows(text(R.string.api_key_title))) {
                    printScreen()
                    rule.onNode(hasSetTextAction()).performTextInput(key)
                    rule.onNodeWithText(text(R.string.api_key_save)).performClick()
                }
                // Allows up to 100 seconds for a check. A run that stops on a setup screen passes
                // at once, since neither text is shown there.
                rule.waitUntil(100_000) {
                    !rule.shows(text(R.string.checking_track)) && !rule.shows(text(R.string.asking_grok))
                }
                printScreen()
                // NATIVE graphics mode makes draw produce real pixels. The path is relative to the
                // working directory, and its target folder must already exist.
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }

    private fun printScreen() = println("---- screen ----\n" + rule.screenTexts().joinToString("\n"))
}
