/*
 * Shows one stored recording, chosen by the id in the launching intent, and lets the user play,
 * pause and seek it through the shared RecordingPlayer and rerun AI processing on it. onResume
 * registers a play-state listener and redraws the page. While playback runs, a main-thread
 * runnable re-posts itself every 500 ms to move the seek bar and position text, and the listener
 * cancels or restarts that loop on each state change. onPause stops the player only when it holds
 * this page's recording, then cancels the loop and removes the listener, so resume and pause must
 * stay paired.
 */
package com.example.shakeflashlight

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.shakeflashlight.databinding.ActivityRecordingDetailBinding

/** 录音详情页：用户手动播放、进度跟踪、重试 AI。 */
class RecordingDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRecordingDetailBinding
    /**
     * Stays -1 when the intent carries no id; renderItem closes the page whenever findById returns
     * null for the id.
     */
    private var recordingId = -1L
    /**
     * Blocks a second retry while one is pending; only the callback in retryAi clears it.
     */
    private var isRetrying = false
    /**
     * True while the finger is on the seek bar, so syncPlaybackProgress leaves the thumb and
     * position text alone until release.
     */
    private var isUserSeeking = false

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself only while the player reports playing, so the loop ends by itself one tick
     * after playback stops.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            syncPlaybackProgress()
            if (RecordingPlayer.isPlaying) {
                progressHandler.postDelayed(this, PLAYER_PROGRESS_INTERVAL_MS)
            }
        }
    }

    /**
     * Fires for any recording's state change; removing the pending tick first keeps at most one
     * tick queued, and a new one is queued only when playback starts.
     */
    private val playStateListener = RecordingPlayer.Listener { _, playing ->
        renderPlaybackState()
        progressHandler.removeCallbacks(progressRunnable)
        if (playing) {
            progressHandler.postDelayed(progressRunnable, PLAYER_PROGRESS_INTERVAL_MS)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before super.attachBaseContext, so whatever LanguagePackManager sets up is in place
        // when the base context attaches.
        LanguagePackManager.onPreAttachBaseContext(newBase)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecordingDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        recordingId = intent.getLongExtra(EXTRA_RECORDING_ID, -1L)

        binding.btnDetailBack.setOnClickListener { finish() }
        binding.btnRetryAi.setOnClickListener { retryAi() }
        binding.btnDetailPlay.setOnClickListener { togglePlayback() }

        binding.seekPlayer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags update the text here; code-driven progress changes already get their
                // text from syncPlaybackProgress.
                if (fromUser) {
                    binding.textPlayerPosition.text =
                        RecordingService.formatDuration(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = false
                // Only this page's own recording follows its seek bar.
                if (playerHoldsThisRecording()) RecordingPlayer.seekTo((seekBar?.progress ?: 0).toLong())
            }
        })
    }

    override fun onResume() {
        super.onResume()
        RecordingPlayer.addListener(playStateListener)
        renderItem()
        renderPlaybackState()
        // Restarts the loop cancelled in onPause even when another recording is playing; the sync
        // then shows position 0 for this page.
        if (RecordingPlayer.isPlaying) {
            progressHandler.postDelayed(progressRunnable, PLAYER_PROGRESS_INTERVAL_MS)
        }
    }

    override fun onPause() {
        super.onPause()
        // 页面不可见时停止自己的播放
        if (playerHoldsThisRecording()) {
            // A different recording started elsewhere keeps playing after this page is hidden.
            RecordingPlayer.stop()
        }
        progressHandler.removeCallbacks(progressRunnable)
        RecordingPlayer.removeListener(playStateListener)
    }

    private fun playerHoldsThisRecording() = RecordingPlayer.currentRecordingId == recordingId

    private fun retryAi() {
        if (isRetrying) return
        isRetrying = true
        setRetryEnabled(false)
        RecordingAiProcessor.process(applicationContext, recordingId) { result ->
            if (isFinishing || isDestroyed) return@process
            // The button stays locked through intermediate successful steps. Only a result whose
            // step is "analysis", or any failed result, unlocks it, while every result still
            // redraws the page. The early return above skips all view work once the page is
            // closing.
            if (result.step == "analysis" || !result.success) {
                isRetrying = false
                setRetryEnabled(true)
            }
            renderItem()
        }
    }

    private fun setRetryEnabled(enabled: Boolean) {
        binding.btnRetryAi.isEnabled = enabled
        binding.btnRetryAi.alpha = if (enabled) 1f else RETRY_BUTTON_DISABLED_ALPHA
    }

    private fun togglePlayback() {
        // Reads the item fresh on each tap, so a recording missing from the store makes the tap do
        // nothing.
        val item = RecordingStore.getInstance(this).findById(recordingId) ?: return
        // Only BLOCKED and FAILED give direct feedback; other outcomes reach the page through the
        // play-state listener.
        when (RecordingPlayer.toggle(this, item.id, item.fileName)) {
            RecordingPlayer.Result.BLOCKED ->
                Toast.makeText(this, R.string.rec_playing_blocked, Toast.LENGTH_SHORT).show()
            RecordingPlayer.Result.FAILED ->
                Toast.makeText(this, R.string.rec_play_failed, Toast.LENGTH_SHORT).show()
            else -> Unit
        }
    }

    private fun renderPlaybackState() {
        // Playback of another recording counts as not playing here, so the button shows the play
        // icon.
        val playing = RecordingPlayer.isPlaying &&
            RecordingPlayer.currentRecordingId == recordingId
        binding.btnDetailPlay.setImageResource(
            if (playing) R.drawable.ic_pause else R.drawable.ic_play
        )
        binding.btnDetailPlay.contentDescription = getString(
            if (playing) R.string.rec_pause_title else R.string.rec_play_title
        )
        // 录音中播放卡片变暗
        val recording = RecordingService.isRecording
        binding.cardPlayer.alpha = if (recording) PLAYER_CARD_DISABLED_ALPHA else PLAYER_CARD_ENABLED_ALPHA
    }

    private fun syncPlaybackProgress() {
        if (isUserSeeking) return
        // Shows 0 when the player holds another recording or none.
        val pos = if (playerHoldsThisRecording()) RecordingPlayer.currentPositionMs() else 0L
        binding.seekPlayer.progress = pos.toInt()
        binding.textPlayerPosition.text = RecordingService.formatDuration(pos)
    }

    private fun renderItem() {
        val item = RecordingStore.getInstance(this).findById(recordingId)
        if (item == null) {
            AppLogger.w(
                "Recording",
                "详情页记录不存在（可能已删除），退出: id=$recordingId",
            )
            finish()
            return
        }

        binding.textDetailTitle.text = item.displayName
        binding.textDetailMeta.text = buildString {
            append(RecordingStore.defaultDisplayName(item.createdAt))
            append(" · ")
            append(RecordingService.formatDuration(item.durationMs))
            if (item.isEmergency) append(getString(R.string.rec_detail_emergency_append))
        }

        // Seek bar units are milliseconds, matching seekTo and currentPositionMs; a negative
        // duration clamps to 0, so a -5 ms item gives max 0.
        binding.seekPlayer.max = item.durationMs.coerceAtLeast(0L).toInt()
        binding.textPlayerDuration.text = RecordingService.formatDuration(item.durationMs)
        binding.textPlayerPosition.text = RecordingService.formatDuration(
            if (playerHoldsThisRecording()) RecordingPlayer.currentPositionMs() else 0L
        )

        binding.textTranscriptContent.text = item.transcript ?: getString(R.string.rec_text_empty)
        // A blank but non-null transcript is shown as is, and the empty label appears next to it.
        binding.textTranscriptEmpty.visibility = if (item.transcript.isNullOrBlank()) View.VISIBLE else View.GONE

        // Summary has no separate empty label, only placeholder text.
        binding.textSummaryContent.text = item.summary ?: getString(R.string.rec_summary_empty)
        binding.textAnalysisContent.text = item.analysis ?: getString(R.string.rec_analysis_empty)
        binding.textAnalysisEmpty.visibility = if (item.analysis.isNullOrBlank()) View.VISIBLE else View.GONE

        val error = item.aiError
        if (error.isNullOrBlank()) {
            binding.textAiError.visibility = View.GONE
        } else {
            binding.textAiError.text = getString(R.string.rec_ai_status_failed, error)
            binding.textAiError.visibility = View.VISIBLE
        }

        // The retry button hides only when all three AI texts are non-blank; aiError plays no part
        // in this.
        val hasAll = !item.transcript.isNullOrBlank() &&
            !item.summary.isNullOrBlank() && !item.analysis.isNullOrBlank()
        binding.btnRetryAi.visibility = if (hasAll) View.GONE else View.VISIBLE
    }

    companion object {
        const val EXTRA_RECORDING_ID = "extra_recording_id"
        private const val PLAYER_PROGRESS_INTERVAL_MS = 500L
        private const val RETRY_BUTTON_DISABLED_ALPHA = 0.5f
        private const val PLAYER_CARD_DISABLED_ALPHA = 0.4f
        private const val PLAYER_CARD_ENABLED_ALPHA = 1f
    }
}
