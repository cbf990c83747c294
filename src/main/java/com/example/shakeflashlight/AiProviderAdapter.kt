/*
 * Shows saved AI provider settings as cards in a RecyclerView and passes test, edit and delete
 * taps to callbacks supplied by the owner. Lists arrive through ListAdapter's submitList. The diff
 * callback decides which rows move or rebind. Each bind fills in the text fields and draws a
 * rounded badge colored by format.
 */
package com.example.shakeflashlight

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.shakeflashlight.databinding.ItemAiProviderBinding

class AiProviderAdapter(
    private val onTest: (AiProvider) -> Unit,
    private val onEdit: (AiProvider) -> Unit,
    private val onDelete: (AiProvider) -> Unit
) : ListAdapter<AiProvider, AiProviderAdapter.ProviderViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AiProvider>() {
            // Rows are matched by id, so an edited provider keeps its position and is updated in
            // place.
            override fun areItemsTheSame(oldItem: AiProvider, newItem: AiProvider): Boolean =
                oldItem.id == newItem.id

            // Data-class equality compares every constructor field, including apiKey, so a change
            // to any of them rebinds the row.
            override fun areContentsTheSame(oldItem: AiProvider, newItem: AiProvider): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderViewHolder {
        val binding = ItemAiProviderBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ProviderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProviderViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ProviderViewHolder(private val binding: ItemAiProviderBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(provider: AiProvider) {
            binding.textProviderName.text = provider.name
            binding.textModel.text = binding.root.context.getString(R.string.ai_model_line, provider.model)
            binding.textBaseUrl.text = provider.baseUrl

            // Any format other than openai, including unknown values, gets the Anthropic label and
            // the orange color.
            val isOpenAI = provider.format == AiProvider.FORMAT_OPENAI
            binding.textFormatBadge.text = if (isOpenAI) "OpenAI" else "Anthropic"
            
            // Converts 8dp to pixels; at density 2.75 the corner radius is 22px.
            val density = binding.root.resources.displayMetrics.density
            val color = ContextCompat.getColor(
                binding.root.context, 
                if (isOpenAI) R.color.tech_purple else R.color.tech_orange
            )
            binding.textFormatBadge.background = buildBadgeBackground(color, 8 * density)

            // Listeners are set again on every bind, so a recycled holder reports the provider it
            // now shows.
            binding.btnTest.setOnClickListener { onTest(provider) }
            binding.btnEdit.setOnClickListener { onEdit(provider) }
            binding.btnDelete.setOnClickListener { onDelete(provider) }
        }

        private fun buildBadgeBackground(color: Int, cornerRadiusPx: Float): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusPx
                setColor(color)
            }
        }
    }
}
