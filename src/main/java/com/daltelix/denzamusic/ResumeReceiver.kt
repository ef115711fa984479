/*
 * After a boot or an app update, restarts PlaybackService with the RESUME action, but only if
 * auto-resume is on and "was_playing" was saved as true. If the system refuses to start the
 * service, a note for the user is stored under "playback_note" instead.
 */
package com.daltelix.denzamusic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class ResumeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        val app = context.applicationContext as MusicApp
        if (!app.autoResume() || !app.prefs.getBoolean("was_playing", false)) return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, PlaybackService::class.java).setAction("com.daltelix.denzamusic.RESUME")
            )
        } catch (e: Exception) {
            app.prefs.edit()
                .putString("playback_note", "系统限制开机后台播放；打开腾势音乐后会尝试恢复")
                .apply()
        }
    }
}
