package com.daltelix.denzamusic

/** Custom session command actions for blocking tracks. */
object BlockCommands {
    /** Blocks a track. */
    const val BLOCK = "com.daltelix.denzamusic.BLOCK"
    /** Takes a block back (undo). */
    const val UNDO = "com.daltelix.denzamusic.UNDO_BLOCK"
    /** Restores a blocked track. */
    const val RESTORE = "com.daltelix.denzamusic.RESTORE_BLOCKED"
    /** How long an undo is accepted, in ms. */
    const val WINDOW_MS = 2_000L
}
