package com.example.shakeflashlight

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** AiProviderManager and the AI pipeline against the AI stand-in (stubs/ai_server.py). */
@RunWith(RobolectricTestRunner::class)
class AiTest {

    /**
     * A getter, so every access reads the current TestSupport.app rather than one captured at
     * construction.
     */
    private val app get() = TestSupport.app

    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * The defaults succeed against the server. Tests switch the key to "wrong" to get the
     * invalid-key mapping, and the model to "no-such-model" to get an HTTP 400.
     */
    private fun provider(format: String, key: String = "stand-in-key", model: String = "stand-in-chat") = AiProvider(
        name = "stand-in $format", format = format,
        baseUrl = if (format == AiProvider.FORMAT_OPENAI) "http://127.0.0.1:8765/v1/" else "http://127.0.0.1:8765",
        apiKey = key, model = model
    )

    /**
     * The callback result is stored in a local and polled, turning the asynchronous listModels
     * into a blocking call the assertions can use.
     */
    private fun models(p: AiProvider): Result<List<String>> {
        var result: Result<List<String>>? = null
        AiProviderManager.listModels(p, app) { result = it }
        TestSupport.waitUntil { result != null }
        return result!!
    }

    /**
     * Same blocking pattern for testConnection, packing its three callback arguments into one
     * Triple.
     */
    private fun test(p: AiProvider): Triple<Boolean, String, AiProviderManager.TestStats?> {
        var result: Triple<Boolean, String, AiProviderManager.TestStats?>? = null
        AiProviderManager.testConnection(app, p) { ok, text, stats -> result = Triple(ok, text, stats) }
        TestSupport.waitUntil { result != null }
        return result!!
    }

    @Test
    fun providersAreStoredReplacedByIdAndRemoved() {
        val openai = provider(AiProvider.FORMAT_OPENAI)
        AiProviderManager.addOrUpdate(app, openai)
        AiProviderManager.addOrUpdate(app, provider(AiProvider.FORMAT_ANTHROPIC))
        // copy keeps the id, so addOrUpdate replaces the first entry in place. The renamed
        // provider therefore stays ahead of the Anthropic one.
        AiProviderManager.addOrUpdate(app, openai.copy(name = "改名"))
        assertEquals(listOf("改名", "stand-in anthropic"), AiProviderManager.loadProviders(app).map { it.name })
        // Removal goes by id, leaving only the provider added with the Anthropic format.
        AiProviderManager.remove(app, openai.id)
        assertEquals(listOf(AiProvider.FORMAT_ANTHROPIC), AiProviderManager.loadProviders(app).map { it.format })
    }

    @Test
    fun modelListForBothFormatsAndAWrongKey() {
        for (format in listOf(AiProvider.FORMAT_OPENAI, AiProvider.FORMAT_ANTHROPIC)) {
            assertEquals(listOf("stand-in-chat", "stand-in-audio"), models(provider(format)).getOrThrow())
        }
        // A wrong key maps to the same localized invalid-key message rather than a raw HTTP
        // status.
        assertEquals(app.getString(R.string.ai_key_invalid),
            models(provider(AiProvider.FORMAT_ANTHROPIC, key = "wrong")).exceptionOrNull()!!.message)
    }

    @Test
    fun connectionTestReportsStatsOrTheMappedFailure() {
        for (format in listOf(AiProvider.FORMAT_OPENAI, AiProvider.FORMAT_ANTHROPIC)) {
            val (ok, text, stats) = test(provider(format))
            assertTrue(ok)
            assertTrue(text, text.startsWith("共 "))
            assertEquals("stand-in-chat", stats!!.model)
            assertTrue(stats.inputTokens!! > 0 && stats.outputTokens!! > 0)
        }
        // Two failures map differently: a bad key gives the invalid-key text, while an unknown
        // model gives the generic HTTP error formatted with 400.
        val (ok401, text401, _) = test(provider(AiProvider.FORMAT_OPENAI, key = "wrong"))
        assertEquals(false to app.getString(R.string.ai_key_invalid), ok401 to text401)
        val (ok400, text400, _) = test(provider(AiProvider.FORMAT_OPENAI, model = "no-such-model"))
        assertEquals(false to app.getString(R.string.ai_http_error, 400), ok400 to text400)
    }

    /**
     * Builds a 16-bit PCM mono WAV at 16000 Hz. It has a 44-byte header plus 16000 samples × 2 =
     * 32000 data bytes, a RIFF size of 36 + 32000 = 32036, and a byte rate of 16000 × 2 = 32000.
     * Alternating +1000/−1000 samples give an average magnitude of 1000 over 16000 / 16000 = 1.0
     * s, the two numbers the expected transcript contains.
     */
    private fun savedRecording(): Long {
        val samples = 16000
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { data.putShort(if (it % 2 == 0) 1000 else -1000) }
        RecordingStore.audioFile(app, "ai.wav").apply { parentFile!!.mkdirs(); writeBytes(data.array()) }
        // The returned row id is how the tests later find the item and open its detail screen.
        return RecordingStore.getInstance(app).insert("ai.wav", "测试录音", 1_000L, 1_000L, false)
    }

    @Test
    fun backfillTranscribesSummarisesAnalysesAndNotifies() {
        val id = savedRecording()
        AiProviderManager.addOrUpdate(app, provider(AiProvider.FORMAT_OPENAI))
        var finished = false
        // startPendingBackfill reports how many recordings it queued, one here. The lambda fires
        // when the whole backfill ends, and the 20 s wait leaves room for all three AI steps.
        assertEquals(1, RecordingAiProcessor.startPendingBackfill(app) { finished = true })
        TestSupport.waitUntil(20_000) { finished }
        val item = RecordingStore.getInstance(app).findById(id)!!
        assertEquals("录音 1.0 秒，平均音量 1000", item.transcript)
        assertTrue(item.summary!!.contains("录音"))
        assertTrue(item.analysis!!.isNotBlank())
        assertNull(item.aiError)
        // Opening the detail screen with the recording id must show the stored texts, with the
        // retry button hidden since aiError is null.
        val detail = Robolectric.buildActivity(RecordingDetailActivity::class.java,
            Intent(app, RecordingDetailActivity::class.java).putExtra(RecordingDetailActivity.EXTRA_RECORDING_ID, id)).setup().get()
        assertEquals(item.transcript, detail.findViewById<TextView>(R.id.textTranscriptContent).text.toString())
        assertEquals(item.summary, detail.findViewById<TextView>(R.id.textSummaryContent).text.toString())
        assertEquals(item.analysis, detail.findViewById<TextView>(R.id.textAnalysisContent).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnRetryAi).visibility)
        assertEquals(app.getString(R.string.rec_notif_ai_done), shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(Constants.AI_DONE_NOTIFICATION_ID)).contentTitle)
    }

    /**
     * With an unknown model, transcription still succeeds against this server but the summary
     * request gets HTTP 400. The pipeline stops there, so no analysis step is reported, the
     * summary stays null and the error is stored as "HTTP 400".
     */
    @Test
    fun aFailingStepStopsThePipelineWithItsError() {
        val id = savedRecording()
        AiProviderManager.addOrUpdate(app, provider(AiProvider.FORMAT_OPENAI, model = "no-such-model"))
        val steps = mutableListOf<RecordingAiProcessor.StepResult>()
        RecordingAiProcessor.process(app, id) { steps.add(it) }
        // Waits for the first failed step rather than for completion, because a failing run stops
        // early.
        TestSupport.waitUntil(20_000) { steps.any { !it.success } }
        assertEquals(listOf("transcribe" to true, "summary" to false), steps.map { it.step to it.success })
        val item = RecordingStore.getInstance(app).findById(id)!!
        assertEquals("HTTP 400", item.aiError)
        assertNull(item.summary)
        assertTrue(item.transcript!!.startsWith("录音"))
    }
}
