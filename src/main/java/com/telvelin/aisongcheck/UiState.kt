/*
 * Sealed set of states, so a when over UiState must cover every case; later stages carry the Track
 * or message text.
 */
package com.telvelin.aisongcheck

sealed interface UiState {
    data object NeedApiKey : UiState
    data object NeedNotificationAccess : UiState
    data object ReadingTrack : UiState
    data class AskingGrok(val track: Track) : UiState
    data class Result(val track: Track, val percent: Int) : UiState
    data class Empty(val message: String, val detail: String) : UiState
    /**
     * canOpenSettings defaults to false unless the caller sets it.
     */
    data class Error(val message: String, val canOpenSettings: Boolean = false) : UiState
}
