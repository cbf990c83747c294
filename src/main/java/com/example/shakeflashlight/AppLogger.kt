/*
 * Keeps a log of entries in two bounded in-memory deques, one for history and one as a pending
 * upload queue, and appends each entry as a line to a size-rotated file on a single writer thread.
 * Each log call builds an entry, adds it to both deques under the logs monitor, runs the
 * registered callbacks on the caller's thread, and then queues the file append. init must run
 * first: appends queued before its path task runs find no file path and are skipped, though the
 * entries stay in memory. Upload code drains the queue with takePending and puts failed batches
 * back with restorePending.
 */
package com.example.shakeflashlight

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用日志管理器
 * 支持内存缓存和文件持久化
 * 日志文件存储在 app 内部存储 files/logs/app.log
 *
 * 线程安全设计：
 * - 使用专用的单线程执行器进行文件写入，避免多线程并发问题
 * - 日志列表操作通过 synchronize 保证线程安全
 */
object AppLogger {

    private const val LOG_FILE_NAME = "app.log"
    private const val MAX_MEMORY_LOGS = 5000
    /**
     * Rotation checks this limit before each append, so app.log can pass 5,242,880 bytes by one
     * line before it rotates.
     */
    private const val MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024L  // 5MB
    /**
     * Backups are named from the file name plus an index, for example app.log.1.log through
     * app.log.3.log, with the highest index being the oldest.
     */
    private const val MAX_BACKUP_FILES = 3
    private const val MAX_PENDING_LOGS = 2000

    // 日志级别枚举
    enum class Level {
        /**
         * Filtering in getLogs matches one exact level, so this declaration order implies no
         * severity threshold.
         */
        INFO, DEBUG, WARNING, ERROR
    }

    // 日志条目
    data class LogEntry(
        val timestamp: Long,
        val level: Level,
        val tag: String,
        val message: String
    ) {
        override fun toString(): String {
            // The same string is written to the file and used as the dedupe key in
            // getAllLogLinesForExport, so changing this format stops file lines from matching
            // memory lines already written in the old format.
            return "[${dateFormat.format(Date(timestamp))}] [${level.name}] [$tag] $message"
        }
    }

    // 线程局部变量 SimpleDateFormat，避免并发问题
    private val dateFormatHolder = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            // SimpleDateFormat is not thread-safe, so each thread that formats an entry gets its
            // own instance.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        }
    }

    private val dateFormat: SimpleDateFormat
        get() = dateFormatHolder.get()!!

    // 内存中的日志缓存
    private val logs = ArrayDeque<LogEntry>(MAX_MEMORY_LOGS)

    // 待上传的日志队列（只存放未上传的日志）
    private val pending = ArrayDeque<LogEntry>(MAX_PENDING_LOGS)

    // 文件相关
    private var logFile: File? = null

    // 专用的日志写入执行器，保证只有一个线程操作文件
    // 使用 SingleThreadExecutor 避免多线程竞争
    private val writeExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AppLogger-Writer").apply {
            isDaemon = false  // 确保写入任务完成
        }
    }

    // 注册关闭钩子，确保进程退出前写入所有日志
    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            // Tasks already queued still run after shutdown, but the executor accepts no new ones,
            // so a log call made after this point cannot reach the file.
            writeExecutor.shutdown()
            try {
                // 等待最多 5 秒让所有日志写入完成
                if (!writeExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    writeExecutor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                writeExecutor.shutdownNow()
                Thread.currentThread().interrupt()
            }
        })
    }

    // 初始化是否完成
    private val initialized = AtomicBoolean(false)

    // 监听器列表（同步访问）
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * 初始化日志器，设置文件路径
     * 应在 Application.onCreate() 中调用
     */
    fun init(context: Context) {
        // 确保只初始化一次
        if (initialized.getAndSet(true)) {
            return
        }

        // 在同一单线程执行器中串行完成目录创建 + 设备信息写入，
        // 保证 "日志文件路径: ..." 一定先于 DEVICE 信息写入 app.log
        writeExecutor.execute {
            val logsDir = File(context.filesDir, "logs")
            if (!logsDir.exists()) logsDir.mkdirs()
            logFile = File(logsDir, LOG_FILE_NAME)
            // This runs on the writer thread, so the write for this line is queued while this task
            // runs, before the device-info task behind it can queue its own writes.
            d("Logger", "日志文件路径: ${logFile?.absolutePath}")
        }

        // 仅当内存中尚无任何日志时才写设备信息
        if (logs.isEmpty()) {
            // 直接提交任务，利用单线程执行器的 FIFO 保证顺序
            writeExecutor.execute {
                // 记录设备信息
                logDeviceInfo(context)
            }
        }
    }

    /**
     * 记录信息日志
     */
    fun i(tag: String, message: String) {
        log(Level.INFO, tag, message)
    }

    /**
     * 记录调试日志
     */
    fun d(tag: String, message: String) {
        log(Level.DEBUG, tag, message)
    }

    /**
     * 记录警告日志
     */
    fun w(tag: String, message: String) {
        log(Level.WARNING, tag, message)
    }

    /**
     * 记录错误日志
     */
    fun e(tag: String, message: String) {
        log(Level.ERROR, tag, message)
    }

    /**
     * 核心日志方法
     * 线程安全：使用 synchronized 保护内存操作，文件写入委托给专用线程执行器
     */
    fun log(level: Level, tag: String, message: String) {
        // The timestamp is taken before the lock, so under concurrent callers the deque order can
        // differ slightly from timestamp order.
        val entry = LogEntry(System.currentTimeMillis(), level, tag, message)

        // 内存缓存：使用 synchronize 保护，实现自动限制容量，丢弃最早的数据
        synchronized(logs) {
            // Both deques share the same entry object. For example, at 5000 entries one more add
            // makes 5001, and the loop removes the single oldest entry from the tail.
            logs.addFirst(entry)
            while (logs.size > MAX_MEMORY_LOGS) logs.removeLast() // 自动丢弃最早的日志
            // 同时入队待上传，超出容量时丢弃最老的待上传日志（保留最新）
            pending.addFirst(entry)
            while (pending.size > MAX_PENDING_LOGS) pending.removeLast()
        }

        // 通知监听器：需要放在同步块外，避免死锁
        notifyListeners()

        // 写入文件：委托给专用单线程执行器，保证顺序和线程安全
        writeToFileAsync(entry)
    }

    /**
     * 获取所有日志
     * @param level 可选的日志级别过滤，null 显示全部
     * @param tag 可选的标签过滤，null 显示全部
     */
    fun getLogs(
        level: Level? = null,
        tag: String? = null
    ): List<LogEntry> {
        // 使用 synchronize 保护，避免并发修改异常
        val filtered = synchronized(logs) {
            // The copy is taken under the lock, and filtering runs on it outside the lock. The
            // result is newest first.
            logs.toList()
        }

        return filtered
            .filter { level == null || it.level == level }
            .filter { tag == null || it.tag.equals(tag, ignoreCase = true) }
            .let { Collections.unmodifiableList(it) }
    }

    /**
     * 获取格式化后的全部日志文本
     */
    fun getAllLogsText(
        filterLevel: Level? = null,
        filterTag: String? = null
    ): String {
        // Lines come out newest first, one per entry, with no trailing newline.
        return getLogs(filterLevel, filterTag)
            .joinToString("\n") { it.toString() }
    }

    /**
     * 搜索日志
     */
    fun search(keyword: String): List<LogEntry> {
        // A blank keyword returns nothing rather than every entry.
        if (keyword.isBlank()) return emptyList()

        // Matching is a case-insensitive substring test on message, tag and level name. For
        // example, "warn" matches every WARNING entry.
        val lowerKeyword = keyword.lowercase(Locale.getDefault())
        //下面是过滤
        return synchronized(logs) {
            logs.toList()
        }.filter {
            it.message.lowercase(Locale.getDefault()).contains(lowerKeyword) ||
                    it.tag.lowercase(Locale.getDefault()).contains(lowerKeyword) ||
                    it.level.name.lowercase(Locale.getDefault()).contains(lowerKeyword)
        }
    }

    /**
     * 获取日志总数
     */
    fun getLogCount(): Int {
        return synchronized(logs) {
            logs.size
        }
    }

    /**
     * 获取待上传日志数量
     */
    fun getPendingCount(): Int {
        return synchronized(logs) {
            pending.size
        }
    }

    /**
     * 清空所有日志（包括待上传队列）
     */
    fun clear() {
        synchronized(logs) {
            // Only memory is cleared; file contents stay on disk and still show up in
            // getAllLogLinesForExport.
            logs.clear()
            pending.clear()
        }
        notifyListeners()
    }

    /**
     * 从队首取出最多 count 条待上传日志
     */
    fun takePending(count: Int): List<LogEntry> {
        synchronized(logs) {
            // The head is the newest entry, so this takes the newest entries first. For example,
            // with 3 pending and a count of 10, n is 3. A negative count makes List throw.
            val n = count.coerceAtMost(pending.size)
            return List(n) { pending.removeFirst() }
        }
    }

    /**
     * 把待上传日志归还队首
     */
    fun restorePending(batch: List<LogEntry>) {
        if (batch.isEmpty()) return
        synchronized(logs) {
            // 逆序 addFirst 保持原顺序
            batch.asReversed().forEach { pending.addFirst(it) }
            // 超容时丢弃最老的
            while (pending.size > MAX_PENDING_LOGS) pending.removeLast()
        }
    }

    /**
     * 导出日志到指定文件
     */
    fun exportToFile(targetFile: File): Boolean {
        return try {
            targetFile.parentFile?.mkdirs()
            // Only memory entries are written, newest first. The mkdirs result is not checked, so
            // a missing directory shows up as an IOException from the writer.
            val logsSnapshot = synchronized(logs) { logs.toList() }
            targetFile.bufferedWriter().use { writer ->
                logsSnapshot.forEach { entry ->
                    writer.write(entry.toString())
                    writer.newLine()
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取所有日志行（内存 + 文件持久化合并，去重，保留插入顺序）
     */
    fun getAllLogLinesForExport(): List<String> {
        // 1) 内存日志（最新在前）
        val memoryLines = getLogs().map { it.toString() }

        // 2) 文件日志：按 app.log.3 / .2 / .1 / app.log 由旧到新
        val memoryKeys = memoryLines.toHashSet()
        val fileLines = mutableListOf<String>()

        // Stays null until init's writer task has run, in which case only memory lines are
        // returned.
        val baseDir = logFile?.parentFile
        if (baseDir != null) {
            val candidates = listOf(
                File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES}.log"),   // .3（最旧）
                File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES - 1}.log"), // .2
                File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES - 2}.log"), // .1
                File(baseDir, LOG_FILE_NAME)  // app.log（最新）
            )
            candidates.forEach { file ->
                if (file.exists() && file.length() != 0L) {
                    try {
                        // add returns false for a line already in memory or seen in an earlier
                        // file, so each distinct line is kept once, at its first appearance.
                        file.forEachLine { line ->
                            // 去重：跳过空行，跳过已在内存中的行
                            if (line.isNotBlank() && memoryKeys.add(line)) {
                                fileLines.add(line)
                            }
                        }
                    } catch (e: IOException) {
                        // This adds a new entry to memory and queues a write, but memoryLines was
                        // already built, so the new entry is not in this result.
                        w("Logger", "读取日志文件失败: ${file.name}: ${e.message}")
                    }
                }
            }
        }

        // 3) 内存日志（最新） + 文件日志（按时间由旧到新）
        return memoryLines + fileLines
    }

    /**
     * 日志文件是否存在且非空
     */
    fun hasFileLogs(): Boolean {
        val baseDir = logFile?.parentFile ?: return false
        val candidates = listOf(
            File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES}.log"),
            File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES - 1}.log"),
            File(baseDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES - 2}.log"),
            File(baseDir, LOG_FILE_NAME)
        )
        // True if any of the three backups or the current file has content.
        return candidates.any { it.exists() && it.length() > 0 }
    }

    /**
     * 添加日志监听器
     * 调用方需要在适当时机调用 removeListener
     */
    fun addListener(listener: () -> Unit) {
        synchronized(listeners) {
            // 避免重复添加
            if (listener !in listeners) {
                listeners.add(listener)
            }
        }
    }

    /**
     * 移除日志监听器
     */
    fun removeListener(listener: () -> Unit) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * 通知所有监听器
     * 回调在调用 log 的线程上执行
     */
    private fun notifyListeners() {
        // 复制一份监听器列表避免并发修改
        val listenersSnapshot = synchronized(listeners) { listeners.toList() }

        listenersSnapshot.forEach { listener ->
            try {
                // A throwing listener is skipped so that the remaining listeners and the file
                // write still run. Callbacks can run on the writer thread when logging happens
                // inside a writer task, such as the path line in init.
                listener()
            } catch (e: Exception) {
                // 忽略监听器异常，避免影响正常流程
            }
        }
    }

    /**
     * 异步写入文件
     * 使用专用的单线程执行器保证顺序和串行化
     */
    private fun writeToFileAsync(entry: LogEntry) {
        // 直接提交任务，利用单线程执行器的 FIFO 保证顺序
        writeExecutor.execute {
            try {
                // Before init's task sets the path, the entry is not written to the file but stays
                // in memory.
                val file = logFile ?: return@execute
                writeEntryToFile(file, entry)
            } catch (e: IOException) {
                // 文件操作失败时静默处理，避免日志系统自身崩溃
                e.printStackTrace()
            }
        }
    }

    /**
     * 写入单条日志到文件（内部同步方法）
     * 必须在单线程执行器中调用（由 writeToFileAsync 保证）
     * 使用 @Synchronized 作为额外保护
     */
    @Synchronized
    private fun writeEntryToFile(file: File, entry: LogEntry) {
        // 检查文件大小，超过限制则分割
        if (file.exists() && file.length() >= MAX_FILE_SIZE_BYTES) {
            // For example, once app.log reaches 5,242,880 bytes it becomes backup 1, and the
            // following append creates a fresh app.log at the same path, which logFile still
            // points to.
            rotateLogFiles(file)
        }

        // 追加写入
        file.appendText(entry.toString() + "\n")
    }

    /**
     * 日志文件分割和备份
     */
    private fun rotateLogFiles(currentFile: File) {
        val parentDir = currentFile.parentFile ?: return

        // 删除最旧的备份
        val oldestBackup = File(parentDir, "${LOG_FILE_NAME}.${MAX_BACKUP_FILES}.log")
        if (oldestBackup.exists()) {
            // This frees the oldest index so that backup 2 can be renamed into it.
            oldestBackup.delete()
        }

        // 重命名备份文件
        for (i in (MAX_BACKUP_FILES - 1) downTo 1) {
            val oldFile = File(parentDir, "${LOG_FILE_NAME}.${i}.log")
            val newFile = File(parentDir, "${LOG_FILE_NAME}.${i + 1}.log")
            if (oldFile.exists()) {
                oldFile.renameTo(newFile)
            }
        }

        // 重命名当前文件
        val backup1 = File(parentDir, "${LOG_FILE_NAME}.1.log")
        // The result of renameTo is not checked; if the rename does not happen, appends continue
        // on the same large file.
        currentFile.renameTo(backup1)
    }

    private fun logDeviceInfo(context: Context) {
        i("Device", "Brand=${Build.BRAND}, Model=${Build.MODEL}, Manufacturer=${Build.MANUFACTURER}")
        i("Device", "Android Version=${Build.VERSION.RELEASE}, SDK=${Build.VERSION.SDK_INT}")
        // BuildConfig belongs to this app module and supplies the version name set at build time.
        i("App", "Package=${context.packageName}, Version=${BuildConfig.VERSION_NAME}")
    }
}
