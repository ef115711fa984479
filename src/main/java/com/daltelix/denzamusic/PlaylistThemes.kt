/*
 * Turns a playlist name into a Theme, which holds a scene kind, three colours and a seed. The name
 * is normalized and hashed into the seed. Keyword patterns are then tried in order, and the first
 * match picks a fixed palette. A name that matches none gets an abstract palette built from the
 * bits of the hash.
 */
package com.daltelix.denzamusic

import java.text.Normalizer
import java.util.Locale

object PlaylistThemes {
    data class Theme(val kind: String, val background: Int, val light: Int, val accent: Int, val seed: Long)

    fun forName(name: String): Theme {
        /**
         * NFKC folds full-width forms; for example, "ＲＡＩＮ" becomes "RAIN", then "rain", and so
         * matches the rain pattern.
         */
        val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        // 32-bit FNV-1a hash over the code points of the normalized name
        val seed = normalized.codePoints().toArray().fold(2_166_136_261L) { hash, value ->
            (hash xor value.toLong()) * 16_777_619L and 0xFFFFFFFFL
        }
        /**
         * Every fixed palette shares the name's seed.
         */
        fun base(kind: String, background: Long, light: Long, accent: Long) = Theme(
            kind, background.toInt(), light.toInt(), accent.toInt(), seed
        )
        /**
         * The first match wins, so a name that contains both "night" and "rain" gets the night
         * theme. "commut" covers words such as commute and commuting.
         */
        return when {
            Regex("夜|星|night").containsMatchIn(normalized) -> base("night", 0xFF151E46, 0xFF9CA9EF, 0xFFA2B1EE)
            Regex("安静|轻柔|静心|放松|calm|relax").containsMatchIn(normalized) -> base("calm", 0xFF224741, 0xFFB9D6B3, 0xFF9FC3B1)
            Regex("通勤|旅途|路上|驾驶|commut|drive").containsMatchIn(normalized) -> base("road", 0xFF1C465A, 0xFFE3AF7A, 0xFFA9D6D8)
            Regex("雨|rain").containsMatchIn(normalized) -> base("rain", 0xFF1B3C50, 0xFF9DC4D1, 0xFF96BECD)
            Regex("海|夏|sea|summer").containsMatchIn(normalized) -> base("sea", 0xFF17475C, 0xFFDDC18A, 0xFF7DCDD1)
            else -> {
                // Each channel adds 6 hash bits (0..63), giving red 125..188, green 151..214 and
                // blue 160..223. Light and accent are the same colour.
                val red = 125 + ((seed ushr 18) and 0x3F).toInt()
                val green = 151 + ((seed ushr 10) and 0x3F).toInt()
                val blue = 160 + ((seed ushr 2) and 0x3F).toInt()
                // In Kotlin, shl binds looser than +, so each sum is shifted as a whole. Each
                // channel adds 5 bits, so red is 28..59, green 38..69 and blue 52..83, with alpha
                // fully opaque.
                Theme(
                    "abstract",
                    (-0x1000000) or
                        (28 + ((seed ushr 16) and 0x1F).toInt() shl 16) or
                        (38 + ((seed ushr 8) and 0x1F).toInt() shl 8) or
                        (52 + (seed and 0x1F).toInt()),
                    (-0x1000000) or (red shl 16) or (green shl 8) or blue,
                    (-0x1000000) or (red shl 16) or (green shl 8) or blue,
                    seed,
                )
            }
        }
    }
}
