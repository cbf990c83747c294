/*
 * Holds one stored recording's file and display fields, plus AI texts and error, each null by
 * default.
 */
package com.example.shakeflashlight

data class RecordingItem(
    val id: Long,
    val fileName: String,
    val displayName: String,
    val createdAt: Long,
    val durationMs: Long,
    val isEmergency: Boolean,
    val summary: String? = null,
    val transcript: String? = null,
    val analysis: String? = null,
    val aiError: String? = null,
)
