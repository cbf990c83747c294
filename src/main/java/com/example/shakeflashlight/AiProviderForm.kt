/*
 * Builds a bottom-sheet form for adding or editing an AI provider, checks the input and passes a
 * finished AiProvider to the caller's callback. showProviderForm fills the fields from an existing
 * record. The chosen format and transcript mode live in local variables that the chip listeners
 * capture. Chip changes restyle the form through applyFormatSelection, which always ends by
 * calling applyTranscriptMode. The fetch button sends the current URL and key to
 * AiProviderManager.listModels through a temporary provider, and the picker that follows writes
 * the chosen model into the model field. Save checks the fields in a fixed order and stops at the
 * first failure.
 */
package com.example.shakeflashlight

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.shakeflashlight.databinding.DialogAiProviderFormBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import java.util.UUID

/**
 * Shared add/edit dialog for a provider. [existing] null = add.
 */
object AiProviderForm {

    /**
     * A non-null existing keeps its id in the saved record, and a null one gets a fresh random
     * UUID. onSave runs only after every check passes, and the sheet closes right after it.
     */
    fun showProviderForm(
        activity: Activity,
        existing: AiProvider?,
        onSave: (AiProvider) -> Unit
    ) {
        val dialog = BottomSheetDialog(activity)
        val binding = DialogAiProviderFormBinding.inflate(activity.layoutInflater)
        binding.root.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.setContentView(binding.root)

        // These vars are captured by the click listeners, so Save and Fetch read whichever chip
        // was tapped last, not the value at dialog creation.
        var selectedFormat = existing?.format ?: AiProvider.FORMAT_OPENAI
        // A blank stored mode falls back to standard, so "" or "  " both become
        // TRANSCRIPT_MODE_STANDARD.
        var selectedTranscriptMode = existing?.transcriptMode
            ?.takeIf { it.isNotBlank() }
            ?: AiProvider.TRANSCRIPT_MODE_STANDARD

        binding.textFormTitle.text = activity.getString(
            if (existing == null) R.string.ai_add_provider else R.string.ai_edit_provider
        )

        existing?.let {
            binding.editName.setText(it.name)
            binding.editBaseUrl.setText(it.baseUrl)
            binding.editApiKey.setText(it.apiKey)
            binding.editModel.setText(it.model)
            // A null transcript model shows as an empty field.
            binding.editTranscribeModel.setText(it.transcriptModel ?: "")
        }

        binding.chipOpenAi.setOnClickListener {
            selectedFormat = AiProvider.FORMAT_OPENAI
            // The current transcript mode is passed along because applyFormatSelection also
            // restyles the transcript chips.
            applyFormatSelection(activity, binding, selectedFormat, selectedTranscriptMode)
        }
        binding.chipAnthropic.setOnClickListener {
            selectedFormat = AiProvider.FORMAT_ANTHROPIC
            applyFormatSelection(activity, binding, selectedFormat, selectedTranscriptMode)
        }
        binding.chipTranscriptStandard.setOnClickListener {
            selectedTranscriptMode = AiProvider.TRANSCRIPT_MODE_STANDARD
            applyTranscriptMode(activity, binding, selectedTranscriptMode)
        }
        binding.chipTranscriptChat.setOnClickListener {
            selectedTranscriptMode = AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO
            applyTranscriptMode(activity, binding, selectedTranscriptMode)
        }
        // This first styling pass sets the selected and unselected chip looks and the hints before
        // the sheet is shown.
        applyFormatSelection(activity, binding, selectedFormat, selectedTranscriptMode)

        var keyVisible = false
        binding.textToggleKeyVisibility.setOnClickListener {
            keyVisible = !keyVisible
            // A null transformation shows the key as plain text, and the password method masks it
            // again.
            binding.editApiKey.transformationMethod =
                if (keyVisible) null else PasswordTransformationMethod.getInstance()
            // Puts the cursor at the end of the key after each toggle.
            binding.editApiKey.setSelection(binding.editApiKey.text?.length ?: 0)
            binding.textToggleKeyVisibility.text = activity.getString(
                if (keyVisible) R.string.ai_hide else R.string.ai_show
            )
        }

        binding.btnCancel.setOnClickListener { dialog.dismiss() }

        binding.btnFetchModels.setOnClickListener {
            // The format is read when the button is tapped, so a later chip change affects the
            // next fetch.
            fetchModels(activity, binding, selectedFormat)
        }

        binding.btnSave.setOnClickListener {
            // Each field is trimmed, and null text becomes "", so whitespace-only input counts as
            // empty.
            val name = binding.editName.text?.toString()?.trim().orEmpty()
            val baseUrl = binding.editBaseUrl.text?.toString()?.trim().orEmpty()
            val apiKey = binding.editApiKey.text?.toString()?.trim().orEmpty()
            val model = binding.editModel.text?.toString()?.trim().orEmpty()
            val transcribeModel = binding.editTranscribeModel.text?.toString()?.trim().orEmpty()

            // Checks run in this order: name, key, model, transcribe model, URL scheme, host. Only
            // the first failing field gets an error, and nothing is saved. An empty base URL fails
            // at the scheme check.
            if (name.isEmpty()) {
                binding.editName.error = activity.getString(R.string.ai_error_name_empty)
                return@setOnClickListener
            }
            if (apiKey.isEmpty()) {
                binding.editApiKey.error = activity.getString(R.string.ai_error_key_empty)
                return@setOnClickListener
            }
            if (model.isEmpty()) {
                binding.editModel.error = activity.getString(R.string.ai_error_model_empty)
                return@setOnClickListener
            }
            // A transcribe model is required only in chat-audio mode. In standard mode an empty
            // value is accepted.
            if (selectedTranscriptMode == AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO &&
                transcribeModel.isEmpty()
            ) {
                binding.editTranscribeModel.error =
                    activity.getString(R.string.ai_error_transcribe_model_required)
                return@setOnClickListener
            }

            val baseLower = baseUrl.lowercase(Locale.ROOT)
            if (!baseLower.startsWith("http://") && !baseLower.startsWith("https://")) {
                binding.editBaseUrl.error = activity.getString(R.string.ai_error_url_prefix)
                return@setOnClickListener
            }

            val parsed = Uri.parse(baseUrl)
            val host = parsed.host
            if (host.isNullOrBlank()) {
                binding.editBaseUrl.error = activity.getString(R.string.ai_error_url_invalid)
                return@setOnClickListener
            }

            // Plain http is still saved. The user only gets a long toast warning.
            if (baseLower.startsWith("http://")) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.ai_error_http_warn),
                    Toast.LENGTH_LONG
                ).show()
            }

            // An empty transcribe model is stored as "", not null.
            val saved = AiProvider(
                id = existing?.id ?: UUID.randomUUID().toString(),
                name = name,
                format = selectedFormat,
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model,
                transcriptModel = transcribeModel,
                transcriptMode = selectedTranscriptMode
            )
            onSave(saved)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Marks the chip that matches mode as selected. A mode equal to neither constant leaves both
     * chips unselected and uses the standard hint.
     */
    private fun applyTranscriptMode(
        activity: Activity,
        binding: DialogAiProviderFormBinding,
        mode: String
    ) {
        val density = activity.resources.displayMetrics.density
        styleFormatChip(
            activity,
            binding.chipTranscriptStandard,
            mode == AiProvider.TRANSCRIPT_MODE_STANDARD,
            density
        )
        styleFormatChip(
            activity,
            binding.chipTranscriptChat,
            mode == AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO,
            density
        )
        binding.editTranscribeModel.hint = if (mode == AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO) {
            activity.getString(R.string.ai_hint_transcribe_model_chat)
        } else {
            activity.getString(R.string.ai_hint_transcribe_model)
        }
    }

    /**
     * A format equal to neither constant leaves both format chips unselected, hides the
     * transcription group and gets the OpenAI-style hints.
     */
    private fun applyFormatSelection(
        activity: Activity,
        binding: DialogAiProviderFormBinding,
        format: String,
        transcriptMode: String
    ) {
        val density = activity.resources.displayMetrics.density
        styleFormatChip(
            activity,
            binding.chipOpenAi,
            format == AiProvider.FORMAT_OPENAI,
            density
        )
        styleFormatChip(
            activity,
            binding.chipAnthropic,
            format == AiProvider.FORMAT_ANTHROPIC,
            density
        )
        // Hints change only while a field is blank. A filled field keeps its old hint, which
        // reappears if the user clears it before switching format again.
        if (binding.editBaseUrl.text.isNullOrBlank()) {
            binding.editBaseUrl.hint = baseUrlHint(format)
        }
        if (binding.editModel.text.isNullOrBlank()) {
            binding.editModel.hint = modelHint(format)
        }
        // The transcription model group is visible only for the OpenAI format. The stored mode
        // stays as it was when the group is hidden.
        binding.groupTranscribeModel.visibility =
            if (format == AiProvider.FORMAT_OPENAI) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
        applyTranscriptMode(activity, binding, transcriptMode)
    }

    /**
     * Mirrors the URL and key checks of Save. Both missing fields are flagged at once, with a
     * single toast. A bad scheme here reports the invalid-URL message rather than the prefix
     * message.
     */
    private fun fetchModels(
        activity: Activity,
        binding: DialogAiProviderFormBinding,
        format: String
    ) {
        val baseUrl = binding.editBaseUrl.text?.toString()?.trim().orEmpty()
        val apiKey = binding.editApiKey.text?.toString()?.trim().orEmpty()

        if (baseUrl.isEmpty() || apiKey.isEmpty()) {
            if (baseUrl.isEmpty()) {
                binding.editBaseUrl.error = activity.getString(R.string.ai_error_fetch_missing)
            }
            if (apiKey.isEmpty()) {
                binding.editApiKey.error = activity.getString(R.string.ai_error_fetch_missing)
            }
            Toast.makeText(
                activity,
                activity.getString(R.string.ai_error_fetch_missing),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val baseLower = baseUrl.lowercase(Locale.ROOT)
        if (!baseLower.startsWith("http://") && !baseLower.startsWith("https://")) {
            binding.editBaseUrl.error = activity.getString(R.string.ai_error_url_invalid)
            return
        }
        val host = Uri.parse(baseUrl).host
        if (host.isNullOrBlank()) {
            binding.editBaseUrl.error = activity.getString(R.string.ai_error_url_invalid)
            return
        }

        val btn = binding.btnFetchModels
        // The button is disabled and dimmed until the listModels callback runs, which blocks
        // repeated requests in the meantime.
        btn.isEnabled = false
        btn.alpha = 0.4f
        btn.text = activity.getString(R.string.ai_fetching)

        // Only format, URL and key carry user input here. The id, name and model are empty
        // strings.
        val probe = AiProvider(
            id = "",
            name = "",
            format = format,
            baseUrl = baseUrl,
            apiKey = apiKey,
            model = ""
        )

        // If the activity is finishing or destroyed, the callback returns at once, so the button
        // is not restored and no toast or picker appears.
        AiProviderManager.listModels(probe, activity) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@listModels
            restoreButton(activity, btn)
            // An empty list gives a short toast instead of an empty picker. On failure the
            // exception message is shown, or a generic connection message when it is null.
            result.onSuccess { models ->
                if (models.isEmpty()) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.ai_models_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    showModelPicker(activity, binding, models)
                }
            }.onFailure { e ->
                Toast.makeText(
                    activity,
                    e.message ?: activity.getString(R.string.ai_conn_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Repeats the lifecycle check, so a call after the activity is gone changes nothing.
     */
    private fun restoreButton(activity: Activity, btn: TextView) {
        if (activity.isFinishing || activity.isDestroyed) return
        btn.isEnabled = true
        btn.alpha = 1f
        btn.text = activity.getString(R.string.ai_fetch)
    }

    private fun showModelPicker(
        activity: Activity,
        binding: DialogAiProviderFormBinding,
        models: List<String>
    ) {
        // Picking an item overwrites the model field and puts the cursor at its end. Cancel leaves
        // the field unchanged.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.ai_select_model))
            .setItems(models.toTypedArray()) { _, which ->
                binding.editModel.setText(models[which])
                binding.editModel.setSelection(binding.editModel.text?.length ?: 0)
            }
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Every chip in this form is styled here. The corner radius and stroke widths are given in dp
     * and converted with density. For example, at density 2.0 the radius is 40px and the strokes
     * are 4px when selected and 2px when not.
     */
    private fun styleFormatChip(
        activity: Activity,
        view: TextView,
        selected: Boolean,
        density: Float
    ) {
        val bg = GradientDrawable().apply {
            cornerRadius = 20 * density
            if (selected) {
                setColor(0x33FFFFFF)
                setStroke(
                    (2 * density).toInt(),
                    ContextCompat.getColor(activity, R.color.tech_purple)
                )
            } else {
                setColor(0x00000000)
                // toInt truncates, so at density 0.75 this 1dp stroke becomes 0px.
                setStroke((1 * density).toInt(), 0x1AFFFFFF)
            }
        }
        view.background = bg
        view.setTextColor(
            if (selected) 0xFFFFFFFF.toInt()
            else ContextCompat.getColor(activity, R.color.text_secondary_dark)
        )
    }

    /**
     * Any format other than Anthropic gets the OpenAI-style hint.
     */
    private fun baseUrlHint(format: String): String = when (format) {
        AiProvider.FORMAT_ANTHROPIC -> "https://api.anthropic.com"
        else -> "https://api.openai.com/v1"
    }

    /**
     * Like baseUrlHint, any format other than Anthropic falls through to the OpenAI-style hint.
     */
    private fun modelHint(format: String): String = when (format) {
        AiProvider.FORMAT_ANTHROPIC -> "claude-3-5-sonnet-latest"
        else -> "gpt-4o-mini"
    }
}
