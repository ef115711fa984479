/*
 * Tests lyric parsing, timing and fingerprinting as plain JVM functions, along with the order in
 * which online sources are asked. OnlineLyrics takes a fetch function from URL to response body,
 * so these tests record each host and either return canned JSON or throw.
 */
package com.daltelix.denzamusic

import java.io.IOException
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LyricsRulesTest {
    private val song = Track("id", "file:///s.flac", "s.flac", "Song", "Band", durationMs = 200_000)

    @Test fun lrcAppliesTheFirstOffsetToEveryStampAndReadsFractionsAsMilliseconds() {
        // Only the first offset, -500, applies. 00:00.20 is 200, and 200-500 clamps to 0. ".5"
        // reads as 500 ms, so 1500-500 gives 1000, and ".05" reads as 50, so 3050-500 gives 2550.
        // 01:02.345 is 62345, giving 61845. "[00:61]" has 61 seconds and is dropped.
        val lyrics = LrcParser.parse("[offset:-500]\n[offset:9000]\n[00:00.20]a\n[00:01.5][00:03.05]b\n[01:02.345]c\n[00:61]x")
        assertEquals(listOf(LyricLine(0, "a"), LyricLine(1000, "b"), LyricLine(2550, "b"), LyricLine(61845, "c")), lyrics.lines)
    }

    @Test fun lrcMergesLinesSharingATimeAndDropsPlainTextWhenSynced() {
        // CRLF is treated as a line end. A repeated "x" at the same stamp is kept once, the two
        // texts are joined with a newline, and the unstamped "plain" line is discarded.
        assertEquals(Lyrics(listOf(LyricLine(1000, "x\ny")), ""), LrcParser.parse("[00:01]x\r\n[00:01]y\n[00:01]x\nplain"))
    }

    @Test fun lrcWithoutStampsKeepsTextButNotMetadata() {
        // The BOM and the [ti:]/[ar:] tags are removed, blank lines are dropped, and each line is
        // trimmed.
        assertEquals(Lyrics(emptyList(), "first line\nsecond"), LrcParser.parse("\uFEFF[ti:Song]\n[ar:Band]\n\n  first line \nsecond"))
    }

    @Test fun indexAtFindsTheLastLineStartedAtOrBeforeThePosition() {
        val lyrics = Lyrics(listOf(LyricLine(1000, "a"), LyricLine(2000, "b"), LyricLine(3000, "c")), "")
        // A position before the first line gives -1.
        assertEquals(listOf(-1, 0, 1, 2), listOf(999L, 1000L, 2999L, 99_999L).map(lyrics::indexAt))
    }

    @Test fun timingClampsTheOffsetAndTheSeekTarget() {
        // 10_000 − 30_000 = −20_000, so the 45 s offset is held to 30 s. For the seek target,
        // 1_000 − 30_000 clamps to 0, and 59_000 + 5_000 clamps to the 60 s duration. A duration
        // of 0 leaves 64_000 unclamped.
        assertEquals(-20_000L, LyricTiming.displayPosition(10_000, 45_000))
        assertEquals(0L, LyricTiming.audioPosition(1_000, -45_000, 60_000))
        assertEquals(60_000L, LyricTiming.audioPosition(59_000, 5_000, 60_000))
        assertEquals(64_000L, LyricTiming.audioPosition(59_000, 5_000, 0))
    }

    @Test fun timingLabelsSayEarlierOrLater() {
        // A negative offset is labelled as earlier and a positive one as later, each with one
        // decimal place.
        assertEquals(listOf("默认同步 · 0.0 秒", "提前 1.5 秒", "延后 2.0 秒"), listOf(0L, -1500L, 2000L).map(LyricTiming::label))
    }

    @Test fun fingerprintIgnoresBomLineEndsAndOuterSpace() {
        // A BOM, CRLF line ends and trailing space do not change the fingerprint, but replacing a
        // newline with a space does.
        assertEquals(LyricTiming.fingerprint("a\nb"), LyricTiming.fingerprint("\uFEFFa\r\nb \n"))
        assertNotEquals(LyricTiming.fingerprint("a\nb"), LyricTiming.fingerprint("a b"))
    }

    @Test fun lookupAsksLrclibFirstForLatinNamesAndKugouFirstForHan() {
        fun hosts(t: Track) = mutableListOf<String>().also { seen ->
            assertFalse(OnlineLyrics { seen += it.toHttpUrl().host; throw IOException() }.lookup(t) { true }.responded)
        }
        assertEquals(listOf("lrclib.net", "lyrics.kugou.com", "songsearch.kugou.com", "c.y.qq.com", "music.163.com"), hosts(song))
        // A Han title moves both Kugou hosts and QQ ahead of LRCLIB, while NetEase stays last in
        // both orders.
        assertEquals(listOf("lyrics.kugou.com", "songsearch.kugou.com", "c.y.qq.com", "lrclib.net", "music.163.com"), hosts(song.copy(title = "晴天")))
    }

    @Test fun lookupStopsAtTheFirstSyncedCandidateAndRanksItFirst() {
        val seen = mutableListOf<String>()
        // LRCLIB returns only plain lyrics. Kugou's search matches within a second of the 200 s
        // track, and its download carries a base64 synced LRC.
        val result = OnlineLyrics { url ->
            val u = url.toHttpUrl(); seen += u.host + u.encodedPath
            when (u.encodedPath) {
                "/api/search" -> """[{"id":1,"trackName":"Song","artistName":"Band","duration":201,"plainLyrics":"words"}]"""
                "/search" -> """{"candidates":[{"id":"7","accesskey":"k","song":"Song","singer":"Band","duration":199000}]}"""
                "/download" -> JSONObject().put("content", Base64.getEncoder().encodeToString("[00:01.00]la".toByteArray())).toString()
                else -> error(url)
            }
        }.lookup(song) { true }
        // No QQ or NetEase call is made, so the lookup stops once Kugou yields synced lyrics.
        assertEquals(listOf("lrclib.net/api/search", "lyrics.kugou.com/search", "lyrics.kugou.com/download"), seen)
        assertEquals(listOf("酷狗歌词", "LRCLIB"), result.candidates.map { it.getString("source") })
        assertTrue(result.responded)
        // The result is not complete because later sources were never asked, yet it still counts
        // as responded.
        assertFalse(result.complete)
    }
}
