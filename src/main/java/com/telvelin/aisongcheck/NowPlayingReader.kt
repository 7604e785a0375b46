package com.telvelin.aisongcheck

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.media.session.MediaSessionManager

/**
 * Finds what is currently playing by walking Android's active media sessions.
 */
object NowPlayingReader {

    /**
     * Preferred over any other active session, whether or not it is currently playing.
     */
    private const val YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"

    /**
     * @return the best current [Track], or null if nothing identifiable is playing.
     * [NotificationAccess] must be granted, otherwise no sessions can be read and null is returned.
     */
    fun read(context: Context): Track? {
        val manager = context.getSystemService(MediaSessionManager::class.java) ?: return null
        val listener = ComponentName(context, MediaNotificationListener::class.java)
        // Without notification access this call throws. The failure is treated as no sessions, so
        // the result is null.
        val sessions = runCatching { manager.getActiveSessions(listener) }.getOrDefault(emptyList())
        if (sessions.isEmpty()) return null

        val ytm = sessions.firstOrNull { it.packageName == YOUTUBE_MUSIC }
        // Priority is YouTube Music, then any playing session, then any session with a non-blank
        // title. If none match, the result is null.
        val session = ytm
            ?: sessions.firstOrNull { it.playbackState.isActivelyPlaying() }
            ?: sessions.firstOrNull { it.metadata?.let(::title).isNullOrBlank().not() }
            ?: return null

        // If the chosen session has no metadata, the result is null. Later candidates are not
        // tried.
        val md = session.metadata ?: return null
        var title = title(md).orEmpty()
        var artist = artist(md).orEmpty()
        val album = md.stringOrEmpty(MediaMetadata.METADATA_KEY_ALBUM)

        // With no artist reported, the title may carry it after a bullet: "Title • Artist".
        // Split it into the two fields.
        if (artist.isBlank() && " • " in title) {
            // With limit 2, "A • B • C" gives title "A" and artist "B • C".
            val parts = title.split(" • ", limit = 2)
            title = parts[0].trim()
            artist = parts.getOrElse(1) { "" }.trim()
        }

        // A split can leave the title blank, as with " • Artist", and that also yields null.
        if (title.isBlank()) return null
        return Track(title = title, artist = artist, album = album, player = session.packageName ?: "")
    }

    private fun PlaybackState?.isActivelyPlaying(): Boolean =
        this != null && state == PlaybackState.STATE_PLAYING

    private fun title(md: MediaMetadata): String? =
        md.stringOrNull(MediaMetadata.METADATA_KEY_TITLE)
            ?: md.stringOrNull(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)

    private fun artist(md: MediaMetadata): String? =
        md.stringOrNull(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md.stringOrNull(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
            ?: md.stringOrNull(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)

    /**
     * Whitespace-only values count as absent, so the next fallback key is tried.
     */
    private fun MediaMetadata.stringOrNull(key: String): String? =
        getString(key)?.trim()?.takeIf { it.isNotEmpty() }

    private fun MediaMetadata.stringOrEmpty(key: String): String = stringOrNull(key).orEmpty()
}
