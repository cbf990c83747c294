/*
 * Shows stored recordings as a RecyclerView list. Each row shows the name, the creation time and
 * duration, an optional emergency badge, the summary or its status text, and a play/pause button
 * that reflects the shared RecordingPlayer and RecordingService state. Rows are diffed by id and
 * by full item equality. Playback state is not part of the items, so callers use refreshPlaybackUi
 * to redraw it. Clicks on the row or its buttons pass the bound item to the callbacks given in the
 * constructor.
 */
package com.example.shakeflashlight

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.shakeflashlight.databinding.ItemRecordingBinding

class RecordingListAdapter(
    private val onItemClick: (RecordingItem) -> Unit,
    private val onPlay: (RecordingItem) -> Unit,
    private val onRename: (RecordingItem) -> Unit,
    private val onDelete: (RecordingItem) -> Unit
) : ListAdapter<RecordingItem, RecordingListAdapter.RecordingViewHolder>(DIFF_CALLBACK) {

    /**
     * Play and recording state live in RecordingPlayer and RecordingService, not in the items, so
     * DiffUtil sees no change when they flip; rebinding every row is what updates the play icons
     * and button alpha.
     */
    fun refreshPlaybackUi() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordingViewHolder {
        val binding = ItemRecordingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RecordingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecordingViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class RecordingViewHolder(
        private val binding: ItemRecordingBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: RecordingItem) {
            val ctx = binding.root.context
            binding.textRecordingName.text = item.displayName
            binding.textRecordingMeta.text =
                "${RecordingStore.defaultDisplayName(item.createdAt)} · ${RecordingService.formatDuration(item.durationMs)}"

            // GONE rather than INVISIBLE, so rows without an emergency flag reserve no space for
            // the badge.
            if (item.isEmergency) {
                binding.textEmergencyBadge.visibility = View.VISIBLE
                binding.textEmergencyBadge.background =
                    buildBadgeBackground(
                        ContextCompat.getColor(binding.root.context, R.color.tech_pink),
                        8f * binding.root.resources.displayMetrics.density
                    )
            } else {
                binding.textEmergencyBadge.visibility = View.GONE
            }

            // With no summary yet, the row shows the failure text once aiError is set, and the
            // still-generating text otherwise.
            binding.textRecordingSummary.text = item.summary
                ?: ctx.getString(if (item.aiError != null) R.string.rec_summary_failed else R.string.rec_summary_generating)

            // Pause shows only when this row's id is the loaded one and audio is running; a paused
            // current recording shows the play icon again.
            val playingThis = RecordingPlayer.isPlaying && RecordingPlayer.currentRecordingId == item.id
            binding.btnPlay.setImageResource(
                if (playingThis) R.drawable.ic_pause else R.drawable.ic_play
            )
            binding.btnPlay.contentDescription = ctx.getString(
                if (playingThis) R.string.rec_pause_title else R.string.rec_play_title
            )
            // Dimming only signals that playback is unavailable during recording; the click
            // listener below is still attached.
            binding.btnPlay.alpha = if (RecordingService.isRecording) 0.4f else 1f

            // Listeners are reassigned on every bind because views are recycled, so each lambda
            // captures the item currently shown in this row.
            binding.root.setOnClickListener { onItemClick(item) }
            binding.btnPlay.setOnClickListener { onPlay(item) }
            binding.btnRename.setOnClickListener { onRename(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        /**
         * The radius is in pixels; the caller converts 8dp with the screen density, so a density
         * of 2.75 gives a 22px radius.
         */
        private fun buildBadgeBackground(color: Int, cornerRadiusPx: Float): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusPx
                setColor(color)
            }
        }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<RecordingItem>() {
            // Same id means the same recording, so a rename moves no row but is still detected as
            // a content change.
            override fun areItemsTheSame(oldItem: RecordingItem, newItem: RecordingItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: RecordingItem, newItem: RecordingItem): Boolean {
                // Relies on RecordingItem's equals; when it reports equal, the row is not rebound.
                return oldItem == newItem
            }
        }
    }
}
