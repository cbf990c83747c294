/*
 * Mounts a separately downloaded resource APK onto the app's Resources when the effective language
 * is not zh or en, and refreshes that APK in the background. init first applies any verified
 * cached pack on the calling thread, then registers activity callbacks, then schedules a check. A
 * check runs on a single daemon thread: it fetches the manifest, downloads and MD5-verifies the
 * pack, and saves metadata to prefs. It then posts to the main thread, which sets activePack and
 * attaches the pack. activePack is the shared state every later Resources consults; attachTo
 * mounts through one shared ResourcesLoader on API 30+ or through reflection below that.
 */
package com.example.shakeflashlight

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.content.res.loader.ResourcesLoader
import android.content.res.loader.ResourcesProvider
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 语言包加载与静默更新。
 *
 * 只有当前语言不是内置语言（zh/en）时，才下载/挂载语言包。语言包是独立的小 APK，
 * 挂载到 Resources 上即可生效，不触发 recreate。
 *
 * Android 11+：Resources.addLoaders(ResourcesLoader)。**保留 ResourcesLoader 强引用防 GC。**
 * Android 11 以下：反射 AssetManager.addAssetPath(apk)。
 *
 * 全程 try/catch，失败只记录日志，不影响功能。
 */
object LanguagePackManager {

    private const val LOG_TAG = "LangPack"
    private const val DIR_NAME = "langpacks"
    // 内置语言：无需下载语言包。
    private val builtInLangs = setOf("zh", "en")
    /**
     * downloadUrl swaps this URL's last path segment for the pack file name, so pack files are
     * fetched from the manifest's directory.
     */
    private const val MANIFEST_URL = "https://updates.example/langpacks/manifest.json"

    /**
     * A downloaded pack is applied through this handler, so activePack changes and attaching
     * happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread serializes checks, and the daemon flag keeps it from holding the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LangPackCheck").apply { isDaemon = true }
    }
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Weak keys let a collected Resources drop out of the set; membership means the shared loader
     * was already added to that instance.
     */
    private val hookedResources = Collections.newSetFromMap(WeakHashMap<Resources, Boolean>())
    // 各 Resources 共用的 ResourcesLoader，换包/清包只换它的 provider。强引用：靠保留防 GC
    private var sharedLoader: Any? = null
    // 已载入 sharedLoader 的语言包（路径@MD5）
    private var loadedPack: String? = null
    /**
     * The pack new Resources should receive; null means none. The check thread reads it, callbacks
     * and attach paths read it, and the main thread writes it.
     */
    @Volatile private var activePack: ActivePack? = null
    /**
     * Set by the first check that passes its gates, forced or not, so later non-forced checks in
     * this process return at once.
     */
    @Volatile private var attemptedThisProcess = false
    @Volatile private var checkRunning = false
    /**
     * Called after a pack is attached, on the caller's thread from applyCached or on the main
     * thread after a download.
     */
    @Volatile var onPackApplied: (() -> Unit)? = null

    /**
     * md5 is empty for the debug pack, so its loader key becomes "path@".
     */
    private class ActivePack(val lang: String, val apkPath: String, val md5: String)

    /** 冷启调用：应用缓存的语言包，注册 Activity 回调，再异步检测更新。 */
    fun init(context: Context) {
        val app = context.applicationContext
        /**
         * This runs before callbacks are registered, so the first Activity already sees activePack
         * from the cache.
         */
        applyCached(app)
        // Activity 创建阶段把当前语言包挂到它的 resources 上。
        (app as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        checkAsync(app, force = false)
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // The pre-create callback is only dispatched on API 29+, and onActivityCreated covers
        // older versions. On API 30+ the hookedResources check makes the second attach to the same
        // Resources skip addLoaders.
        override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
            activePack?.let { attachTo(activity.resources, it.apkPath) }
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activePack?.let { attachTo(activity.resources, it.apkPath) }
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** 语言确认时调用：清掉进程内的语言包，重新应用缓存，并强制检测更新。 */
    fun onLocaleChanged(context: Context) {
        val app = context.applicationContext
        activePack = null  // 清掉进程内残留
        // Clearing providers removes the old pack from every Resources hooked with the shared
        // loader, while the loader itself stays attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) (sharedLoader as? ResourcesLoader)?.clearProviders()
        // With loadedPack reset, the next attachWithLoader reloads a provider even for the same
        // path and md5.
        loadedPack = null
        applyCached(app)   // 内置语言 → no-op
        checkAsync(app, force = true)
    }

    /** attachBaseContext 调用：把语言包 apk 挂到新 base context 的 resources。 */
    fun onPreAttachBaseContext(base: Context) {
        // With no active pack, nothing is attached and nothing is logged.
        activePack?.let {
            attachTo(base.resources, it.apkPath)
            AppLogger.i(LOG_TAG, "attachBaseContext lang=${it.lang}")
        }
    }

    /**
     * 当前「应生效的内部语言码」。
     * 调试构建：若存在 filesDir/langpacks/force-lang.txt 且内容非空，返回其中的语言码（小写）。
     * 否则使用系统 Locale.getDefault()。读取失败静默忽略。
     */
    private fun effectiveLang(app: Context): String {
        if (BuildConfig.DEBUG) {
            try {
                val f = File(app.filesDir, "langpacks/force-lang.txt")
                if (f.isFile) {
                    // For example, a file holding " FR\n" yields "fr".
                    val fl = f.readText().trim().lowercase()
                    if (fl.isNotEmpty()) return fl
                }
            } catch (_: Throwable) {}
        }
        // Only the language part is used, so zh_CN gives "zh" and counts as built in.
        return Locale.getDefault().language
    }

    /** 若当前语言非内置且有对应缓存包（app_version_code + MD5 一致），挂载。 */
    private fun applyCached(app: Context) {
        try {
            val lang = effectiveLang(app)
            if (lang in builtInLangs) return   // 内置语言，不启用语言包
            // 调试构建：存在 force-lang.txt 标记且本地有对应语言包时直接挂载。
            if (BuildConfig.DEBUG) {
                val dbgFile = File(app.filesDir, "langpacks/langpack-$lang.apk")
                // The debug pack is used only while the force-lang marker exists, and it skips the
                // prefs and MD5 checks.
                if (File(app.filesDir, "langpacks/force-lang.txt").isFile && dbgFile.isFile) {
                    activePack = ActivePack(lang, dbgFile.absolutePath, "")
                    attachTo(app.resources, dbgFile.absolutePath)
                    AppLogger.i(LOG_TAG, "[debug] 已挂载本地联调语言包 lang=$lang")
                    onPackApplied?.invoke()
                    return
                }
            }
            val prefs = PrefsHelper.getInstance(app)
            // A cached pack is used only if its metadata matches the current language and version
            // code, carries an md5, and its file exists. For example, metadata for "fr" while the
            // language is "de" applies nothing.
            val metaJson = prefs.getLangpackMetaJson() ?: return
            val meta = JSONObject(metaJson)
            if (meta.optString("lang") != lang) return
            if (meta.optInt("app_version_code") != BuildConfig.VERSION_CODE) return
            val md5 = meta.optString("md5")
            if (md5.isEmpty()) return
            val apk = File(app.filesDir, "$DIR_NAME/langpack-$lang.apk")
            if (!apk.isFile) return
            // The whole APK is re-hashed on each call, so a file changed after download is not
            // mounted.
            if (md5Of(apk) != md5) {
                AppLogger.w(LOG_TAG, "缓存语言包 MD5 不符，回落中文")
                return
            }
            activePack = ActivePack(lang, apk.absolutePath, md5)
            attachTo(app.resources, apk.absolutePath)
            AppLogger.i(LOG_TAG, "已应用缓存语言包 lang=$lang")
            onPackApplied?.invoke()
        } catch (t: Throwable) {
            AppLogger.w(LOG_TAG, "应用缓存语言包失败: ${t.javaClass.simpleName}")
        }
    }

    /**
     * 检测并（必要时）下载并应用语言包。
     *   force=false：每进程至多一次，且距上次检测至少 30 分钟。
     *   force=true：跳过上述限制。
     *   同一时间只运行一次检测。
     */
    fun checkAsync(context: Context, force: Boolean) {
        val app = context.applicationContext
        val prefs = PrefsHelper.getInstance(app)
        if (!force) {
            if (attemptedThisProcess) return
            // A non-forced call returns while less than LANGPACK_CHECK_INTERVAL_MS has passed
            // since the stored check time.
            if (System.currentTimeMillis() - prefs.getLong(Constants.KEY_LANGPACK_LAST_CHECK) < Constants.LANGPACK_CHECK_INTERVAL_MS) return
        }
        // Forced calls are also dropped while a check is running, not queued.
        if (checkRunning) return
        attemptedThisProcess = true
        checkRunning = true
        executor.execute {
            try {
                // The timestamp is written before any network access, so a failed or
                // built-in-language check still starts the interval.
                prefs.putLong(Constants.KEY_LANGPACK_LAST_CHECK, System.currentTimeMillis())
                val lang = effectiveLang(app)
                // return@execute still runs the finally block, which clears checkRunning.
                if (lang in builtInLangs) return@execute   // 内置语言无需下载
                checkAndUpdate(app, lang)
            } catch (t: Throwable) {
                AppLogger.w(LOG_TAG, "语言包检查失败: ${t.javaClass.simpleName}")
            } finally {
                checkRunning = false
            }
        }
    }

    // 仅在 executor 线程调用
    private fun checkAndUpdate(app: Context, lang: String) {
        val manifestBody = httpGetString(MANIFEST_URL) ?: return
        val pack = parseManifest(manifestBody, lang) ?: return
        val active = activePack
        // The pack already mounted for this language with the same md5 needs no work.
        if (active != null && active.lang == lang && active.md5 == pack.md5) return

        // A manifest file name that resolves outside the langpacks directory is refused.
        val target = packFile(app, pack.file) ?: run {
            AppLogger.w(LOG_TAG, "语言包文件名无效")
            return
        }
        // An existing file whose MD5 already matches is reused without downloading.
        if (!target.isFile || md5Of(target) != pack.md5) {
            val bytes = httpGetBytes(downloadUrl(pack.file)) ?: return
            if (!writeVerified(target, bytes, pack.md5)) return
        }
        AppLogger.i(LOG_TAG, "语言包就绪 lang=${pack.lang} size=${pack.sizeBytes}")
        val metaJson = JSONObject()
            .put("lang", pack.lang)
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("md5", pack.md5)
            .toString()
        // Metadata is saved before mounting, and if saving fails this process does not apply the
        // pack either. That keeps the next cold start's cache consistent with what ran.
        if (!PrefsHelper.getInstance(app).setLangpackMetaJson(metaJson)) return
        mainHandler.post {
            try {
                // activePack must be set before attachTo, because attachWithLoader builds its
                // loader key from activePack.md5.
                activePack = ActivePack(pack.lang, target.absolutePath, pack.md5)
                attachTo(app.resources, target.absolutePath)
                AppLogger.i(LOG_TAG, "语言包已应用 lang=${pack.lang}")
                onPackApplied?.invoke()
            } catch (t: Throwable) {
                AppLogger.w(LOG_TAG, "语言包应用失败: ${t.javaClass.simpleName}")
            }
        }
    }

    /**
     * sizeBytes is only logged; it is not checked against the downloaded bytes.
     */
    private class ManifestPack(val lang: String, val file: String, val md5: String, val sizeBytes: Long)

    private fun parseManifest(body: String, lang: String): ManifestPack? {
        return try {
            val root = JSONObject(body)
            // The manifest must be version 2 or higher and built for this exact version code. The
            // first entry for the language with a non-empty file and md5 wins.
            if (root.optInt("version") < 2) return null
            if (root.optInt("app_version_code") != BuildConfig.VERSION_CODE) return null
            val packs = root.optJSONArray("packs") ?: return null
            for (i in 0 until packs.length()) {
                val p = packs.optJSONObject(i) ?: continue
                if (p.optString("lang") != lang) continue
                val file = p.optString("file"); val md5 = p.optString("md5")
                if (file.isEmpty() || md5.isEmpty()) continue
                return ManifestPack(lang, file, md5, p.optLong("size_bytes"))
            }
            null
        } catch (t: Throwable) {
            AppLogger.w(LOG_TAG, "解析 manifest 失败: ${t.javaClass.simpleName}")
            null
        }
    }

    /** 语言包在 filesDir/langpacks 下的位置；文件名越出该目录时返回 null。 */
    private fun packFile(app: Context, name: String): File? {
        val dir = File(app.filesDir, DIR_NAME).canonicalFile
        val f = File(dir, name).canonicalFile
        // With dir ".../files/langpacks", the name "../x.apk" canonicalizes to ".../files/x.apk"
        // and gets null. The appended separator also rejects a sibling such as
        // ".../langpacks2/a.apk".
        return if (f.path.startsWith(dir.path + File.separator)) f else null
    }

    private fun downloadUrl(file: String): String =
        MANIFEST_URL.substringBeforeLast('/') + "/" + file

    /**
     * A non-2xx response, a missing body or any exception gives null; use closes the response.
     */
    private fun httpGetString(url: String): String? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() else null
        }
    } catch (t: Throwable) { AppLogger.w(LOG_TAG, "清单请求失败: ${t.javaClass.simpleName}"); null }

    private fun httpGetBytes(url: String): ByteArray? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.bytes() else null
        }
    } catch (t: Throwable) { AppLogger.w(LOG_TAG, "语言包下载失败: ${t.javaClass.simpleName}"); null }

    /** 写 .tmp → MD5 校验 → 通过才覆盖；不符丢弃（= 回落中文）。 */
    private fun writeVerified(target: File, data: ByteArray, expectedMd5: String): Boolean = try {
        target.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays in the same directory.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(data)
        if (md5Of(tmp) != expectedMd5) {
            tmp.delete()
            AppLogger.w(LOG_TAG, "语言包 MD5 不符，丢弃（回落中文）")
            false
        } else {
            if (target.exists() && !target.delete()) {
                // 旧包删除失败 → 放弃，不换包
                AppLogger.w(LOG_TAG, "旧语言包删除失败")
                false
            } else tmp.renameTo(target)
        }
    } catch (t: Throwable) { AppLogger.w(LOG_TAG, "语言包写入失败: ${t.javaClass.simpleName}"); false }

    /** 把 apk 的资源挂载到 res（保留原资源兜底）。Android 11+ 每个 res 只挂一次共用 loader，换包时换其 provider。 */
    private fun attachTo(res: Resources, apkPath: String) {
        // R is API 30, where Resources.addLoaders exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { attachWithLoader(res, apkPath) } catch (t: Throwable) {
                AppLogger.w(LOG_TAG, "ResourcesLoader 挂载失败: ${t.javaClass.simpleName}")
            }
        } else {
            try { addAssetPath(res.assets, apkPath) } catch (t: Throwable) {
                AppLogger.w(LOG_TAG, "addAssetPath 反射挂载失败: ${t.javaClass.simpleName}")
            }
        }
    }

    private fun attachWithLoader(res: Resources, apkPath: String) {
        // The loader is created once and reused, and this field holds it for the process.
        val loader = sharedLoader as? ResourcesLoader ?: ResourcesLoader().also { sharedLoader = it }   // 强引用防 GC
        // Keying by path and md5 makes an update that reuses the same file name still reload the
        // provider, as in ".../langpack-fr.apk@ab12" followed by ".../langpack-fr.apk@cd34".
        val pack = "$apkPath@${activePack?.md5}"
        if (pack != loadedPack) {
            // provider 复制了描述符，原描述符用完即关
            ParcelFileDescriptor.open(File(apkPath), ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                loader.setProviders(listOf(ResourcesProvider.loadFromApk(pfd)))
            }
            loadedPack = pack
        }
        // addLoaders runs at most once per Resources instance; later calls only refresh the
        // provider above.
        if (res !in hookedResources) {
            res.addLoaders(loader)
            hookedResources.add(res)
        }
    }

    private fun addAssetPath(assets: AssetManager, apkPath: String) {
        // The method is looked up by reflection, and attachTo catches and logs any failure here.
        val m = AssetManager::class.java.getDeclaredMethod("addAssetPath", String::class.java)
        m.isAccessible = true
        m.invoke(assets, apkPath)
    }

    private fun md5Of(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { ins ->
            val buf = ByteArray(8192); var n: Int
            // read returns -1 at end of stream, and it never returns 0 for this non-empty buffer,
            // so the loop stops only at end of file.
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // The result is 32 lowercase hex characters, compared exactly with the manifest and prefs
        // md5 strings.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
