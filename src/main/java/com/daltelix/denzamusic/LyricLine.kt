/*
 * Holds one lyric entry: its start time in milliseconds and its text.
 */
package com.daltelix.denzamusic

data class LyricLine(val timeMs: Long, val text: String)
