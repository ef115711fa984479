/*
 * Checks three matching helpers against fixed examples: MatchRules.compatible for a title, artist
 * and duration, OnlineLyrics.compatible for an online candidate against a Track, and
 * parseSongArtistFileName for splitting a file name into song and artist. The tests share no
 * state.
 */
package com.daltelix.denzamusic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchingTest {
    @Test fun matchRulesNormaliseTitlesAndAcceptArtistsContainingOneAnother() {
        // The local duration is in milliseconds and the candidate's in seconds. 200_000 ms against
        // 204.0 s is accepted here and against 204.5 s is refused further down, so the cut-off
        // lies between 4 and 4.5 seconds. Case and punctuation do not stop a title match.
        assertTrue(MatchRules.compatible("Hello, World!", "Jay", 200_000, "hello world", "Jay Chou", 204.0))
        // A local duration of 0 skips the duration check, so 999 s still passes. "Jay Chou" and
        // "jay" match because either artist may contain the other, ignoring case.
        assertTrue(MatchRules.compatible("Song", "Jay Chou", 0, "Song", "jay", 999.0))
        assertFalse(MatchRules.compatible("Song", "Jay", 200_000, "Song 2", "Jay", 200.0))
        assertFalse(MatchRules.compatible("Song", "Jay", 200_000, "Song", "Eason", 200.0))
        assertFalse(MatchRules.compatible("Song", "Jay", 200_000, "Song", "Jay", 204.5))
    }

    @Test fun matchRulesSkipABlankArtistButNeverAcceptABlankCandidateArtist() {
        assertTrue(MatchRules.compatible("Song", " ", 200_000, "Song", "Anyone", 200.0))
        assertFalse(MatchRules.compatible("Song", " ", 200_000, "Song", " ", 200.0))
    }

    @Test fun onlineCandidatesNeedTheArtistOrOneOfItsCreditsAndAKnownCloseDuration() {
        val t = Track("id", "u", "f", "Song", "Jay", durationMs = 214_000)
        // The credits are split at "、" and compared ignoring case, so "JAY" matches. 217_500 -
        // 214_000 = 3.5 s is close enough, while 5 s further down is not.
        assertTrue(OnlineLyrics.compatible(t, "song!", "Eason、JAY", 217_500))
        // Unlike MatchRules, an artist that only contains the track's artist is refused.
        assertFalse(OnlineLyrics.compatible(t, "Song", "Jay Chou", 214_000))
        assertFalse(OnlineLyrics.compatible(t, "Song", "Jay", 219_000))
        assertFalse(OnlineLyrics.compatible(t, "Song", "Jay", 0))
    }

    @Test fun fileNamesSplitAtTheLastDashWithTextOnBothSides() {
        // The name is trimmed, then split at the last dash.
        assertEquals(ParsedFileName("A - B", "C"), parseSongArtistFileName(" A - B - C "))
        // The last dash has no text after it, so the split falls at the earlier one.
        assertEquals(ParsedFileName("Intro", "Band -"), parseSongArtistFileName("Intro - Band -"))
        // An em dash with no spaces around it also splits the name.
        assertEquals(ParsedFileName("晴天", "某人"), parseSongArtistFileName("晴天—某人"))
        assertNull(parseSongArtistFileName("-Title"))
        assertNull(parseSongArtistFileName("Title"))
    }
}
