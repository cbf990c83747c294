/*
 * Shows AppLogger's in-memory entries with level and tag filters, colours each line by level, and
 * lets the user search, copy, clear and export the logs. Display refreshes run on one background
 * thread: a pair of flags under refreshLock merges requests that arrive while a task is busy, and
 * a token counter makes the UI thread drop results that a newer task has superseded. A
 * device-model spinner is filled from "Device" log messages and affects only export, where Device
 * lines whose message lacks the chosen model are dropped. The logger listener added in onCreate is
 * removed in onDestroy, where the executor is also shut down.
 */
package com.example.shakeflashlight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.shakeflashlight.databinding.ActivityLogViewerBinding
import com.google.android.material.button.MaterialButton
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

class LogViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogViewerBinding
    /**
     * Null means no level filter; set by selectLevel and captured each time a refresh task is
     * submitted.
     */
    private var currentLevel: AppLogger.Level? = null
    /**
     * Null means every tag; tag-spinner position 0 maps to null.
     */
    private var currentTag: String? = null
    /**
     * Read only by the export button and exportLogsToUri, never by the on-screen refresh, so
     * changing it does not redraw the list.
     */
    private var currentExportModel: String? = null // 当前导出的机型
    /**
     * Filled once during onCreate; model-spinner position p (p > 0) maps to index p - 1 here.
     */
    private val deviceModels = mutableListOf<String>() // 可用机型列表

    /**
     * Only the first this-many matching entries, in getLogs order, are rendered: 1500 matches show
     * entries 0 to 999.
     */
    private val DISPLAY_LOG_LIMIT = 1000

    // 预编译正则表达式：在日志导出时识别设备机型信息行
    private val deviceLogLineRegex = Regex("^\\[.*?\\] \\[[A-Z]+\\] \\[Device\\] ")

    // 日志刷新：单线程后台执行器，避免并发刷新
    private val refreshTokenCounter = AtomicLong(0L)
    /**
     * One worker thread runs refresh tasks one at a time in submission order; the thread is named
     * and marked daemon.
     */
    private val refreshExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "LogViewer-Refresh").apply { isDaemon = true }
        }
    /**
     * Guards refreshScheduled and pendingRefresh, which the UI thread touches in refreshLogs and
     * the worker touches in its finally block.
     */
    private val refreshLock = Any()
    /**
     * True from the moment a task is queued until a run finishes with no pending request.
     */
    private var refreshScheduled = false
    /**
     * Several requests arriving during one run all set this same flag, so they produce a single
     * follow-up run.
     */
    private var pendingRefresh = false

    // 日志更新时刷新显示
    private val logUpdateListener = {
        refreshLogs()
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts; the
     * callback receives null when the user cancels the picker.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri: Uri? ->
        if (uri != null) {
            exportLogsToUri(uri)
        }
    }

    // 所有可用标签列表
    private val allTags: List<String> by lazy {
        // Order must match spinner positions: index 0 is the localized "all" label, the rest are
        // compared literally with entry.tag.
        listOf(
            getString(R.string.log_filter_all),
            "Device", "App", "Permission", "Flashlight", "Sensor",
            "Service", "User", "Performance", "Error", "Config", "Boot"
        )
    }

    override fun attachBaseContext(newBase: Context) {
        // Hands the incoming context to LanguagePackManager before the superclass attaches it.
        LanguagePackManager.onPreAttachBaseContext(newBase)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated before the setup calls below, since each of them reaches
        // views through it.
        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupLevelButtons()
        setupTagSpinner()
        setupDeviceModelSpinner()
        setupActionButtons()
        
        // Initial fill; the listener registered next triggers later refreshes as entries are
        // logged.
        refreshLogs()
        
        // 注册监听器
        AppLogger.addListener(logUpdateListener)
    }

    /**
     * Runs once from onCreate, so models logged after the screen opens do not appear in the list
     * until the activity is created again.
     */
    private fun setupDeviceModelSpinner() {
        // 提取所有可用机型
        extractDeviceModels()

        // 创建机型选项列表（包含"全部"）
        val modelOptions = mutableListOf<String>()
        // The "all models" label takes position 0, shifting every model down by one.
        modelOptions.add(getString(R.string.log_filter_all_models))
        modelOptions.addAll(deviceModels)

        // 创建适配器
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            modelOptions
        ) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.setTextColor(ContextCompat.getColor(this@LogViewerActivity, R.color.white))
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerDeviceModel.setAdapter(adapter)

        binding.spinnerDeviceModel.setSelection(0)
        binding.spinnerDeviceModel.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With deviceModels [A, B], position 2 selects deviceModels[1] = B; position 0
                // clears the choice.
                currentExportModel = if (position == 0) null else deviceModels[position - 1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // ignore
            }
        })
    }

    /**
     * Scans only Device-tagged entries and keeps each model once, in the order it first appears.
     */
    private fun extractDeviceModels() {
        deviceModels.clear()
        val logs = AppLogger.getLogs(tag = "Device")
        val addedModels = mutableSetOf<String>()

        logs.forEach { entry ->
            // 尝试从日志中提取机型信息
            // 日志中包含 "Brand=xxx, Model=xxx, ..." 字段
            val message = entry.message
            // Both keys must appear; a message with Model= but no Brand= is skipped.
            if (message.contains("Brand=") && message.contains("Model=")) {
                try {
                    // The value runs up to the next comma: "Brand=B, Model=M1, SDK=34" gives "M1",
                    // which the export checks find in that Device line.
                    val modelMatch = Regex("Model=([^,]+)").find(message)

                    if (modelMatch != null) {
                        // The captured group may carry spaces around it, so "Model= M1 ," yields
                        // "M1" after trim.
                        val displayName = modelMatch.groupValues[1].trim()

                        // The set answers the duplicate check, while the list keeps first-seen
                        // order for the spinner.
                        if (!addedModels.contains(displayName)) {
                            addedModels.add(displayName)
                            deviceModels.add(displayName)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.e("LogViewer", "解析机型信息失败: ${e.message}")
                }
            }
        }

        AppLogger.i("LogViewer", "提取到 ${deviceModels.size} 个机型: ${deviceModels.joinToString(", ")}")
    }

    /**
     * Removing the listener stops AppLogger from calling refreshLogs on this activity; after
     * shutdownNow, further execute calls throw RejectedExecutionException, which submitRefreshTask
     * catches.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 移除监听器
        AppLogger.removeListener(logUpdateListener)
        refreshExecutor.shutdownNow()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Three calls during a running task: the first sets pendingRefresh, the next two find it
     * already set, and exactly one extra run follows.
     */
    private fun refreshLogs() {
        // 限制刷新频率：同一时间最多一个后台任务，其余请求合并为一次后续刷新
        val shouldSchedule = synchronized(refreshLock) {
            if (refreshScheduled) {
                pendingRefresh = true
                false
            } else {
                refreshScheduled = true
                true
            }
        }
        if (!shouldSchedule) return

        submitRefreshTask()
    }

    /**
     * Captures filters and colours on the calling thread; on a follow-up run it is called from the
     * worker and reads whatever filters are current then, picking up changes made during the
     * previous run.
     */
    private fun submitRefreshTask() {
        val level = currentLevel
        val tag = currentTag
        val colorError = ContextCompat.getColor(this, R.color.tech_pink)
        val colorWarning = ContextCompat.getColor(this, R.color.tech_orange)
        val colorInfo = ContextCompat.getColor(this, R.color.tech_cyan)
        val colorDebug = ContextCompat.getColor(this, R.color.text_secondary_dark)

        // Each submission takes a larger token; the UI step discards its result if any newer task
        // has been submitted since.
        val refreshToken = refreshTokenCounter.incrementAndGet()
        try {
            refreshExecutor.execute {
            try {
                // 读取日志快照
                val allLogs = AppLogger.getLogs()
                // Level and tag filters are ANDed, and a null filter matches everything.
                val filtered = allLogs.asSequence()
                    .filter { entry ->
                        (level == null || entry.level == level) &&
                            (tag == null || entry.tag == tag)
                    }
                    .toList()

                // 限制展示的日志条数
                val logs = if (filtered.size > DISPLAY_LOG_LIMIT) {
                    filtered.subList(0, DISPLAY_LOG_LIMIT)
                } else {
                    filtered
                }

                val sb = StringBuilder()
                for (entry in logs) {
                    sb.append(entry.toString()).append('\n')
                }
                // Drops the trailing newline so the text ends on the last entry; the span offsets
                // below assume this exact layout.
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                }

                // 在后台线程应用颜色，避免阻塞主线程
                val spannable = SpannableString(sb)

                // pos is the start offset of the current entry: lengths 10 and 7 give spans [0,10)
                // and [11,18) in an 18-character text.
                var pos = 0
                for (entry in logs) {
                    // 注意：过滤后索引有变化，需要手动跟踪位置
                    val color = when (entry.level) {
                        AppLogger.Level.ERROR -> colorError
                        AppLogger.Level.WARNING -> colorWarning
                        AppLogger.Level.INFO -> colorInfo
                        AppLogger.Level.DEBUG -> colorDebug
                    }
                    // A span object marks one range only; setting the same one again moves it.
                    spannable.setSpan(ForegroundColorSpan(color), pos, pos + entry.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    pos += entry.toString().length + 1 // +1 for newline
                }

                val isEmpty = logs.isEmpty()
                runOnUiThread {
                    // Runs on the UI thread; a task overtaken by a newer submission leaves the
                    // text untouched.
                    if (refreshToken != refreshTokenCounter.get()) return@runOnUiThread
                    // Skips views of an activity that is finishing or already destroyed.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (isEmpty) {
                        binding.textLog.text = getString(R.string.log_empty)
                    } else {
                        binding.textLog.text = spannable
                    }
                }
            } catch (e: Exception) {
                AppLogger.e("LogViewer", "日志刷新异常: ${e.message}")
            } finally {
                // Runs even after an exception, so the flags are always either cleared or handed
                // to a rerun; otherwise refreshScheduled would stay true and every later
                // refreshLogs would return early.
                val runAgain = synchronized(refreshLock) {
                    if (pendingRefresh) {
                        pendingRefresh = false
                        true
                    } else {
                        refreshScheduled = false
                        false
                    }
                }
                if (runAgain) {
                    submitRefreshTask()
                }
            }
            }
        } catch (e: RejectedExecutionException) {
            // The executor has been shut down; clearing the flag keeps refreshLogs from waiting on
            // a task that never ran.
            synchronized(refreshLock) {
                refreshScheduled = false
            }
        }
    }

    private fun setupLevelButtons() {
        binding.btnFilterAll.setOnClickListener { selectLevel(null, binding.btnFilterAll) }
        binding.btnFilterError.setOnClickListener { selectLevel(AppLogger.Level.ERROR, binding.btnFilterError) }
        binding.btnFilterWarning.setOnClickListener { selectLevel(AppLogger.Level.WARNING, binding.btnFilterWarning) }
        binding.btnFilterInfo.setOnClickListener { selectLevel(AppLogger.Level.INFO, binding.btnFilterInfo) }
        binding.btnFilterDebug.setOnClickListener { selectLevel(AppLogger.Level.DEBUG, binding.btnFilterDebug) }

        // Starts with "All" highlighted, matching the null currentLevel.
        highlightActiveLevelButton(binding.btnFilterAll)
    }

    /**
     * Every level change resets all five buttons before highlighting one, so exactly one stays
     * accented, then redraws with the new filter.
     */
    private fun selectLevel(level: AppLogger.Level?, activeButton: MaterialButton) {
        currentLevel = level
        resetLevelButtonTints()
        highlightActiveLevelButton(activeButton)
        refreshLogs()
    }
    
    private fun resetLevelButtonTints() {
        val defaultTint = ContextCompat.getColor(this, R.color.glass_white)
        binding.btnFilterAll.backgroundTintList = ColorStateList.valueOf(defaultTint)
        binding.btnFilterError.backgroundTintList = ColorStateList.valueOf(defaultTint)
        binding.btnFilterWarning.backgroundTintList = ColorStateList.valueOf(defaultTint)
        binding.btnFilterInfo.backgroundTintList = ColorStateList.valueOf(defaultTint)
        binding.btnFilterDebug.backgroundTintList = ColorStateList.valueOf(defaultTint)
        
        // Reset text colors for default buttons
        val textColor = ContextCompat.getColor(this, R.color.white)
        binding.btnFilterAll.setTextColor(textColor)
        binding.btnFilterError.setTextColor(textColor)
        binding.btnFilterWarning.setTextColor(textColor)
        binding.btnFilterInfo.setTextColor(textColor)
        binding.btnFilterDebug.setTextColor(textColor)
    }
    
    private fun highlightActiveLevelButton(button: MaterialButton) {
        val accentColor = ContextCompat.getColor(this, R.color.colorPrimary)
        button.backgroundTintList = ColorStateList.valueOf(accentColor)
        button.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun setupTagSpinner() {
        val tags = allTags

        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            tags
        ) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.setTextColor(ContextCompat.getColor(this@LogViewerActivity, R.color.white))
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerTag.setAdapter(adapter)
        
        binding.spinnerTag.setSelection(0)
        
                binding.spinnerTag.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // "全部" 选项对应索引0，parent.getItemAtPosition(position) 会返回字符串资源内容
                        val selectedTag = tags[position]
                        currentTag = if (position == 0) null else selectedTag
                        refreshLogs()
                    }
        
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // ignore
                    }
                })    }

    private fun setupActionButtons() {
        binding.btnCopyAll.setOnClickListener {
            // Copies whatever the view currently shows, which may be a search result instead of
            // the filtered log.
            val text = binding.textLog.text?.toString().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(this, getString(R.string.log_empty), Toast.LENGTH_SHORT).show()
            } else {
                copyToClipboard(text)
            }
        }
        binding.btnSearch.setOnClickListener { showSearchDialog() }
        binding.btnClear.setOnClickListener {
            // Clearing happens only after confirmation, then the view is redrawn from the emptied
            // logger.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.log_clear_title))
                .setMessage(getString(R.string.log_clear_message))
                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                    AppLogger.clear()
                    refreshLogs()
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
        }
        // With a model chosen, export is allowed only if some in-memory Device entry mentions it;
        // otherwise in-memory or file logs are enough.
        binding.btnExport.setOnClickListener {
            // 检查是否有日志可导出
            val hasLogs = if (currentExportModel != null) {
                // 如果选择了机型，检查过滤后的日志
                AppLogger.getLogs().any { entry ->
                    entry.tag == "Device" && entry.message.contains(currentExportModel!!)
                }
            } else {
                // 如果没有选择机型，检查所有日志（包括内存日志和文件日志）
                AppLogger.getLogs().isNotEmpty() || AppLogger.hasFileLogs()
            }

            if (!hasLogs) {
                Toast.makeText(
                    this,
                    if (currentExportModel != null) {
                        getString(R.string.log_export_none_model, currentExportModel)
                    } else {
                        getString(R.string.log_export_none, currentExportModel)
                    },
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // 生成文件名
            val deviceModelSuffix = if (currentExportModel != null) {
                "_${currentExportModel!!.replace(" ", "_")}"
            } else {
                ""
            }
            // The suggested name is logs, an optional model suffix with spaces turned to
            // underscores, and a yyyyMMdd_HHmmss stamp: model "Model X 2" gives
            // "logs_Model_X_2_<stamp>.txt".
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "logs${deviceModelSuffix}_$timestamp.txt"

            // Opens the system create-document picker; the chosen Uri arrives in
            // createDocumentLauncher's callback.
            createDocumentLauncher.launch(fileName)
        }
    }

    /**
     * Runs on a new plain thread so file reading and writing stay off the UI thread; results and
     * errors are posted back as toasts.
     */
    private fun exportLogsToUri(uri: Uri) {
        Thread {
            try {
                // Export reads AppLogger's export lines, which are kept apart from the entries the
                // list displays.
                val allLines = AppLogger.getAllLogLinesForExport()

                // 如果选择了特定机型，过滤日志
                val model = currentExportModel
                val filteredLines = if (model != null) {
                    allLines.filter { line ->
                        // 检查是否是Device标签的日志行
                        val deviceMarker = "] [Device] "
                        // Matches a bracketed field, a bracketed uppercase level and "[Device]",
                        // each followed by a space, at the start of the line.
                        val isDeviceLog = deviceLogLineRegex.containsMatchIn(line)

                        if (isDeviceLog) {
                            // 消息部分包含机型名称，才保留
                            val msgStart = line.indexOf(deviceMarker) + deviceMarker.length
                            line.substring(msgStart).contains(model)
                        } else {
                            // 非Device标签的日志全部保留
                            true
                        }
                    }
                } else {
                    // With no model chosen every line is exported unchanged.
                    allLines
                }

                // 使用BufferedWriter写入文件
                var exportedCount = 0
                // use closes the writer and stream even when a write throws, and the exception
                // then reaches the catch below.
                contentResolver.openOutputStream(uri)?.use { os ->
                    BufferedWriter(OutputStreamWriter(os, Charsets.UTF_8), 8192).use { writer ->
                        filteredLines.forEach { line ->
                            writer.write(line)
                            writer.newLine()
                            // Counts written lines for the toast; it stays 0 if no stream is
                            // opened.
                            exportedCount++
                        }
                    }
                }

                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (currentExportModel != null) {
                            getString(R.string.log_exported_model, currentExportModel, exportedCount)
                        } else {
                            getString(R.string.log_exported_all, currentExportModel, exportedCount)
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Any failure while reading, filtering or writing ends here and is reported to the
                // user with its message.
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.log_export_failed, e.localizedMessage), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun showSearchDialog() {
        val editText = EditText(this).apply {
            hint = getString(R.string.log_search_hint)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setHintTextColor(ContextCompat.getColor(context, R.color.text_secondary_dark))
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.log_search_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.log_search_button)) { _, _ ->
                val keyword = editText.text.toString().trim()
                // The keyword is trimmed first, so input made only of spaces counts as empty.
                if (keyword.isEmpty()) {
                    Toast.makeText(this, getString(R.string.log_search_empty_keyword), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                performSearch(keyword)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Runs on the UI thread with the same level and tag filters plus a case-insensitive match on
     * the whole entry text; results are plain text without colours or the display limit, and the
     * next refresh replaces them.
     */
    private fun performSearch(keyword: String) {
        val logs = AppLogger.getLogs().filter { entry ->
            (currentLevel == null || entry.level == currentLevel) &&
            (currentTag == null || entry.tag == currentTag) &&
            entry.toString().contains(keyword, ignoreCase = true)
        }

        if (logs.isEmpty()) {
            Toast.makeText(this, getString(R.string.log_search_not_found, keyword), Toast.LENGTH_SHORT).show()
        } else {
            // Entries are joined in getLogs order, one per line.
            val filteredText = logs.joinToString("\n") { it.toString() }
            binding.textLog.text = filteredText
            Toast.makeText(this, getString(R.string.log_search_found, logs.size), Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the viewer's title string; only the text is copied.
        val clip = ClipData.newPlainText(getString(R.string.log_viewer_title), text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.log_copied), Toast.LENGTH_SHORT).show()
    }
}
