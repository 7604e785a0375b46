package com.telvelin.aisongcheck

import android.app.Application
import android.content.ComponentName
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
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

internal const val YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"

internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/** What the user does in the system's Notification access screen. */
internal fun grantNotificationAccess() {
    val listener = ComponentName(app, MediaNotificationListener::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
}

/** A media session of [player] with the track's metadata, as a music app publishes it. */
internal fun play(
    title: String,
    artist: String? = null,
    player: String = YOUTUBE_MUSIC,
    state: Int = PlaybackState.STATE_PLAYING,
): MediaController {
    val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
    artist?.let { metadata.putString(MediaMetadata.METADATA_KEY_ARTIST, it) }
    val controller = MediaSession(app, player).controller
    shadowOf(controller).apply {
        setPackageName(player)
        setMetadata(metadata.build())
        setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
    }
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return controller
}

internal fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { shows(text) }

/** The texts and field values on the screen, top to bottom. */
internal fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}
