/*
 * Immutable value that pairs a title with an artist, compared by field values.
 */
package com.daltelix.denzamusic

data class ParsedFileName(val title: String, val artist: String)
