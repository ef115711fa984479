/*
 * Checks PlaylistThemes.forName. Names holding a keyword get that keyword's kind. Any other name
 * gets an abstract theme whose colours and last value come from a hash of the name.
 */
package com.daltelix.denzamusic

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistThemesTest {
    @Test fun theFirstKeywordFoundAfterNormalisingPicksTheKind() {
        // "Rainy Night" holds both rain and night yet gives night. The full-width "ＲＡＩＮ" gives
        // rain, and "SUMMER" gives sea.
        assertEquals(listOf("night", "calm", "road", "rain", "sea", "rain"),
            listOf("Rainy Night", "放松一下", "Drive home", "雨天", "SUMMER", "ＲＡＩＮ").map { PlaylistThemes.forName(it).kind })
    }

    @Test fun otherNamesGetAbstractColoursFromTheNameHash() {
        // 0xBF9CF968 is the 32-bit FNV-1a hash of "foobar".
        val light = 0xFFA4D5BA.toInt()
        // The hash is that of "foobar", so the name is trimmed and lower-cased before hashing.
        // Both light colours are equal here.
        assertEquals(PlaylistThemes.Theme("abstract", 0xFF383F3C.toInt(), light, light, 0xBF9CF968L), PlaylistThemes.forName(" FooBar "))
    }
}
