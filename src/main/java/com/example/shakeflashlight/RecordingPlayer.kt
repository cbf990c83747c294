/*
 * Plays one stored recording at a time through a single MediaPlayer held in a process-wide object,
 * so every screen reads the same playing id and state. toggle pauses or resumes when the requested
 * id is already loaded. Otherwise start stops any previous player, checks the file and prepares a
 * new player synchronously. Completion, error or an explicit stop releases the player and resets
 * the id to -1. Every state change is broadcast to registered listeners, and all playback is
 * refused while RecordingService reports recording.
 */
package com.example.shakeflashlight

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

object RecordingPlayer {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * -1 means nothing is loaded; the id stays set while paused, so toggling the same id resumes
     * instead of restarting.
     */
    var currentRecordingId: Long = -1L
        private set

    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    private val listeners = mutableListOf<Listener>()

    fun interface Listener {
        fun onPlayStateChanged(recordingId: Long, playing: Boolean)
    }

    fun addListener(listener: Listener) {
        // Duplicate registrations are ignored, so one listener is never called twice per change.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun toggle(context: Context, recordingId: Long, fileName: String): Result {
        // Checked before the pause branch, so even pausing is refused while a recording runs.
        if (RecordingService.isRecording) {
            return Result.BLOCKED
        }
        val player = mediaPlayer
        if (player != null && currentRecordingId == recordingId) {
            return if (player.isPlaying) {
                player.pause()
                notify(recordingId, false)
                Result.PAUSED
            } else {
                player.start()
                notify(recordingId, true)
                Result.PLAYING
            }
        }
        return start(context, recordingId, fileName)
    }

    /**
     * Failures from stop or release are swallowed so the state is reset regardless; listeners hear
     * about it only when a player existed, using the id it had.
     */
    fun stop() {
        val prevId = currentRecordingId
        val had = mediaPlayer != null
        mediaPlayer?.apply {
            try {
                stop()
            } catch (_: Exception) {
            }
            try {
                release()
            } catch (_: Exception) {
            }
        }
        mediaPlayer = null
        currentRecordingId = -1L
        if (had) notify(prevId, false)
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0, and any player error is ignored; this does nothing
        // when no player is loaded.
        mediaPlayer?.runCatching { seekTo(positionMs.coerceAtLeast(0L).toInt()) }
    }

    fun currentPositionMs(): Long =
        mediaPlayer?.runCatching { currentPosition.toLong() }?.getOrNull() ?: 0L

    private fun start(context: Context, recordingId: Long, fileName: String): Result {
        // Tears down the current player first, so a failure below leaves nothing playing and the
        // id at -1.
        stop()
        val file = RecordingStore.audioFile(context.applicationContext, fileName)
        // Missing or zero-byte files fail before any MediaPlayer is created.
        if (!file.exists() || file.length() <= 0L) {
            return Result.FAILED
        }
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener { stop() }
            player.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            player.prepare()
            player.start()
            // The field and id are assigned only after prepare and start succeed, so a throw never
            // leaves a half-set-up player registered.
            mediaPlayer = player
            currentRecordingId = recordingId
            notify(recordingId, true)
            Result.PLAYING
        } catch (t: Throwable) {
            // Logs only the exception class name.
            AppLogger.w("Recording","录音播放失败: ${t.javaClass.simpleName}")
            try {
                player.release()
            } catch (_: Exception) {
            }
            Result.FAILED
        }
    }

    // Iterate over a copy so listeners may unregister during the callback
    private fun notify(recordingId: Long, playing: Boolean) {
        listeners.toList().forEach { it.onPlayStateChanged(recordingId, playing) }
    }

    enum class Result {
        PLAYING,
        PAUSED,
        /**
         * BLOCKED means refused because a recording is in progress, while FAILED covers a missing
         * or empty file or a setup error.
         */
        BLOCKED,
        FAILED
    }
}
