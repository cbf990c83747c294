package com.example.shakeflashlight

import java.util.UUID

/**
 * Equality covers every field; id defaults to a fresh random UUID, so keep the existing id (for
 * example via copy) to preserve identity.
 */
data class AiProvider(
    val id: String = UUID.randomUUID().toString(),
    val name: String,           // Display name
    val format: String,         // "anthropic" or "openai"
    val baseUrl: String,
    val apiKey: String,         // API key
    val model: String,          // Model name for chat
    val transcriptModel: String? = null,
    val transcriptMode: String? = null      // "standard" or "chat_audio"
) {
    companion object {
        const val FORMAT_ANTHROPIC = "anthropic"
        const val FORMAT_OPENAI = "openai"
        const val TRANSCRIPT_MODE_STANDARD = "standard"
        const val TRANSCRIPT_MODE_CHAT_AUDIO = "chat_audio"
    }
}
