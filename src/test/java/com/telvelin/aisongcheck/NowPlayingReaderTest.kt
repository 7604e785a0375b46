/*
 * Checks how NowPlayingReader.read chooses among sessions published with play and turns the chosen
 * session's metadata into a Track.
 */
package com.telvelin.aisongcheck

import android.media.session.PlaybackState
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NowPlayingReaderTest {

    @Test
    fun `YouTube Music comes first, else a session that is playing`() {
        play("Paused", "A", player = "com.example.paused", state = PlaybackState.STATE_PAUSED)
        play("Playing", "B", player = "com.example.playing")
        assertEquals("Playing", NowPlayingReader.read(app)?.title)
        // YouTube Music is chosen while paused, even though another player is playing.
        play("Paused in YouTube Music", "C", state = PlaybackState.STATE_PAUSED)
        assertEquals(Track("Paused in YouTube Music", "C", player = YOUTUBE_MUSIC), NowPlayingReader.read(app))
    }

    @Test
    fun `a title with no artist is split at the first bullet, and a blank title gives nothing`() {
        val player = play("Wind of Change • Scorpions • Live")
        assertEquals(Track("Wind of Change", "Scorpions • Live", player = YOUTUBE_MUSIC), NowPlayingReader.read(app))
        // A title of only spaces makes read return null even though an artist is set.
        shadowOf(player).setMetadata(metadata("   ", "Queen"))
        assertNull(NowPlayingReader.read(app))
    }
}
