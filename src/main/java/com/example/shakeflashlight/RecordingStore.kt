package com.example.shakeflashlight

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 录音记录库（recordings.db）：一行一条 [RecordingItem]，音频文件在 filesDir/Recordings 下。
 * 版本 2 加入了 AI 字段（转写 / 摘要 / 分析 / 错误）。
 */
class RecordingStore private constructor(context: Context) :
    SQLiteOpenHelper(context, Constants.RECORDING_DB_NAME, null, Constants.RECORDING_DB_VERSION) {

    companion object {
        private const val TABLE = "recordings"
        private val AI_COLUMNS = listOf("summary", "transcript", "analysis", "ai_error")

        @Volatile
        private var instance: RecordingStore? = null

        fun getInstance(context: Context): RecordingStore {
            return instance ?: synchronized(this) {
                instance ?: RecordingStore(context.applicationContext).also { instance = it }
            }
        }

        fun audioFile(context: Context, fileName: String): File =
            File(File(context.filesDir, Constants.RECORDING_DIR_NAME), fileName)

        /** 列表与网页展示的时间文案，也是新录音的默认名称。 */
        fun defaultDisplayName(createdAt: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(createdAt))
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT NOT NULL, " +
                "display_name TEXT NOT NULL, created_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, " +
                "is_emergency INTEGER NOT NULL DEFAULT 0, summary TEXT, transcript TEXT, analysis TEXT, ai_error TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            for (column in AI_COLUMNS) db.execSQL("ALTER TABLE $TABLE ADD COLUMN $column TEXT")
        }
    }

    fun insert(fileName: String, displayName: String, createdAt: Long, durationMs: Long, isEmergency: Boolean): Long =
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("file_name", fileName)
            put("display_name", displayName)
            put("created_at", createdAt)
            put("duration_ms", durationMs)
            put("is_emergency", if (isEmergency) 1 else 0)
        })

    fun findById(id: Long): RecordingItem? =
        readableDatabase.query(TABLE, null, "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) read(c) else null
        }

    /** 全部录音，新的在前。 */
    fun listAll(): List<RecordingItem> =
        readableDatabase.query(TABLE, null, null, null, null, null, "created_at DESC, id DESC").use { c ->
            val items = ArrayList<RecordingItem>(c.count)
            while (c.moveToNext()) items.add(read(c))
            items
        }

    fun rename(id: Long, name: String): Boolean = update(id, "display_name", name)

    /** 删除记录及其音频文件。 */
    fun delete(context: Context, id: Long): Boolean {
        val item = findById(id) ?: return false
        audioFile(context, item.fileName).delete()
        return writableDatabase.delete(TABLE, "id = ?", arrayOf(id.toString())) > 0
    }

    fun updateTranscript(id: Long, text: String?) = update(id, "transcript", text)
    fun updateSummary(id: Long, text: String?) = update(id, "summary", text)
    fun updateAnalysis(id: Long, text: String?) = update(id, "analysis", text)
    fun updateAiError(id: Long, error: String?) = update(id, "ai_error", error)

    private fun update(id: Long, column: String, value: String?): Boolean =
        writableDatabase.update(TABLE, ContentValues().apply { put(column, value) }, "id = ?", arrayOf(id.toString())) > 0

    private fun read(c: Cursor): RecordingItem {
        fun text(name: String): String? = c.getColumnIndexOrThrow(name).let { if (c.isNull(it)) null else c.getString(it) }
        return RecordingItem(
            id = c.getLong(c.getColumnIndexOrThrow("id")),
            fileName = c.getString(c.getColumnIndexOrThrow("file_name")),
            displayName = c.getString(c.getColumnIndexOrThrow("display_name")),
            createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
            durationMs = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
            isEmergency = c.getInt(c.getColumnIndexOrThrow("is_emergency")) != 0,
            summary = text("summary"),
            transcript = text("transcript"),
            analysis = text("analysis"),
            aiError = text("ai_error")
        )
    }
}
