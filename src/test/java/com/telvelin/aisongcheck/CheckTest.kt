/*
 * Runs MainActivity end to end against GrokStandIn. setUp grants notification access, stores KEY
 * and points the aicheck.endpoint system property at that server; a test may override the property
 * before launchApp. Each test publishes a track with play, launches the app, then waits for the
 * screen text its UiState produces. tearDown stops the server after every test.
 */
package com.telvelin.aisongcheck

import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.GrokStandIn

/** Jobs 4 to 7: checking the playing song with Grok (the stand-in), nothing playing, errors, settings. */
@RunWith(AndroidJUnit4::class)
class CheckTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and port.
     */
    private val grok = GrokStandIn(KEY)

    @Before
    fun setUp() {
        setNotificationAccess(true)
        Prefs(app).apiKey = KEY
        // The property must be set before launch, because a check starts as soon as the activity
        // opens, with no click needed.
        System.setProperty("aicheck.endpoint", grok.endpoint)
    }

    @After
    fun tearDown() = grok.close()

    private fun ActivityScenario<MainActivity>.keepsScreenOn(): Boolean {
        var on = false
        // onActivity runs on the main thread. The bitwise and isolates FLAG_KEEP_SCREEN_ON from
        // the window's other flags.
        onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test
    fun `a catalog song scores 0% AI, and Check again scores a song the catalog lacks by its search`() {
        val player = play("Rock You Like a Hurricane", "Scorpions")
        launchApp().use { scenario ->
            rule.waitForText(text(R.string.percent_ai, 0))
            rule.onNodeWithText("Rock You Like a Hurricane").assertExists()
            rule.onNodeWithText("Scorpions").assertExists()
            // Once a result is showing, the keep-screen-on flag is off again.
            assertFalse(scenario.keepsScreenOn())

            // The knowledge call is unsure (50%) of a title not in the catalog; the search call
            // scores it by the words it shares with "Rock You Like a Hurricane": 4 of 6.
            shadowOf(player).setMetadata(metadata("Rock You Like a Storm", "Scorpions"))
            // Check again reads the player's metadata afresh, so the changed title is the one
            // scored.
            rule.onNodeWithText(text(R.string.check_again)).performClick()
            // 1 − 4/6 leaves 0.333, which rounds to 33; the earlier 0% came from an exact catalog
            // match.
            rule.waitForText(text(R.string.percent_ai, 33))
            rule.onNodeWithText("Rock You Like a Storm").assertExists()
        }
    }

    @Test
    fun `the screen stays on while Grok is asked`() {
        play("Hey Jude", "The Beatles")
        // A server that takes the request and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("aicheck.endpoint", "http://127.0.0.1:${silent.localPort}/v1/responses")
            // The scenario closes before the socket does, so the activity is torn down while its
            // request is still pending.
            launchApp().use { scenario ->
                rule.waitForText(text(R.string.asking_grok))
                rule.onNodeWithText("Hey Jude").assertExists()
                // The flag stays set for as long as the request is pending.
                assertTrue(scenario.keepsScreenOn())
            }
        }
    }

    @Test
    fun `nothing playing says so`() {
        // No play call is made, so no controller exists; the check ends in UiState.Empty, whose
        // message and detail are checked here.
        launchApp().use {
            rule.waitForText("Nothing is playing")
            rule.onNodeWithText("Start a song in YouTube Music, then tap again.").assertExists()
            rule.onNodeWithText(text(R.string.check_again)).assertExists()
        }
    }

    @Test
    fun `a rejected key says so and offers the settings, which show it, save a new one and close`() {
        // This overrides KEY from setUp, so GrokStandIn answers 401 and the app shows the
        // rejected-key error.
        Prefs(app).apiKey = "xai-revoked-key"
        play("Hey Jude", "The Beatles")
        launchApp().use {
            rule.waitForText("Grok rejected the API key. Open settings and paste a key from console.x.ai.")
            rule.onNodeWithText(text(R.string.settings)).performClick()
            rule.onNodeWithContentDescription("Show key").performClick()
            rule.onNodeWithText("xai-revoked-key").assertExists()
            rule.onNodeWithText(text(R.string.close)).performClick()
            // Closing settings removes KeyForm from composition, so the revealed key is gone from
            // the screen.
            rule.onNodeWithText("xai-revoked-key").assertDoesNotExist()

            rule.onNodeWithText(text(R.string.settings)).performClick()
            // The field is found by its set-text action, since it is the only editable node;
            // replacement drops the key it was seeded with.
            rule.onNode(hasSetTextAction()).performTextReplacement(KEY)
            rule.onNodeWithText(text(R.string.api_key_save)).performClick()
            // Saving starts a new check without pressing Check again, and a 0% result shows the
            // new key was accepted.
            rule.waitForText(text(R.string.percent_ai, 0))
            assertEquals(KEY, Prefs(app).apiKey)
        }
    }
}
