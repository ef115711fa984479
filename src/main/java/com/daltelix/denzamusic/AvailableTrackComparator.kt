package com.daltelix.denzamusic

/** Compares tracks by their shown titles using the given string comparator. */
internal class AvailableTrackComparator<T>(
    private val comparator: Comparator<String>,
    private val activity: MainActivity,
) : Comparator<T> {
    /**
     * The casts are unchecked, so a non-Track element throws ClassCastException. A track with no
     * extra gets null here, and its own title is compared.
     */
    override fun compare(o: T, o1: T): Int {
        val a = o as Track
        val b = o1 as Track
        val ea = activity.app.extras[a.id]
        val eb = activity.app.extras[b.id]
        return comparator.compare(
            shownTitle(a, ea),
            shownTitle(b, eb),
        )
    }
}
