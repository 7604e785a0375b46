/*
 * Provides shared helpers for the Robolectric tests. They set the notification-listener setting,
 * reset androidx's ViewModel factory before launching MainActivity, publish media sessions through
 * Robolectric's shadows for NowPlayingReader to read, and read back what Compose shows. A test
 * usually calls setNotificationAccess and play, then launchApp, then waits with waitForText. play
 * also works after launch, because it adds a controller to the shared MediaSessionManager shadow.
 */
package com.telvelin.aisongcheck

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

internal const val YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"

/** The key that the Grok stand-in is started with in the tests. */
internal const val KEY = "xai-test-key-0001"

/**
 * This is a getter, so every use returns the current test's Application rather than one captured
 * earlier.
 */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * What the user does in the system's Notification access screen. No access is an empty list, as
 * on a device: androidx keeps the last list it read while the setting is absent.
 */
internal fun setNotificationAccess(granted: Boolean) {
    val listener = ComponentName(app, MediaNotificationListener::class.java).flattenToString()
    // The setting normally holds a colon-separated list of flattened component names. Here it
    // holds only this one entry, which replaces any other grants.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", if (granted) listener else "")
}

/**
 * Opens MainActivity, by default as the launcher does. Each test has a new Application, but androidx
 * keeps the first in a static ViewModel factory, so that one is dropped first.
 */
internal fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    // The field is static, so set(null, null) clears it for the whole process. The next ViewModel
    // is then built against this test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // When an intent is given, its component and flags decide what launches; SetupTest passes the
    // tile's intent this way.
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}

/** A media session of [player] with the track's metadata, as a music app publishes it. */
internal fun play(
    title: String,
    artist: String? = null,
    player: String = YOUTUBE_MUSIC,
    state: Int = PlaybackState.STATE_PLAYING,
): MediaController {
    val controller = MediaSession(app, player).controller
    // Package name, metadata and playback state are set on the controller's shadow, which is what
    // readers of controllers see. Position 0 and speed 1 are fixed.
    shadowOf(controller).apply {
        setPackageName(player)
        setMetadata(metadata(title, artist))
        setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
    }
    // Controllers accumulate in the manager shadow across calls within a test, so several players
    // can be present at once.
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return controller
}

internal fun metadata(title: String, artist: String? = null): MediaMetadata {
    val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
    // With no artist, the key is left out rather than stored empty; NowPlayingReaderTest relies on
    // this for the bullet split.
    artist?.let { metadata.putString(MediaMetadata.METADATA_KEY_ARTIST, it) }
    return metadata.build()
}

internal fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * waitUntil throws after 10 seconds if the text never appears, which fails the test.
 */
internal fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { shows(text) }

/** The texts and field values on the screen, top to bottom. */
internal fun ComposeTestRule.screenTexts(): List<String> {
    // Each node contributes its editable text first, then its Text values, then its children depth
    // first. The unmerged tree keeps each Text on the node that draws it instead of folding it
    // into a parent.
    fun walk(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}
