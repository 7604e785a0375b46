/*
 * Hosts the Compose UI for the shared AiCheckViewModel and restarts its check at set moments. The
 * view model's ui state drives both the screen and a keep-screen-on flag while a Grok request or
 * track read is pending. A new intent, or resuming while stuck on missing notification access or
 * API key, calls start again.
 */
package com.telvelin.aisongcheck

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {

    private val viewModel: AiCheckViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with light status bar icons on the dark shell.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }

        setContent {
            // The effect keyed on waiting reruns only when this boolean flips, so the flag is
            // added or cleared once per change.
            val waiting = viewModel.ui is UiState.AskingGrok || viewModel.ui is UiState.ReadingTrack
            // Keep the screen on while a check is in progress.
            LaunchedEffect(waiting) {
                if (waiting) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            AiCheckApp(viewModel)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this intent instead of the launch one.
        setIntent(intent)
        // Re-check whenever the activity is opened again with a new intent.
        viewModel.start()
    }

    override fun onResume() {
        super.onResume()
        val state = viewModel.ui
        // Only these two states are retried on resume, so a shown result or other state stays put.
        val recoverable = state is UiState.NeedNotificationAccess || state is UiState.NeedApiKey
        if (recoverable) {
            viewModel.start()
        }
    }
}
