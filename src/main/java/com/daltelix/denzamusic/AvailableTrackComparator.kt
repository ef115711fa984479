package com.daltelix.denzamusic

/** Compares tracks by their shown titles using the given string comparator. */
internal class AvailableTrackComparator(
    private val comparator: Comparator<String>,
    private val activity: MainActivity,
) : Comparator<Track> {
    /**
     * A track with no extra gets null here, and its own title is compared.
     */
    override fun compare(a: Track, b: Track): Int {
        val ea = activity.app.extras[a.id]
        val eb = activity.app.extras[b.id]
        return comparator.compare(
            shownTitle(a, ea),
            shownTitle(b, eb),
        )
    }
}
