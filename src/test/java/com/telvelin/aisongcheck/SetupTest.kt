/*
 * Covers the steps before a check can run and the ways into MainActivity: the notification-access
 * screen and the intent it sends, the key screen, the Quick Settings tile's launch intent, the
 * new-intent path and the manifest entry for MediaNotificationListener. There is no setUp here, so
 * each test sets notification access and the key itself. Each test launches through launchApp so
 * that a fresh ViewModel is built.
 */
package com.telvelin.aisongcheck

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.quicksettings.TileService
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.GrokStandIn

/** Jobs 1, 2, 3, 8 and 9: opening the app, its two setup steps, the tile and the listener. */
@RunWith(AndroidJUnit4::class)
class SetupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun `without access the app opens this listener's settings and moves on once access is granted`() {
        setNotificationAccess(false)
        launchApp().use { scenario ->
            rule.waitForText(text(R.string.notification_access_title))
            rule.onNodeWithText(text(R.string.notification_access_button)).performClick()
            // Robolectric records started activities instead of running them, so the settings
            // intent can be inspected here.
            val settings = shadowOf(app).nextStartedActivity
            assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", settings.action)
            assertEquals(
                ComponentName(app, MediaNotificationListener::class.java).flattenToString(),
                settings.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"),
            )
            setNotificationAccess(true)
            // Going to STARTED and back to RESUMED replays the return from system settings; the
            // test expects the app to look at access again and show the key screen.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.waitForText(text(R.string.api_key_title))
        }
    }

    @Test
    fun `the key screen hides the key until toggled, keeps a short key and saves a good one`() {
        setNotificationAccess(true)
        launchApp().use {
            rule.waitForText(text(R.string.api_key_title))
            val field = rule.onNode(hasSetTextAction())
            field.performTextInput("xai-123")
            // While the field is masked, the typed text is not found among the screen's texts.
            assertFalse(rule.shows("xai-123"))
            rule.onNodeWithContentDescription("Show key").performClick()
            rule.onNodeWithText("xai-123").assertExists()
            rule.onNodeWithText(text(R.string.api_key_save)).performClick()
            // Save with a seven-character key leaves the key screen up, and the field keeps its
            // text, as the appended 4 below shows.
            rule.onNodeWithText(text(R.string.api_key_title)).assertExists()

            field.performTextInput("4")
            rule.onNodeWithText(text(R.string.api_key_save)).performClick()
            // The eight-character key is saved, and since nothing is playing, the check ends on
            // the empty result.
            rule.waitForText("Nothing is playing")
            assertEquals("xai-1234", Prefs(app).apiKey)
        }
    }

    @Test
    fun `the tile opens MainActivity, and an intent to a running one starts a new check`() {
        // setupService creates the tile service and runs its onCreate.
        val tile = Robolectric.setupService(AiCheckTileService::class.java)
        var launch: PendingIntent? = null
        // The system's Quick Settings service, which Robolectric leaves out; it takes the tile's launch.
        val qsService = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(Class.forName("android.service.quicksettings.IQSService")),
        ) { _, method, args ->
            if (method.name == "startActivity") launch = args.filterIsInstance<PendingIntent>().single()
            // Every other IQSService call is answered with null.
            null
        }
        // mService is TileService's private reference to the system service; setting it routes the
        // tile's launch to the proxy's startActivity.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, qsService)
        tile.onClick()
        // savedIntent is the Intent the PendingIntent was built from.
        val intent = shadowOf(launch).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Only these two flags are compared, so any other flags on the intent don't matter.
        assertEquals(flags, intent.flags and flags)

        setNotificationAccess(true)
        Prefs(app).apiKey = KEY
        GrokStandIn(KEY).use { grok ->
            System.setProperty("aicheck.endpoint", grok.endpoint)
            launchApp(intent).use { scenario ->
                rule.waitForText("Nothing is playing")
                play("Hey Jude", "The Beatles")
                // The tile's intent is delivered to the running activity through onNewIntent; the
                // test expects this to start a check that finds the track played after launch.
                scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                rule.waitForText(text(R.string.percent_ai, 0))
                rule.onNodeWithText("Hey Jude").assertExists()
            }
        }
    }

    @Test
    fun `the manifest lists the listener under Notification access`() {
        // single() fails if the manifest declares no listener or more than one.
        val listener = app.packageManager
            .queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0)
            .single().serviceInfo
        assertEquals(MediaNotificationListener::class.java.name, listener.name)
        // The bind permission lets only the system bind to a notification listener.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.permission)
    }
}
