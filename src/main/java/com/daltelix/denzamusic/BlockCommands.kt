package com.daltelix.denzamusic

/** 곡 차단·취소 관련 액션 상수. */
object BlockCommands {
    /** 곡 차단 액션 */
    const val BLOCK = "com.daltelix.denzamusic.BLOCK"
    /** 차단 취소(Undo) 액션 */
    const val UNDO = "com.daltelix.denzamusic.UNDO_BLOCK"
    /** 차단된 곡 복원 액션 */
    const val RESTORE = "com.daltelix.denzamusic.RESTORE_BLOCKED"
    /** Undo 가능 시간(ms) */
    const val WINDOW_MS = 2_000L
}
