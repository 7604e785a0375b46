/*
 * Holds the screen state for checking the current song and moves it through setup, reading and
 * scoring. Opening the app runs start, which shows the missing setup step or runs checkNow, and
 * saving a key runs start again. checkNow reads the playing track on the IO dispatcher, then asks
 * GrokClient for a percent, and publishes each stage to ui as Compose state.
 */
package com.telvelin.aisongcheck

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiCheckViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)

    var ui: UiState by mutableStateOf(UiState.ReadingTrack)
        private set
    var showSettings by mutableStateOf(false)
    /**
     * Only the latest check may write ui, so each new check cancels the one held here.
     */
    private var checkJob: Job? = null

    val storedKey: String
        get() = prefs.apiKey

    init {
        // The first check, or the setup step that is missing, starts when the app opens.
        start()
    }

    /** Shows the setup step that is still missing, or starts a check. */
    fun start() {
        val app = getApplication<Application>()
        // Notification access is checked before the key, so when both are missing the access
        // screen shows first.
        when {
            !NotificationAccess.isEnabled(app) -> ui = UiState.NeedNotificationAccess
            !prefs.hasApiKey -> ui = UiState.NeedApiKey
            else -> checkNow()
        }
    }

    fun saveApiKey(key: String) {
        prefs.apiKey = key
        showSettings = false
        start()
    }

    /** Read what is playing, then ask Grok about it. */
    fun checkNow() {
        val app = getApplication<Application>()

        if (!NotificationAccess.isEnabled(app)) {
            ui = UiState.NeedNotificationAccess
            return
        }
        if (!prefs.hasApiKey) {
            ui = UiState.NeedApiKey
            return
        }

        // Cancelling the previous check keeps its late result from overwriting the state of this
        // newer one.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            ui = UiState.ReadingTrack

            val track = withContext(Dispatchers.IO) { NowPlayingReader.read(app) }
            // A null from the reader is treated as nothing playing, and no Grok request is made.
            if (track == null) {
                ui = UiState.Empty(
                    message = "Nothing is playing",
                    detail = "Start a song in YouTube Music, then tap again.",
                )
                return@launch
            }

            ui = UiState.AskingGrok(track)

            try {
                val percent = withContext(Dispatchers.IO) {
                    GrokClient(prefs.apiKey).score(track)
                }
                ui = UiState.Result(track, percent)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer check or by the scope ending stops the
                // coroutine, instead of being caught below and shown as an error.
                throw e
            } catch (e: IOException) {
                // Only I/O failures, a rejected key among them, offer the settings. Other failures do not.
                ui = UiState.Error(e.message ?: "Could not reach Grok.", canOpenSettings = true)
            } catch (e: Exception) {
                ui = UiState.Error(e.message ?: "Something went wrong.")
            }
        }
    }
}
