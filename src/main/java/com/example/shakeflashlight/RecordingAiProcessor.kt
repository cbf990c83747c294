/*
 * Runs an AI pipeline over a stored recording: it transcribes the audio, then sends the transcript
 * to an OpenAI-format chat endpoint for a summary and then for an analysis. process picks a
 * provider and checks its inputs on the calling thread. It then runs the network steps on a new
 * thread, saving each result through RecordingStore before posting a StepResult to the main thread
 * via mainHandler. startPendingBackfill works through recordings that lack a transcript one at a
 * time, blocking its own worker thread on a CountDownLatch until process reports the analysis
 * result or a failure. Transcription uses either a multipart upload or a base64 audio chat
 * message, depending on transcriptMode, and every network helper returns an AiCall that holds
 * either text or an error reason.
 */
package com.example.shakeflashlight

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 对录音做 AI 处理：语音转文字 → 摘要 → 精细分析。
 *
 * 流水线（一条录音同一份转写供两步复用，只转写一次）：
 *  1. 转写：按服务商的 transcriptMode 选方式——
 *       - standard（默认）：标准 Whisper 接口 POST {baseUrl}/audio/transcriptions
 *       - chat_audio：把音频作为 input_audio 直接进对话消息让它直读转写
 *  2. 摘要：用转写文本调 {baseUrl}/chat/completions
 *  3. 精细分析：用转写文本调 {baseUrl}/chat/completions
 *
 * 已有结果的步骤会跳过；任一步失败即终止，之前完成的结果已写库，
 * 失败原因通过 updateAiError 写入录音记录。
 */
object RecordingAiProcessor {

    private const val TAG = "RecordingAi"
    private const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
    private const val SUMMARY_MAX_TOKENS = 300
    private const val ANALYSIS_MAX_TOKENS = 800
    /** 对话直读时音频文件的大小上限 */
    private const val CHAT_AUDIO_MAX_BYTES = 10 * 1024 * 1024L

    /**
     * Used by both transcription paths, which send the whole audio file, so its write and read
     * timeouts are twice those of chatClient.
     */
    private val transcribeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Used only by chat for the text-only summary and analysis requests.
     */
    private val chatClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** 流水线中某一步的结果。 */
    data class StepResult(val step: String, val success: Boolean, val message: String)

    /**
     * 处理一条录音的 AI 流水线。在子线程跑网络请求，onFinish 通过 mainHandler 在主线程回调。
     *
     * @param onFinish 每完成一步就回调一次（在主线程），失败时也会回调。
     */
    fun process(context: Context, recordingId: Long, onFinish: (StepResult) -> Unit) {
        /**
         * An unknown id posts a transcribe failure without writing any error, because there is no
         * record to write it to.
         */
        val store = RecordingStore.getInstance(context)
        val recording = store.findById(recordingId) ?: run {
            mainHandler.post { onFinish(StepResult("transcribe", false, "")) }
            return
        }

        // 只用 format == "openai" 的服务商，优先选转写方式为 chat_audio 的。
        val providers = AiProviderManager.loadProviders(context)
        /**
         * A provider in chat_audio mode wins over list order; otherwise the first openai-format
         * provider is used, and providers in any other format are never chosen.
         */
        val provider = providers.firstOrNull { it.format == AiProvider.FORMAT_OPENAI && it.transcriptMode == AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO }
            ?: providers.firstOrNull { it.format == AiProvider.FORMAT_OPENAI }
        /**
         * With no usable provider, the error is saved on the recording and no worker thread is
         * started.
         */
        if (provider == null) {
            val reason = ""
            store.updateAiError(recordingId, reason)
            AppLogger.i(TAG, "$recordingId")
            mainHandler.post { onFinish(StepResult("transcribe", false, reason)) }
            return
        }

        /**
         * Audio only has to exist when the transcript is blank, so a recording that already has a
         * transcript still proceeds without its audio file.
         */
        val audio = RecordingStore.audioFile(context, recording.fileName)
        // 已有转写时后续两步只用转写，不需要音频
        if (recording.transcript.isNullOrBlank() && (!audio.exists() || audio.length() == 0L)) {
            val reason = "音频文件缺失"
            store.updateAiError(recordingId, reason)
            AppLogger.w(TAG, "$recordingId")
            mainHandler.post { onFinish(StepResult("transcribe", false, reason)) }
            return
        }

        /**
         * The skip checks below read the recording object fetched above, not the store, so results
         * written elsewhere after that fetch are not seen by this run.
         */
        Thread {
            // 第 1 步：转写（按服务商 transcriptMode 选方式）。后续两步都用同一份转写，只转一次。
            val existing = recording.transcript
            val transcript: String = if (existing.isNullOrBlank()) {
                // Blank text counts as a failure even when error is null; the reason then falls
                // back to the empty default.
                val t = transcribe(provider, audio)
                if (t.text.isNullOrBlank()) {
                    // 转写不支持/失败：音频留着，配好转写方式后重试即可补
                    val reason = t.error ?: ""
                    AppLogger.w(TAG, "$recordingId$reason")
                    // Keeping the transcript null leaves the recording matching
                    // startPendingBackfill's blank-transcript filter, so a later backfill retries
                    // it.
                    store.updateTranscript(recordingId, null)
                    store.updateAiError(recordingId, reason)
                    mainHandler.post { onFinish(StepResult("transcribe", false, reason)) }
                    return@Thread
                }
                store.updateTranscript(recordingId, t.text)
                AppLogger.i(TAG, "$recordingId")
                t.text
            } else {
                // 已有转写，跳过转写直接走摘要，不重复请求
                existing
            }
            // Posted whether the transcript was new or reused, so callers always see transcribe
            // succeed before any summary result.
            mainHandler.post { onFinish(StepResult("transcribe", true, "")) }

            // 第 2 步：摘要（已有则跳过）
            if (recording.summary.isNullOrBlank()) {
                // A failed summary stops the run before analysis; the saved transcript means a
                // rerun goes straight to this step.
                val c = chat(provider, buildSummaryPrompt(), transcript, SUMMARY_MAX_TOKENS)
                if (c.text.isNullOrBlank()) {
                    val reason = c.error ?: ""
                    AppLogger.w(TAG, "$recordingId$reason")
                    store.updateAiError(recordingId, reason)
                    mainHandler.post { onFinish(StepResult("summary", false, reason)) }
                    return@Thread
                } else {
                    store.updateSummary(recordingId, c.text); AppLogger.i(TAG, "$recordingId")
                }
            }
            // Also posted when an existing summary was skipped, so the step sequence seen by
            // callers is the same either way.
            mainHandler.post { onFinish(StepResult("summary", true, "")) }

            // 第 3 步：精细分析（已有则跳过）
            if (recording.analysis.isNullOrBlank()) {
                // The analysis prompt depends on whether the recording was marked as an emergency.
                val c = chat(provider, buildAnalysisPrompt(recording.isEmergency), transcript, ANALYSIS_MAX_TOKENS)
                if (c.text.isNullOrBlank()) {
                    val reason = c.error ?: ""
                    AppLogger.w(TAG, "$recordingId$reason")
                    store.updateAiError(recordingId, reason)
                    mainHandler.post { onFinish(StepResult("analysis", false, reason)) }
                    return@Thread
                } else {
                    store.updateAnalysis(recordingId, c.text)
                    AppLogger.i(TAG, "$recordingId")
                }
            }
            // The error is cleared only after every step has succeeded or been skipped, and only
            // this final analysis callback releases a waiting backfill.
            store.updateAiError(recordingId, null)
            mainHandler.post { onFinish(StepResult("analysis", true, "")) }
        }.start()
    }

    /**
     * 找出所有尚未转写且音频文件存在的录音，逐条跑 AI 流水线。
     *
     * 串行执行：一条跑完（或超时）再跑下一条。
     *
     * @param onFinish 全部处理完成后在主线程回调。
     * @return 提交后台任务的待处理录音数量（0 表示没有待处理、未配服务商或已有补跑在进行）。
     */
    fun startPendingBackfill(context: Context, onFinish: (() -> Unit)? = null): Int {
        // The application context is used because the work keeps running on background threads
        // after this method returns.
        val appContext = context.applicationContext
        // Returns before touching backfillRunning, so no flag needs resetting on this path.
        if (AiProviderManager.loadProviders(appContext).none { it.format == AiProvider.FORMAT_OPENAI }) return 0
        // compareAndSet lets only one backfill run at a time; every later exit path must set the
        // flag back to false, or further calls would return 0.
        if (!backfillRunning.compareAndSet(false, true)) return 0

        val store = RecordingStore.getInstance(appContext)
        // Only ids are kept; each recording is fetched again inside the loop.
        val pending = store.listAll()
            .filter { it.transcript.isNullOrBlank() }
            .filter { r -> val f = RecordingStore.audioFile(appContext, r.fileName); f.exists() && f.length() > 0L }
            .map { it.id }
        if (pending.isEmpty()) {
            backfillRunning.set(false)
            return 0
        }

        AppLogger.i(TAG, "${pending.size}")
        Thread {
            var ok = 0
            var fail = 0
            var lastId = -1L
            for (id in pending) {
                // Re-checking skips recordings that were deleted or transcribed, for example by a
                // manual process call, after the list was built.
                val rec = store.findById(id) ?: continue
                if (!rec.transcript.isNullOrBlank()) continue
                // Each recording gets its own latch. The callback releases it only on the analysis
                // result or on any failure, so the transcribe and summary successes do not.
                val stepLatch = CountDownLatch(1)
                var success = false
                // process starts its own thread and delivers callbacks on the main thread, while
                // this worker thread waits on the latch.
                process(appContext, id) { r ->
                    if (r.step == "analysis") success = r.success
                    if (r.step == "analysis" || !r.success) stepLatch.countDown()
                }
                // On a 300-second timeout, the process thread keeps running but the loop moves on.
                // For example, a recording that finishes analysis at 320 s is counted as failed
                // while the next one has already started.
                val done = stepLatch.await(BACKFILL_STEP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                // lastId keeps the most recent success so the notification can point at it.
                if (success && done) { ok++; lastId = id } else { fail++ }
            }
            // The flag is reset before onFinish runs, so the callback can start another backfill.
            backfillRunning.set(false)
            AppLogger.i(TAG, "$ok$fail")
            // 有处理成功的录音时发一条处理完成通知
            if (ok > 0) RecordingService.showAiDoneNotification(appContext, lastId)
            mainHandler.post { onFinish?.invoke() }
        }.start()
        // The count includes ids that the loop may later skip.
        return pending.size
    }

    // ---------- 第 1 步：转写（按服务商 transcriptMode 选方式） ----------

    /** 一次 AI 请求的结果：text 为返回的文本，error 为失败原因。 */
    private data class AiCall(val text: String?, val error: String?)

    /**
     * 把音频转成文字。按 provider.transcriptMode 选择方式（为空时按 standard）：
     * - standard：POST {baseUrl}/audio/transcriptions，用 provider.transcriptModel（为空时 whisper-1）。
     * - chat_audio：把音频以 input_audio 附到 /chat/completions，用 provider.transcriptModel 直读转写。
     */
    private fun transcribe(provider: AiProvider, audioFile: File): AiCall {
        /**
         * Trailing slashes are trimmed, so a base URL ending in "/v1/" becomes "/v1" before the
         * path is appended, with no doubled slash.
         */
        val baseUrl = provider.baseUrl.trim().trimEnd('/')
        /**
         * A null or blank mode, and any value other than chat_audio, takes the standard endpoint
         * path.
         */
        val mode = provider.transcriptMode?.ifBlank { null } ?: AiProvider.TRANSCRIPT_MODE_STANDARD
        return when (mode) {
            AiProvider.TRANSCRIPT_MODE_CHAT_AUDIO -> transcribeViaChat(provider, baseUrl, audioFile)
            else -> transcribeViaEndpoint(provider, baseUrl, audioFile)
        }
    }

    /** 标准 Whisper 接口：POST {baseUrl}/audio/transcriptions。 */
    private fun transcribeViaEndpoint(provider: AiProvider, baseUrl: String, audioFile: File): AiCall {
        val url = "$baseUrl/audio/transcriptions"
        val model = provider.transcriptModel?.ifBlank { null } ?: "whisper-1"

        // The file part's MIME type comes from the file extension through audioMimeType.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", audioFile.name,
                audioFile.asRequestBody(audioMimeType(audioFile.name).toMediaType())
            )
            .addFormDataPart("model", model)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(multipart)
            .header("Authorization", "Bearer ${provider.apiKey}")
            .build()

        return try {
            transcribeClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "" + response.code)
                    // Returning inside use still closes the response; 404 and 400 get specific
                    // reasons, and other codes keep the number.
                    val reason = when (response.code) {
                        404 -> "该服务商无标准转写接口，请改用对话接口直读"
                        400 -> "模型不存在或音频超出限制"
                        else -> "HTTP ${response.code}"
                    }
                    return AiCall(null, reason)
                }
                // A missing or empty body makes parseTranscription return null, which is reported
                // as an unparseable response.
                val body = response.body?.string() ?: ""
                val text = parseTranscription(body)
                if (text.isNullOrBlank()) AiCall(null, "响应无法解析") else AiCall(text, null)
            }
        } catch (e: Exception) {
            // Any exception during the call becomes a failed AiCall instead of escaping onto the
            // pipeline thread.
            AppLogger.w(TAG, "")
            AiCall(null, "")
        }
    }

    /**
     * 对话直读：把音频以 input_audio 附到 /chat/completions 消息里，由对话模型直接读转写。
     * 要求模型支持 audio 输入。仅支持 wav/mp3 直传；aac/m4a 等会直接返回错误。
     */
    private fun transcribeViaChat(provider: AiProvider, baseUrl: String, audioFile: File): AiCall {
        val url = "$baseUrl/chat/completions"
        // Unlike the standard path, there is no default model here; a blank transcriptModel fails
        // immediately.
        val model = provider.transcriptModel?.ifBlank { null } ?: return AiCall(null, "")
        val name = audioFile.name
        // A name with no dot yields an empty extension, which the when below rejects; only mp3,
        // mpeg and wav are accepted.
        val ext = name.substringAfterLast('.', "").lowercase()
        val format = when (ext) {
            "mp3", "mpeg" -> "mp3"
            "wav" -> "wav"
            else -> return AiCall(null, "")
        }
        // The size is checked before the whole file is read into memory. The 10 MiB limit is
        // 10,485,760 bytes, which base64 grows by about 4/3 to roughly 14 MB of JSON text.
        if (audioFile.length() > CHAT_AUDIO_MAX_BYTES) {
            return AiCall(null, "音频超出接口大小限制")
        }

        val base64 = try {
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            AppLogger.w(TAG, "")
            return AiCall(null, "音频文件读取失败")
        }

        // The request has a single user message whose content is one input_audio part, with no
        // text instruction; the reply is read by parseChatReply like any chat reply.
        val inputAudio = JSONObject().put("data", base64).put("format", format)
        val content = JSONArray().put(
            JSONObject().put("type", "input_audio").put("input_audio", inputAudio)
        )
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Authorization", "Bearer ${provider.apiKey}")
            .build()

        return try {
            transcribeClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "转写(对话直读) HTTP ${response.code}")
                    // A 404 here means the provider does not accept audio in chat messages; other
                    // codes are handled as in the standard path.
                    val reason = when (response.code) {
                        404 -> "该服务商不支持此转写方式"
                        400 -> ""
                        else -> "HTTP ${response.code}"
                    }
                    return AiCall(null, reason)
                }
                val text = parseChatReply(response.body?.string() ?: "")
                if (text.isNullOrBlank()) AiCall(null, "响应无法解析") else AiCall(text, null)
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "")
            AiCall(null, "")
        }
    }

    /** 从 Whisper 转写接口响应 {"text":"..."} 中取文本。 */
    private fun parseTranscription(body: String): String? {
        if (body.isBlank()) return null
        return try {
            // optString gives an empty string when "text" is missing, and that becomes null after
            // trimming; malformed JSON throws and also gives null.
            JSONObject(body).optString("text").trim().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    // ---------- 第 2~3 步：摘要与精细分析（chat/completions） ----------

    /** 用转写文本调 chat/completions，返回模型回复（system=提示词，user=转写）。 */
    private fun chat(
        provider: AiProvider,
        systemPrompt: String,
        transcript: String,
        maxTokens: Int
    ): AiCall {
        // The chat steps use provider.model, not transcriptModel.
        val baseUrl = provider.baseUrl.trim().trimEnd('/')
        val url = "$baseUrl/chat/completions"

        // The system prompt comes first and the transcript second; max_tokens is 300 for the
        // summary and 800 for the analysis.
        val body = JSONObject()
            .put("model", provider.model)
            .put(
                "messages", JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .put(JSONObject().put("role", "user").put("content", transcript))
            )
            .put("max_tokens", maxTokens)
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Authorization", "Bearer ${provider.apiKey}")
            .build()

        return try {
            chatClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "" + response.code)
                    // Unlike the transcription paths, every non-2xx status is reported only as its
                    // code.
                    return AiCall(null, "HTTP ${response.code}")
                }
                val reply = parseChatReply(response.body?.string() ?: "")
                if (reply.isNullOrBlank()) AiCall(null, "响应无法解析") else AiCall(reply, null)
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "对话请求异常")
            AiCall(null, "")
        }
    }

    /**
     * 从 chat/completions 响应中取回复文本：choices[0].message.content，
     * 若 content 为空或为 "null" 则回退到 reasoning_content。
     */
    private fun parseChatReply(body: String): String? {
        if (body.isBlank()) return null
        return try {
            // A missing choices field, an empty choices array or a missing message object each
            // throws, and the catch turns that into null.
            val choices = JSONObject(body).getJSONArray("choices")
            val message = choices.getJSONObject(0).getJSONObject("message")
            val content = message.optString("content").trim()
            // The literal text "null" is treated as no content, so the reply falls back to
            // reasoning_content.
            if (content.isNotEmpty() && content != "null") return content
            val reasoning = message.optString("reasoning_content").trim()
            if (reasoning.isNotEmpty() && reasoning != "null") reasoning else null
        } catch (e: Exception) {
            null
        }
    }

    // ---------- 提示词 ----------

    /** 摘要提示词：让模型用两三句话概括核心内容。 */
    private fun buildSummaryPrompt(): String =
        "你是录音摘要助手。请用两到三句话概括这段录音的核心内容，直接输出摘要，不要任何前缀或解释。"

    /**
     * 精细分析提示词：紧急录音侧重人身安全与当前处境。
     *
     * @param isEmergency 该录音是否为紧急（摇晃触发）录音。
     */
    private fun buildAnalysisPrompt(isEmergency: Boolean): String {
        // The emergency flag selects the opening text given to the analysis model.
        val emergencyHint = if (isEmergency) {
            "这是用户在紧急情况下录制的录音（猛烈摇晃触发紧急模式），请优先关注其中可能的人身安全风险、求助信息与当前处境，"
        } else {
            "这是用户日常录制的录音，"
        }
        return emergencyHint
    }

    /** 转写音频上传时按后缀推断 MIME。 */
    private fun audioMimeType(fileName: String): String {
        // Unknown extensions, including aac, m4a or a name with no extension, are sent as
        // audio/mp4.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "mpeg" -> "audio/mpeg"
            else -> "audio/mp4"
        }
    }

    // 补跑任务是否在进行中（串行队列），避免重复触发
    private val backfillRunning = AtomicBoolean(false)
    /**
     * Bound to the main looper; every onFinish callback in this object is posted through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The timeout covers one recording's whole pipeline, from transcription to analysis, not a
     * single step.
     */
    private const val BACKFILL_STEP_TIMEOUT_SECONDS = 300L
}
