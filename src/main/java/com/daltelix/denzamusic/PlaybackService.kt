/*
 * Runs the music playback service: one player is built here and exposed through a media library
 * session. Controllers reach it through a forwarding player that sends play and pause through this
 * service's own audio-focus handling. Player listeners, the audio-focus callback, a directory
 * listener and a three-second timer all end in save(), which writes the queue, current item,
 * position, play intent, repeat and shuffle to preferences; restore() rebuilds the player from
 * them at creation. Block and undo commands, accepted only from this app's own package, update the
 * store on app.io and then reshape the queue on the main handler. A track whose directory
 * disappears while it plays is "retired": it finishes with repeat parked, then the queue is
 * cleared.
 */
package com.daltelix.denzamusic

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.UUID

import org.json.JSONArray

class PlaybackService : MediaLibraryService() {
    /**
     * Built in onCreate; every member except save() assumes it is already initialized.
     */
    lateinit var exo: ExoPlayer
    /**
     * The player given to the session, so controller commands pass through the overrides below
     * rather than reaching exo directly.
     */
    private lateinit var focusPlayer: Player
    private lateinit var audioManager: AudioManager
    /**
     * The same instance is used for every request and abandon call, which is why it is kept as a
     * field.
     */
    private lateinit var focusRequest: AudioFocusRequest
    private lateinit var session: MediaLibrarySession
    /**
     * Records whether playback is wanted; policy.wanted is stored as was_playing and decides
     * whether errors or task removal keep playback going.
     */
    private val policy = ResumePolicy()
    /**
     * All posted work runs on the main thread, where the player and the session callbacks live.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Media ids that raised a player error since playback last actually ran; onPlayerError uses it
     * to avoid looping over the same bad items.
     */
    private val failed = HashSet<String>()
    /**
     * Lets setDucked skip repeated volume writes.
     */
    private var ducked = false
    // Track left to play out after its directory went away; its repeat mode is parked meanwhile.
    var retiring: String? = null
        private set
    /**
     * Repeat mode restored by finishRetirement; while retiring, controller repeat changes are
     * stored here so exo stays on REPEAT_MODE_OFF.
     */
    var retiringRepeat = Player.REPEAT_MODE_OFF
        private set

    private val app: MusicApp
        get() = application as MusicApp
    // Saves the queue snapshot every few seconds.
    private val persist = object : Runnable {
        // Reposts itself every 3000 ms; started at the end of onCreate and stopped in onDestroy.
        // save() does nothing while the queue is empty.
        override fun run() { save(); handler.postDelayed(this, 3_000) }
    }
    /**
     * Kept in a field so the same lambda instance can be removed from app.directoryListeners in
     * onDestroy.
     */
    private val directoryListener: () -> Unit = { reconcileDirectory() }

    /**
     * Taken right after a BLOCK: the token returned to the caller, the blocked id, the full queue
     * before removal, the ids left after removal and an elapsedRealtime deadline.
     */
    private data class UndoBlock(
        val token: String,
        val id: String,
        val original: List<MediaItem>,
        val remaining: List<String>,
        val until: Long
    )

    /**
     * True while a store write runs on app.io; every block command arriving meanwhile gets
     * RESULT_ERROR_INVALID_STATE.
     */
    private var blockBusy = false
    private var undoBlock: UndoBlock? = null

    /**
     * Ordered ids of the current queue; callers compare these as lists, so order matters.
     */
    private fun queueIds() = (0 until exo.mediaItemCount).map { exo.getMediaItemAt(it).mediaId }

    /**
     * Only acts if the queue is exactly as the block left it. It then reinserts each missing
     * original item at its old index, clamped to the current size. Example: original [a, b, c]
     * with b blocked leaves [a, c]; at index 1, b is missing and the count is 2, so b goes in at
     * 1, giving [a, b, c].
     */
    private fun restoreQueue(snapshot: UndoBlock) {
        if (queueIds() != snapshot.remaining) return
        snapshot.original.forEachIndexed { index, item ->
            if (item.mediaId in queueIds()) return@forEachIndexed
            // Tracks that are no longer available are skipped, so later items land at lower
            // indexes than before.
            val track = app.store.track(item.mediaId)
            if (track?.available == true) {
                exo.addMediaItem(index.coerceAtMost(exo.mediaItemCount), item)
            }
        }
    }

    /**
     * Moves playback off a blocked current item first, then removes every blocked entry, so the
     * player does not jump to an arbitrary neighbour.
     */
    private fun removeBlocked() {
        val blocked = app.store.blockedIds()
        val currentId = exo.currentMediaItem?.mediaId
        if (currentId in blocked) {
            var nextWindow = exo.currentMediaItemIndex
            val visited = HashSet<Int>()
            // Walks forward in timeline order under repeat-all, so the walk wraps around. The
            // visited set ends the loop when every item is blocked, and in that case nothing is
            // seeked.
            while (nextWindow >= 0 && visited.add(nextWindow)) {
                nextWindow = exo.currentTimeline.getNextWindowIndex(
                    nextWindow, Player.REPEAT_MODE_ALL, exo.shuffleModeEnabled
                )
                if (nextWindow < 0 || exo.getMediaItemAt(nextWindow).mediaId !in blocked) {
                    // Seeks to the start of the first unblocked item found.
                    if (nextWindow >= 0) exo.seekTo(nextWindow, 0)
                    break
                }
            }
        }
        // Goes backwards so a removal never shifts an index still to be checked.
        for (index in exo.mediaItemCount - 1 downTo 0) {
            if (exo.getMediaItemAt(index).mediaId in blocked) exo.removeMediaItem(index)
        }
        // An emptied queue is stopped and its snapshot cleared, because save() skips empty queues
        // and would leave the old one in preferences.
        if (exo.mediaItemCount == 0) {
            userPause(); clearSnapshot()
        }
        save()
    }

    /**
     * Checks run synchronously on the main thread. The store write runs on app.io, and the queue
     * work and the future's result are posted back to handler. BLOCK blocks the track; UNDO_BLOCK
     * and RESTORE_BLOCKED both unblock it.
     */
    private fun blockAction(command: String, args: Bundle): ListenableFuture<SessionResult> {
        if (blockBusy) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
        val id = args.getString("id") ?: ""
        val undo = undoBlock
        // Undo needs the matching token before the deadline. For example, a BLOCK at elapsed 10000
        // ms gives until 12000, so an undo at 12001 is rejected.
        if (command == BlockCommands.UNDO &&
            (undo == null || undo.token != args.getString("token") ||
                SystemClock.elapsedRealtime() > undo.until)
        ) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
        // Undo always targets the id stored in the block snapshot and ignores the id in args; undo
        // is non-null here because the check above has already returned otherwise.
        val targetId = if (command == BlockCommands.UNDO) undo!!.id else id
        // Unknown ids are rejected with RESULT_ERROR_BAD_VALUE before any state changes.
        if (app.store.track(targetId, true, true) == null)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
        // Cleared only inside the posted block below, on both the success and the failure path.
        blockBusy = true
        return SettableFuture.create<SessionResult>().also { future ->
            app.io.execute {
                val result = runCatching {
                    // The second argument is true only for BLOCK. app.reload() runs inside the
                    // same runCatching, so a failure in either one fails the command.
                    app.store.setBlocked(targetId, command == BlockCommands.BLOCK); app.reload()
                }
                handler.post {
                    blockBusy = false
                    // disposed means onDestroy already released the player, so the queue must not
                    // be touched; the caller just gets RESULT_ERROR_UNKNOWN.
                    if (result.isFailure || disposed) {
                        future.set(SessionResult(SessionResult.RESULT_ERROR_UNKNOWN))
                        return@post
                    }
                    val resultExtras = Bundle()
                    when (command) {
                        BlockCommands.BLOCK -> {
                            // Captured before removeBlocked so an undo can put the removed items
                            // back at their positions.
                            val original = (0 until exo.mediaItemCount)
                                .map { exo.getMediaItemAt(it) }
                            removeBlocked()
                            val token = UUID.randomUUID().toString()
                            // Two-second undo window; the token and deadline go back to the caller
                            // in the result extras.
                            val until = SystemClock.elapsedRealtime() + BlockCommands.WINDOW_MS
                            undoBlock = UndoBlock(token, targetId, original, queueIds(), until)
                            resultExtras.putString("token", token)
                            resultExtras.putLong("until", until)
                        }
                        BlockCommands.UNDO -> {
                            // Uses the snapshot read before the store write; restoreQueue does
                            // nothing if the queue changed in the meantime.
                            undo?.let(::restoreQueue); undoBlock = null
                        }
                        BlockCommands.RESTORE -> {
                            // Unblocking the same track another way makes its pending undo
                            // meaningless, so the undo is dropped.
                            if (undoBlock?.id == targetId) undoBlock = null
                        }
                    }
                    app.changed()
                    future.set(SessionResult(SessionResult.RESULT_SUCCESS, resultExtras))
                }
            }
        }
    }

    /**
     * Order matters here: the focus request and the player must exist before the listeners that
     * use them. The session is built on focusPlayer, and restore() runs last because it may call
     * requestPlay.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(AudioManager::class.java)
        // The service ducks by itself (willPauseWhenDucked false) and accepts delayed gains;
        // change callbacks arrive on handler.
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setWillPauseWhenDucked(false).setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener({ change ->
                when (change) {
                    // Both kinds of loss pause and restore full volume; policy records which kind
                    // it was for the next gain.
                    AudioManager.AUDIOFOCUS_LOSS -> { policy.permanentLoss(); exo.pause(); setDucked(false) }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { policy.transientLoss(); exo.pause(); setDucked(false) }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> setDucked(true)
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        setDucked(false)
                        // Resumes only if the policy allows it after the loss and the app's
                        // auto-resume setting is on.
                        if (policy.gain() && app.autoResume()) exo.play()
                    }
                }
                // Saves after every focus change so was_playing matches the policy.
                save()
            }, handler).build()

        // The second argument of setAudioAttributes is false, so the player does its own focus
        // handling no longer; focusRequest handles it. Becoming-noisy handling stays on and is
        // caught in onPlayWhenReadyChanged.
        exo = ExoPlayer.Builder(
            this,
            object : DefaultRenderersFactory(this) {
                // Float output is always enabled, whatever value the parameter carries.
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ) = DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(true)
                    .build()

                override fun buildAudioRenderers(
                    context: Context,
                    extensionRendererMode: Int,
                    mediaCodecSelector: MediaCodecSelector,
                    enableDecoderFallback: Boolean,
                    audioSink: AudioSink,
                    eventHandler: Handler,
                    eventListener: AudioRendererEventListener,
                    out: ArrayList<Renderer>
                ) {
                    // Added before the default audio renderers so it is tried first for formats it
                    // supports.
                    out.add(AlacRenderer(eventHandler, eventListener, audioSink))
                    super.buildAudioRenderers(
                        context, extensionRendererMode, mediaCodecSelector,
                        enableDecoderFallback, audioSink, eventHandler, eventListener, out
                    )
                }
            }
        )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(LocalAudioDataSource.Factory(app))
            )
            .setAudioAttributes(androidx.media3.common.AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
            .setHandleAudioBecomingNoisy(true).build()
        exo.skipSilenceEnabled = false
        exo.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Headphones unplugged: treated like a user pause, including giving up audio
                // focus.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
                    policy.userPause(); setDucked(false)
                    audioManager.abandonAudioFocusRequest(focusRequest); save()
                }
            }
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                app.currentPlaybackId = item?.mediaId
                // Moving to any item other than the retiring one ends the retirement.
                if (retiring != null && item?.mediaId != retiring) finishRetirement()
                // On an automatic advance into a track that is now unavailable (except the one
                // allowed to finish), a posted check runs. If the same item is still current and
                // still unavailable, playback stops and the queue is cleared.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && item != null &&
                    item.mediaId != app.finishingPlaybackId) {
                    val unavailable = app.store.track(item.mediaId)?.available != true
                    if (unavailable) handler.post {
                        if (
                            exo.currentMediaItem?.mediaId == item.mediaId &&
                            app.store.track(item.mediaId)?.available != true
                        ) {
                            userPause(); exo.clearMediaItems(); clearSnapshot()
                        }
                    }
                }
                item?.mediaId?.let { id ->
                    app.tracks.firstOrNull { it.id == id }?.let(app.online::ensure)
                }
                save(); app.changed()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Once playback really runs, earlier failures are forgotten, so those tracks may
                // be tried again.
                if (isPlaying) failed.clear()
                save(); app.changed()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // At the end of the queue, a retiring track clears the queue in a posted check
                // that first confirms playback is still ended. Otherwise the queue is kept,
                // paused, and focus is released.
                if (state == Player.STATE_ENDED) {
                    policy.userPause()
                    if (retiring != null) handler.post {
                        if (retiring != null && exo.playbackState == Player.STATE_ENDED) {
                            userPause(); exo.clearMediaItems(); finishRetirement()
                        }
                    } else {
                        exo.pause(); setDucked(false)
                        audioManager.abandonAudioFocusRequest(focusRequest)
                    }
                }
                save(); app.changed()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Records the failed id and stores a playback_note in preferences naming the error
                // code.
                exo.currentMediaItem?.mediaId?.let(failed::add)
                app.prefs.edit().putString(
                    "playback_note",
                    "无法播放当前文件：${error.errorCodeName}；请检查文件或解码支持"
                ).apply()
                // Next queue entry after the current one that has not failed yet.
                val next = (1..exo.mediaItemCount).asSequence()
                    .map { (exo.currentMediaItemIndex + it) % exo.mediaItemCount }
                    .firstOrNull { exo.getMediaItemAt(it).mediaId !in failed }
                // Example: 4 items, current index 2, failed {2, 3}. Candidates are 3, 0, 1 and 2;
                // 3 has failed, so 0 is chosen. If every item has failed, or playback is not
                // wanted, the service pauses instead.
                if (next != null && policy.wanted) { exo.seekTo(next, 0); exo.prepare() }
                else { policy.userPause(); exo.pause() }
                save(); app.changed()
            }
        })
        // Routes controller commands through audio focus handling and pins speed and volume.
        focusPlayer = object : ForwardingPlayer(exo) {
            // Every play or pause request, from any controller, goes through focus handling.
            override fun play() { requestPlay() }
            override fun pause() { userPause() }
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                if (playWhenReady) requestPlay() else userPause()
            }
            override fun stop() { userPause(); exo.stop() }
            // Speed and pitch are pinned: any requested parameters are replaced by DEFAULT.
            override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
                exo.playbackParameters = PlaybackParameters.DEFAULT
            }
            override fun setPlaybackSpeed(speed: Float) {
                exo.playbackParameters = PlaybackParameters.DEFAULT
            }
            // Ignored so that only setDucked changes the player volume.
            override fun setVolume(volume: Float) {}
            override fun setRepeatMode(repeatMode: Int) {
                // While retiring, the request is parked so the retiring track cannot repeat.
                if (retiring == null) exo.repeatMode = repeatMode else retiringRepeat = repeatMode
            }
        }
        // Tapping the session opens MainActivity.
        val activity = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val callback = object : MediaLibrarySession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo
            ): MediaSession.ConnectionResult {
                // Other packages are accepted only if the session reports them as trusted.
                if (controller.packageName != packageName && !controller.isTrusted)
                    return MediaSession.ConnectionResult.reject()
                val base = super.onConnect(session, controller)
                val commands = base.availableSessionCommands.buildUpon()
                // Block commands are offered only to this app's own package; onCustomCommand
                // checks again.
                if (controller.packageName == packageName) {
                    listOf(
                        BlockCommands.BLOCK,
                        BlockCommands.UNDO,
                        BlockCommands.RESTORE
                    ).forEach { commands.add(SessionCommand(it, Bundle.EMPTY)) }
                }
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands.build()).build()
            }

            override fun onCustomCommand(
                session: MediaSession, controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand, args: Bundle
            ): ListenableFuture<SessionResult> {
                if (controller.packageName !=
                    this@PlaybackService.packageName ||
                    customCommand.customAction !in setOf(
                        BlockCommands.BLOCK,
                        BlockCommands.UNDO,
                        BlockCommands.RESTORE
                    )
                ) return Futures.immediateFuture(
                    SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED)
                )
                return blockAction(customCommand.customAction, args)
            }

            // Unknown or unavailable ids are dropped silently, so the returned list may be shorter
            // than the request.
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>
            ) = Futures.immediateFuture(
                mediaItems.mapNotNull { request ->
                    app.store.track(request.mediaId)
                        ?.takeIf { it.available }?.let(::item)
                }.toMutableList()
            )

            // Same start logic as restore(): index 0 and position 0 unless the saved current id is
            // in the rebuilt list. Repeat and shuffle are not applied here.
            override fun onPlaybackResumption(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo
            ) = Futures.immediateFuture(run {
                val items = savedItems()
                val current = app.prefs.getString("current", "")
                val start = items.indexOfFirst { it.mediaId == current }.coerceAtLeast(0)
                MediaSession.MediaItemsWithStartPosition(
                    items, start,
                    if (items.any { it.mediaId == current }) app.prefs.getLong("position", 0) else 0L
                )
            })

            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: LibraryParams?
            ) = Futures.immediateFuture(
                LibraryResult.ofItem(
                    MediaItem.Builder().setMediaId("root")
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setTitle("腾势音乐 · 本地歌曲")
                            .setIsBrowsable(true).setIsPlayable(false).build()).build(), params
                )
            )

            // Only the root has children, and only for page >= 0 and pageSize 1..1000. The offset
            // is computed as a Long and clamped: page 3 of size 50 gives 150, while a huge page
            // clamps to Int.MAX_VALUE and yields an empty list.
            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?
            ) = Futures.immediateFuture(
                LibraryResult.ofItemList(
                    if (parentId == "root" && page >= 0 && pageSize in 1..1000) {
                        val offset = (page.toLong() * pageSize)
                            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                        app.store.tracks().filter { it.available }
                            .drop(offset).take(pageSize).map(::item)
                    } else emptyList(), params
                )
            )

            // Unavailable tracks are reported as RESULT_ERROR_BAD_VALUE, the same as unknown ones.
            override fun onGetItem(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                mediaId: String
            ) = Futures.immediateFuture(
                app.store.track(mediaId)?.takeIf { it.available }
                    ?.let { LibraryResult.ofItem(item(it), null) }
                    ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            )
        }
        session = MediaLibrarySession.Builder(this, focusPlayer, callback)
            .setSessionActivity(activity).build()
        // Registered before restore() so directory changes after this point reconcile the restored
        // queue.
        app.directoryListeners.add(directoryListener)
        restore(); handler.post(persist)
    }

    /**
     * Runs when a directory listener fires, and does nothing if there is no active root. If the
     * current track is still available, unavailable entries are removed. If it is gone but still
     * playing, it is kept alone and retired. Otherwise the queue is cleared and playback stops.
     */
    private fun reconcileDirectory() {
        val root = app.activeRoot ?: return
        val available = app.tracks.filter { it.available }.mapTo(HashSet()) { it.id }
        val currentId = exo.currentMediaItem?.mediaId
        val currentIndex = exo.currentMediaItemIndex
        // A track that is still playing from a removed directory is allowed to finish.
        val shouldFinishCurrent = currentId != null && currentId !in available &&
            (exo.isPlaying || policy.wanted) && exo.playbackState != Player.STATE_ENDED
        app.finishingPlaybackId = if (shouldFinishCurrent) currentId else null
        if (shouldFinishCurrent) {
            // The original mode is parked only on the first reconcile, so a second one does not
            // park the forced OFF.
            if (retiring == null) retiringRepeat = exo.repeatMode
            retiring = currentId
            exo.repeatMode = Player.REPEAT_MODE_OFF
        }
        if (currentId == null || currentId in available || shouldFinishCurrent) {
            for (index in exo.mediaItemCount - 1 downTo 0) {
                // A retiring track survives alone: every other index is removed, even if it is
                // available.
                val keep = if (shouldFinishCurrent) index == currentIndex
                    else exo.getMediaItemAt(index).mediaId in available
                if (!keep) exo.removeMediaItem(index)
            }
        } else { userPause(); exo.clearMediaItems(); clearSnapshot() }
        // Keeps access grants for the active root plus the retiring track's root, so the file
        // stays readable until it finishes.
        val retiringRoot = if (shouldFinishCurrent) app.store.rootOfTrack(currentId) else null
        app.pruneGrants(setOfNotNull(root, retiringRoot))
        save()
    }

    /**
     * Safe to call more than once. It restores the parked repeat mode, narrows the grants to the
     * active root, and clears the snapshot if the queue is already empty, because save() would not
     * overwrite it.
     */
    private fun finishRetirement() {
        if (retiring == null) return
        retiring = null
        app.finishingPlaybackId = null
        exo.repeatMode = retiringRepeat
        app.activeRoot?.let { app.pruneGrants(setOf(it)) }
        if (exo.mediaItemCount == 0) clearSnapshot()
    }

    /**
     * Also writes was_playing false so a later resume request stops the service instead of
     * playing.
     */
    private fun clearSnapshot() = app.prefs.edit()
        .remove("queue").remove("current").remove("position")
        .putBoolean("was_playing", false).apply()

    /**
     * Does nothing on an empty queue or on a retired track that has already ended.
     */
    fun requestPlay() {
        if (exo.mediaItemCount == 0 || (retiring != null && exo.playbackState == Player.STATE_ENDED)) return
        policy.userPlay()
        when (audioManager.requestAudioFocus(focusRequest)) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                setDucked(false)
                // An ended queue restarts from its default position, and an idle player is
                // prepared before play.
                if (exo.playbackState == Player.STATE_ENDED) exo.seekToDefaultPosition()
                if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
                exo.play()
            }
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                // Delayed focus is treated like a transient loss, so the later AUDIOFOCUS_GAIN
                // callback decides through policy.gain().
                policy.transientLoss(); exo.pause()
            }
            else -> {
                // On refusal, stores a playback_note in preferences for the UI instead of playing.
                policy.userPause()
                app.prefs.edit()
                    .putString("playback_note", "暂时无法取得音频焦点，请稍后播放")
                    .apply()
            }
        }
        save()
    }

    private fun setDucked(value: Boolean) {
        if (ducked == value) return
        ducked = value
        // 0.2 while ducked and 1.0 otherwise; this is the only place that sets the player volume.
        exo.volume = if (value) 0.2f else 1f
    }

    fun userPause() {
        // Besides pausing, it releases focus so other apps take over, and saves was_playing false.
        policy.userPause(); exo.pause(); setDucked(false)
        audioManager.abandonAudioFocusRequest(focusRequest); save()
    }

    private fun item(t: Track): MediaItem {
        val extra = app.store.extra(t.id)
        // The MIME type comes from the codec: FLAC maps to FLAC, ALAC to an MP4 container, and
        // every other codec is labelled WAV.
        return MediaItem.Builder()
            .setMediaId(t.id)
            .setUri(t.uri)
            .setMimeType(
                when (t.codec) {
                    "FLAC" -> MimeTypes.AUDIO_FLAC
                    "ALAC" -> MimeTypes.AUDIO_MP4
                    else -> MimeTypes.AUDIO_WAV
                }
            )
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(shownTitle(t, extra))
                    .setArtist(shownArtist(t, extra))
                    .setIsPlayable(true).setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build()
            )
            .build()
    }

    private fun savedItems(): List<MediaItem> {
        // Malformed JSON gives an empty queue rather than an exception.
        val saved = runCatching {
            JSONArray(app.prefs.getString("queue", "[]"))
        }.getOrElse { JSONArray() }
        val library = app.store.tracks().filter { it.available }.associateBy { it.id }
        // Saved ids missing from the available library are dropped, and the saved order is kept.
        return (0 until saved.length()).mapNotNull { library[saved.optString(it)] }.map(::item)
    }

    private fun restore() {
        // Returns quietly when nothing saved survives, leaving the player empty.
        val items = savedItems(); if (items.isEmpty()) return
        val shouldResume = app.prefs.getBoolean("was_playing", false) && app.autoResume()
        val saved = app.prefs.getString("current", "")
        val start = items.indexOfFirst { it.mediaId == saved }.coerceAtLeast(0)
        // The position is used only if the saved current track is still in the queue, and negative
        // values become 0.
        val position = if (items.any { it.mediaId == saved }) app.prefs.getLong("position", 0).coerceAtLeast(0L) else 0L
        val repeat = app.prefs.getInt("repeat", Player.REPEAT_MODE_OFF)
        // Stored values outside OFF..ALL fall back to OFF.
        val validRepeat = if (repeat in Player.REPEAT_MODE_OFF..Player.REPEAT_MODE_ALL)
            repeat else Player.REPEAT_MODE_OFF
        val shuffle = app.prefs.getBoolean("shuffle", false)
        exo.setMediaItems(items, start, position); exo.repeatMode = validRepeat; exo.shuffleModeEnabled = shuffle
        if (shouldResume) requestPlay()
    }

    private fun save() {
        // Skips before the player is built and on an empty queue, so clearing the queue never
        // overwrites the snapshot; clearSnapshot handles that.
        if (!::exo.isInitialized || exo.mediaItemCount == 0) return
        // While retiring, the parked repeat mode is saved instead of the forced OFF.
        app.prefs.edit()
            .putString("queue", JSONArray().also { items -> repeat(exo.mediaItemCount) { items.put(exo.getMediaItemAt(it).mediaId) } }.toString())
            .putString("current", exo.currentMediaItem?.mediaId)
            .putLong("position", exo.currentPosition.coerceAtLeast(0))
            .putBoolean("was_playing", policy.wanted)
            .putInt("repeat", if (retiring != null) retiringRepeat else exo.repeatMode)
            .putBoolean("shuffle", exo.shuffleModeEnabled).apply()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        // A RESUME start plays only if auto-resume is on, playback was wanted and a queue exists;
        // otherwise the service stops itself.
        if (intent?.action == "com.daltelix.denzamusic.RESUME") {
            if (app.autoResume() && app.prefs.getBoolean("was_playing", false) && exo.mediaItemCount > 0) requestPlay()
            else stopSelf()
        }
        return result
    }

    /**
     * Keeps running after the task is swiped away only if playback is wanted.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { save(); if (!policy.wanted) stopSelf() }
    /**
     * Checked by posted block results so they do not touch the released player.
     */
    private var disposed = false
    override fun onDestroy() {
        // Set first so any block result still pending sees it. save() runs before the session and
        // player are released, because it reads the player.
        disposed = true
        app.directoryListeners.remove(directoryListener)
        app.currentPlaybackId = null
        app.finishingPlaybackId = null
        save(); handler.removeCallbacks(persist); session.release(); exo.release()
        audioManager.abandonAudioFocusRequest(focusRequest); super.onDestroy()
    }
}
