package com.telvelin.aisongcheck

/** A snapshot of what was playing. */
data class Track(
    val title: String,
    val artist: String,
    val album: String = "",
    val player: String = "",
) {
    /**
     * This affects display only. The artist itself may still be empty, for example after a title
     * split finds no artist.
     */
    val displayArtist: String get() = artist.ifBlank { "Unknown artist" }
}
