/*
 * Runs an embedded NanoHTTPD server on the local network so a desktop browser can list, play,
 * rename and delete the recordings held by RecordingStore. The singleton's start and stop manage
 * one WebServer instance held in a volatile field. accessUrl combines that running state with the
 * phone's IPv4 address and the stored web token. Each request enters through serve, which hands it
 * to route. route checks the leading path segments against the token, dispatches the rest of the
 * path to one handler, and marks the result no-store. Business failures come back as HTTP 200
 * JSON, while wrong paths and non-POST writes get a plain 404.
 */
package com.example.shakeflashlight

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.FileInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 轻量局域网 Web 服务器：让与手机处于同一 WiFi 的电脑通过浏览器访问录音管理页面 ——
 * 列表（名称/时间/时长/AI 摘要）、在线播放、详情（录音文字 + 内容分析与建议）、重命名、删除。
 *
 * === 底层 ===
 * 基于 NanoHTTPD。单例，监听固定端口 [PORT]，单个 [NanoHTTPD] 子类集中处理全部路由。
 *
 * === 路径隔离 ===
 * 请求路径须以固定前缀段加 token（[PrefsHelper.getOrCreateWebToken]）开头，
 * 不匹配时一律返回 404 纯文本。
 *
 * === 接口（相对根的路径）===
 * - 空或 `index.html`: 返回单 HTML 管理页面
 * - `api/list`: 录音列表 JSON，每项含
 *   `name/timeText/durationText/emergency/transcript/analysis/summary`
 * - `audio/{id}`: 音频字节流，解析 `Range` 头时返回部分内容
 * - `POST api/rename`: 表单字段 `name`，重命名
 * - `POST api/delete`: 删除
 *
 * 其他路径一律 404 text/plain「Not Found」。
 *
 * [start] 幂等（已运行时直接返回），[stop] 在未运行时为 no-op。
 */
object RecordingWebServer {

    /**
     * The port bound in start. A bind failure, such as the port already being in use, lands in
     * start's catch and leaves the server stopped.
     */
    private const val PORT = 8973
    private const val TAG = "RecordingWeb"

    /** 已启动实例，未运行时为 null；写入由 [start]/[stop] 同步，读取无锁 */
    @Volatile
    private var server: WebServer? = null

    /** 启动服务；已在运行时直接返回，启动失败时记录日志并保持未运行状态 */
    @Synchronized
    fun start(context: Context) {
        if (server != null) return  // 幂等：重复 start 不重复起 server
        // 持有 ApplicationContext：HTTP 线程的生命周期长于单个 Activity/Service
        val app = context.applicationContext
        // The field is assigned only after http.start returns, so a failed bind never leaves a
        // half-started instance visible to isRunning or accessUrl.
        try {
            // The token is captured once per instance, and WebServer compares every request
            // against this value for that instance's whole lifetime.
            val token = PrefsHelper.getInstance(app).getOrCreateWebToken()
            val http = WebServer(PORT, app, token)
            // daemon=true：处理线程不阻止进程退出
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = http
            AppLogger.i(TAG, "局域网电脑端服务已启动: 端口=$PORT")
        } catch (e: Exception) {
            // 端口冲突等启动失败：保持未运行，accessUrl() 随之返回 null
            server = null
            AppLogger.e(TAG, "${e.message}")
        }
    }

    /**
     * Synchronized with start so that a concurrent start cannot see or replace the instance while
     * it is shutting down. Calling it while stopped finds a null field and only clears it again.
     */
    @Synchronized
    fun stop() {
        // 停止过程中的异常只记录，不向调用方抛出
        try {
            server?.stop()
        } catch (e: Exception) {
            AppLogger.w(TAG, "${e.message}")
        }
        // Cleared even when stop threw, so a later start creates a fresh instance instead of
        // returning early.
        server = null
    }

    /** 当前是否在运行 */
    fun isRunning(): Boolean = server != null

    /**
     * 取电脑端访问入口地址（由手机局域网 IPv4 与 token 组成）。
     * 未启动或拿不到 IPv4 时返回 null。
     */
    fun accessUrl(context: Context): String? {
        // Reads the volatile field without the lock, so the answer reflects the most recently
        // completed start or stop.
        if (server == null) return null
        val ip = findLanIpv4() ?: return null
        // The token is read again from preferences here rather than taken from the running
        // instance.
        val token = PrefsHelper.getInstance(context.applicationContext).getOrCreateWebToken()
        return "http://" + ip + "" + token + "/"
    }

    /**
     * 取手机局域网 IPv4 地址。优先 wlan* 接口；无 wlan 时取首个非回环 IPv4 兜底。
     * 未找到或出错时返回 null。
     */
    private fun findLanIpv4(): String? {
        try {
            // A null enumeration is treated the same as finding no address.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            var fallback: String? = null
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                // Interfaces that are down or loopback are skipped before any of their addresses
                // are examined.
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name ?: ""
                val addresses = nif.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    // 只取非回环 IPv4
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val ip = addr.hostAddress ?: continue
                        // wlan* 命中立即返回；其他接口先记 fallback 继续找 wlan
                        if (name.startsWith("wlan")) return ip
                        // Only the first non-wlan IPv4 address is kept. If an eth0 address appears
                        // before a wlan0 address, the wlan0 address is still returned; with no
                        // wlan interface at all, the eth0 address is.
                        if (fallback == null) fallback = ip
                    }
                }
            }
            return fallback
        } catch (e: Exception) {
            // Any failure during enumeration is logged and reported as no address, which in turn
            // makes accessUrl return null.
            AppLogger.w(TAG, "${e.message}")
            return null
        }
    }

    // ─── NanoHTTPD 子类：全体路由集中 ───

    private class WebServer(
        port: Int,
        private val appContext: Context,
        val token: String,
    ) : NanoHTTPD(port) {

        /**
         * NanoHTTPD calls this for each request on its worker threads, so handlers may run
         * concurrently. An exception from routing or from any handler is caught here so the client
         * still receives a response.
         */
        override fun serve(session: IHTTPSession): Response {
            return try {
                route(session)
            } catch (e: Exception) {
                // 对外只返回泛化 JSON 错误，日志中只记录异常类型
                AppLogger.e(TAG, "${e.javaClass.simpleName}")
                // The generic error also gets no-store, matching the responses produced by route.
                jsonError("").noStore()
            }
        }

        /**
         * 按路径段分发：前两段须为固定前缀段与 token，其余部分作为子路径路由；
         * 不匹配时返回 404。
         */
        private fun route(session: IHTTPSession): Response {
            val segments = session.uri.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }
            // A URI with fewer than two segments, or whose first two segments do not match, is
            // answered with 404 before any handler or store access runs.
            if (segments.size < 2 || segments[0] != "" || segments[1] != token) {
                return plainNotFound().noStore()
            }
            // For the segments prefix, token, audio, 42, the sub-path becomes audio/42, which the
            // audio branch below turns into the id string 42.
            val path = segments.drop(2).joinToString("/")
            // Branches are tested from top to bottom. A sub-path that matches none of them, such
            // as api/unknown, falls through to the plain 404.
            val response = when {
                // 空或显式 index.html → 返回单 HTML 页面
                path.isEmpty() || path == "index.html" -> serveAdminPage()
                path == "api/list" -> serveList()
                path.startsWith("audio/") -> serveAudio(session, path.removePrefix("audio/"))
                path == "api/rename" -> serveRename(session)
                path == "api/delete" -> serveDelete(session)
                else -> plainNotFound()
            }
            // no-store is applied to every routed response, including 404s and audio streams, so
            // list and audio requests always reach the server instead of a cached copy.
            return response.noStore()
        }

        /** 单 HTML 页面；`__TOKEN__` 占位在请求时替换为当前 token */
        private fun serveAdminPage(): Response {
            // The replacement runs on every request, so the page embeds the token this instance
            // was constructed with.
            return newFixedLengthResponse(
                Response.Status.OK,
                "text/html; charset=utf-8",
                PAGE_HTML.replace("__TOKEN__", token),
            )
        }

        /** 列表 JSON：仅包含页面所需字段，可选字段为 null 时省略 */
        private fun serveList(): Response {
            // The store is read fresh on every call, and items keep the order in which listAll
            // returns them.
            val all = RecordingStore.getInstance(appContext).listAll()
            val items = JSONArray()
            for (item in all) {
                items.put(JSONObject().apply {
                    put("", item.id)
                    put("name", item.displayName)
                    // 服务端预格式化时间文本，前端不做时间格式化
                    put("timeText", RecordingStore.defaultDisplayName(item.createdAt))
                    put("durationText", RecordingService.formatDuration(item.durationMs))
                    put("emergency", item.isEmergency)
                    // Optional fields are written only when non-null, so the page treats an absent
                    // summary, transcript or analysis as not yet generated and shows its
                    // placeholder.
                    item.summary?.let { put("summary", it) }
                    item.transcript?.let { put("transcript", it) }
                    item.analysis?.let { put("analysis", it) }
                })
            }
            // The root object holds a success flag alongside the items array.
            val root = JSONObject().apply {
                put("", true)
                put("items", items)
            }
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/json; charset=utf-8",
                root.toString(),
            )
        }

        /**
         * 在线音频流。解析 `Range` 头时返回部分内容以支持拖动进度；
         * MIME 按扩展名判断，未知扩展名回退 `audio/mp4`。
         */
        private fun serveAudio(session: IHTTPSession, idStr: String): Response {
            // A non-numeric id, for example audio/abc, returns a JSON error rather than a 404.
            val id = idStr.toLongOrNull() ?: return jsonError("")
            val item = RecordingStore.getInstance(appContext).findById(id)
                ?: return jsonError("")
            val file = RecordingStore.audioFile(appContext, item.fileName)
            // Missing or zero-length files are rejected before any stream is opened. The
            // zero-length check also keeps parseRange from ever seeing a total of 0.
            if (!file.exists() || file.length() <= 0L) return jsonError("音频文件不存在")
            val total = file.length()
            // The stream is handed to the response below, which reads from it while sending. It is
            // opened only after every check has passed, so no early return leaves it open.
            val input = FileInputStream(file)
            val ext = item.fileName.substringAfterLast('.', "").lowercase(Locale.US)
            // Matching ignores case because of the lowercase call, so rec.MP3 is served as
            // audio/mpeg. m4a and any other unlisted extension take the audio/mp4 default.
            val mime = when (ext) {
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "mpeg" -> "audio/mpeg"
                else -> "audio/mp4"
            }
            // NanoHTTPD stores request header names in lower case, hence the lookup by range. A
            // null result, whether from a missing header or an unusable one, means the whole file
            // is sent with status 200.
            val range = parseRange(session.headers["range"], total)
            return if (range == null) {
                newFixedLengthResponse(Response.Status.OK, mime, input, total).apply {
                    // 告诉浏览器可 Range；无此头音频控件无法拖拽试听
                    addHeader("Accept-Ranges", "bytes")
                }
            } else {
                // 定位到起始字节，只输出区间内 (end-start+1) 字节
                input.channel.position(range.first)
                newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT, mime, input,
                    range.second - range.first + 1,
                ).apply {
                    addHeader("Content-Range", "bytes ${range.first}-${range.second}/$total")
                    addHeader("Accept-Ranges", "bytes")
                }
            }
        }

        /**
         * 解析 `Range: bytes=...` 头，多段（含逗号）时只取第一段。缺省起点时为末尾 N 字节
         * （后缀区间）、缺省终点按末字节；起点越界时返回 null。返回 [Pair(start, end)]。
         */
        private fun parseRange(header: String?, total: Long): Pair<Long, Long>? {
            // Headers in another unit, or without the bytes= prefix, fall back to a full response.
            if (header == null || !header.startsWith("bytes=")) return null
            // Only the first range of a multi-range request is honoured; two ranges separated by a
            // comma are served as the first one alone.
            val spec = header.removePrefix("bytes=").substringBefore(',')
            val parts = spec.split(*charArrayOf())
            // Exactly two parts are required, and anything else is treated as no range.
            if (parts.size != 2) return null
            val first = parts[0].trim().toLongOrNull()
            val last = parts[1].trim().toLongOrNull()
            // Traced with a total of 1000: parts 100 and 199 give 100..199; 500 and blank give
            // 500..999; blank and 300 give the suffix 700..999; blank and 2000 clamp the start to
            // 0, giving 0..999.
            val start = first ?: (total - (last ?: total)).coerceAtLeast(0L)
            val end = if (first == null) total - 1 else last ?: (total - 1)
            // A start at or beyond the total, such as 1000 with a total of 1000, returns null. The
            // caller then serves the full file with status 200 rather than a 416.
            if (start < 0 || start >= total) return null
            // The end is clamped to the last byte, so parts 0 and 5000 against a total of 1000
            // become 0..999.
            return Pair(start, end.coerceAtMost(total - 1))
        }

        /** POST 重命名。无效 id / 空名 / 过长 / 失败 统一返回 JSON 错误 */
        private fun serveRename(session: IHTTPSession): Response {
            // A GET to this path gets the plain 404 rather than a JSON error.
            if (session.method != Method.POST) return plainNotFound()
            // The body must be parsed before postParam is called, because form fields appear in
            // session.parameters only after parseBody has filled them.
            if (!parsePostForm(session)) return jsonError("")
            // A missing or non-numeric id yields a JSON error before the name is examined.
            val id = postParam(session, "")?.toLongOrNull() ?: return jsonError("")
            // postParam has already trimmed the value, so a name made only of spaces counts as
            // empty here.
            val name = postParam(session, "name").orEmpty()
            if (name.isEmpty()) return jsonError("名称不能为空")
            // The limit counts UTF-16 chars, the same unit the page's length check uses, so a name
            // the page accepts also passes here.
            if (name.length > 60) return jsonError("名称最长 60 个字符")
            // A false result from the store becomes a JSON error, and the page then shows its
            // generic rename-failed alert.
            return if (RecordingStore.getInstance(appContext).rename(id, name)) {
                // 日志只记录 id，不记录用户输入的名称
                AppLogger.i(TAG, "$id")
                jsonOk()
            } else jsonError("")
        }

        /** POST 删除 */
        private fun serveDelete(session: IHTTPSession): Response {
            // The guards are the same as in serveRename: a non-POST request gets a 404, and the
            // body is parsed before the id is read.
            if (session.method != Method.POST) return plainNotFound()
            if (!parsePostForm(session)) return jsonError("")
            val id = postParam(session, "")?.toLongOrNull() ?: return jsonError("")
            // The Boolean returned by delete alone selects between the success JSON and the error
            // JSON.
            return if (RecordingStore.getInstance(appContext).delete(appContext, id)) {
                AppLogger.i(TAG, "$id")
                jsonOk()
            } else jsonError("")
        }

        /**
         * 解析 POST 表单，之后字段可从 [IHTTPSession.getParameters] 读取。
         * 解析失败时记录日志并返回 false。
         */
        private fun parsePostForm(session: IHTTPSession): Boolean {
            // ResponseException and IOException are turned into false; any other exception
            // propagates up to serve's catch and its generic JSON error.
            return try {
                // 只从 parameters 读取字段，body 文件映射用临时 map 接收后丢弃
                session.parseBody(HashMap<String, String>())
                true
            } catch (e: ResponseException) {
                AppLogger.w(TAG, "${e.message}")
                false
            } catch (e: IOException) {
                AppLogger.w(TAG, "${e.message}")
                false
            }
        }

        /** 取表单参数的首个值并去除两端空白；参数不存在时返回 null */
        private fun postParam(session: IHTTPSession, key: String): String? =
            session.parameters[key]?.firstOrNull()?.trim()

        /** 禁止浏览器缓存响应 */
        private fun Response.noStore(): Response {
            // Mutates the response and returns the same instance, so the call can be chained on
            // any builder result.
            addHeader("Cache-Control", "no-store")
            return this
        }

        /**
         * Used for unknown paths, a wrong prefix or token, and non-POST writes; it carries no
         * charset and no JSON.
         */
        private fun plainNotFound(): Response = newFixedLengthResponse(
            Response.Status.NOT_FOUND, "text/plain", "Not Found"
        )

        private fun jsonOk(): Response {
            // Has the same shape as jsonError, but with the flag set to true and no error field.
            val root = JSONObject().apply { put("", true) }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", root.toString())
        }

        /** 业务错误统一以 200 + JSON 返回，由页面读取字段判断成败 */
        private fun jsonError(message: String): Response {
            // Status stays 200 even on failure. serve's catch also uses this method for unexpected
            // exceptions.
            val root = JSONObject().apply {
                put("", false)
                put("error", message)
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", root.toString())
        }
    }

    /** 单 HTML 管理页面（内嵌样式与前端逻辑）。
     *  `__TOKEN__` 占位由 [WebServer.serveAdminPage] 在请求时替换 */
    private const val PAGE_HTML = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>录音管理 · 电脑端</title>
<style>
* { box-sizing: border-box; }
body {
  margin: 0; padding: 0; height: 100vh; overflow: hidden;
  display: flex; flex-direction: column;
  background: #0b0b14; color: #f2f2f8;
  font-family: -apple-system, "Segoe UI", "Microsoft YaHei", "PingFang SC", sans-serif;
}
header {
  display: flex; align-items: center; justify-content: space-between;
  padding: 14px 24px;
  border-bottom: 1px solid rgba(157, 78, 221, 0.25);
  background: linear-gradient(90deg, rgba(157, 78, 221, 0.16), rgba(0, 217, 255, 0.07));
}
.title { font-size: 17px; font-weight: 600; letter-spacing: 1px; }
.hint { font-size: 11.5px; color: #b3b3cc; margin-top: 3px; }
button {
  cursor: pointer; border-radius: 10px; padding: 7px 14px; font-size: 12px;
  border: 1px solid rgba(0, 217, 255, 0.35);
  background: rgba(0, 217, 255, 0.10); color: #d8f7ff;
  transition: background 0.18s ease, border-color 0.18s ease;
}
button:hover { background: rgba(0, 217, 255, 0.22); }
button.danger {
  border-color: rgba(255, 107, 149, 0.45);
  background: rgba(255, 107, 149, 0.10); color: #ffd7e2;
}
button.danger:hover { background: rgba(255, 107, 149, 0.22); }
main { flex: 1; display: flex; min-height: 0; }
#listPane {
  width: 38%; min-width: 300px; overflow-y: auto; padding: 14px;
  border-right: 1px solid rgba(255, 255, 255, 0.07);
}
#detailPane { flex: 1; overflow-y: auto; padding: 20px 24px; }
.item {
  border: 1px solid rgba(255, 255, 255, 0.07); border-radius: 12px;
  background: rgba(255, 255, 255, 0.035);
  padding: 12px 14px; margin-bottom: 10px; cursor: pointer;
  transition: background 0.18s ease, border-color 0.18s ease;
}
.item:hover { border-color: rgba(0, 217, 255, 0.35); background: rgba(0, 217, 255, 0.06); }
.item.active { border-color: rgba(157, 78, 221, 0.65); background: rgba(157, 78, 221, 0.12); }
.item-head { display: flex; align-items: center; justify-content: space-between; gap: 8px; }
.item-name { font-size: 14px; font-weight: 600; word-break: break-all; }
.badge {
  flex: none; font-size: 11px; padding: 2px 8px; border-radius: 8px;
  color: #ffd7e2; background: rgba(255, 107, 149, 0.18);
  border: 1px solid rgba(255, 107, 149, 0.5);
}
.item-meta { font-size: 11px; color: #8f8fa8; margin-top: 5px; }
.item-summary {
  font-size: 12px; color: #b3b3cc; margin-top: 6px; line-height: 1.5;
  display: -webkit-box; -webkit-line-clamp: 2; -webkit-box-orient: vertical;
  overflow: hidden;
}
.detail-head { display: flex; align-items: flex-start; justify-content: space-between; gap: 16px; }
.detail-name { font-size: 20px; font-weight: 600; word-break: break-all; }
.detail-meta { font-size: 12px; color: #8f8fa8; margin-top: 6px; }
.detail-actions { display: flex; gap: 8px; flex: none; }
audio { width: 100%; margin: 18px 0 4px 0; }
.panel {
  margin-top: 18px; border: 1px solid rgba(255, 255, 255, 0.07);
  border-radius: 14px; background: rgba(255, 255, 255, 0.03);
  padding: 16px 18px;
}
.panel-title { font-size: 13px; font-weight: 600; letter-spacing: 1px; margin-bottom: 10px; }
.panel-title.purple { color: #c9a4ff; }
.panel-title.cyan { color: #00d9ff; }
.panel-body {
  font-size: 13.5px; line-height: 1.75; color: #dcdce8;
  white-space: pre-wrap; word-break: break-word;
}
.placeholder { font-size: 12.5px; color: #7c7c96; }
.empty { padding: 40px 16px; text-align: center; color: #7c7c96; font-size: 13px; }
</style>
</head>
<body>
<header>
  <div>
    <div class="title">录音管理 · 电脑端</div>
    <div class="hint">手机与电脑需处于同一 WiFi · 录音仅在本机局域网内传输</div>
  </div>
  <button id="btnRefresh">刷新列表</button>
</header>
<main>
  <section id="listPane"></section>
  <section id="detailPane"></section>
</main>
<script>
var TOKEN = '__TOKEN__';
var BASE = '/s/' + TOKEN + '/';
var items = [];
var currentId = 0;

function byId(id) { return document.getElementById(id); }

function el(tag, cls, text) {
  var node = document.createElement(tag);
  if (cls) node.className = cls;
  if (text !== undefined && text !== null) node.textContent = text;
  return node;
}

function clearNode(node) {
  while (node.firstChild) node.removeChild(node.firstChild);
}

function postForm(url, params) {
  var parts = [];
  for (var key in params) {
    parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
  }
  return fetch(url, {
    method: 'POST',
    headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=utf-8' },
    body: parts.join('&')
  }).then(function (resp) { return resp.json(); });
}

function findItem(id) {
  for (var i = 0; i < items.length; i++) {
    if (items[i].id === id) return items[i];
  }
  return null;
}

function loadList() {
  fetch(BASE + 'api/list', { cache: 'no-store' }).then(function (resp) {
    return resp.json();
  }).then(function (data) {
    items = (data && data.items) ? data.items : [];
    if (currentId > 0 && !findItem(currentId)) currentId = 0;
    renderList();
    renderDetail();
  }).catch(function () {
    var pane = byId('listPane');
    clearNode(pane);
    pane.appendChild(el('div', 'empty', '加载失败，请确认手机端应用仍在运行'));
  });
}

function renderList() {
  var pane = byId('listPane');
  clearNode(pane);
  if (items.length === 0) {
    pane.appendChild(el('div', 'empty', '暂无录音记录'));
    return;
  }
  for (var i = 0; i < items.length; i++) {
    pane.appendChild(buildCard(items[i]));
  }
}

function buildCard(it) {
  var card = el('div', 'item' + (it.id === currentId ? ' active' : ''));
  var head = el('div', 'item-head');
  head.appendChild(el('div', 'item-name', it.name || '未命名录音'));
  if (it.emergency) head.appendChild(el('span', 'badge', '紧急'));
  card.appendChild(head);
  card.appendChild(el('div', 'item-meta', (it.timeText || '') + ' · ' + (it.durationText || '')));
  card.appendChild(el('div', 'item-summary', it.summary ? it.summary : 'AI 摘要生成中…'));
  card.addEventListener('click', function () {
    currentId = it.id;
    renderList();
    renderDetail();
  });
  return card;
}

function renderDetail() {
  var pane = byId('detailPane');
  clearNode(pane);
  var it = currentId > 0 ? findItem(currentId) : null;
  if (!it) {
    pane.appendChild(el('div', 'empty', '请在左侧选择一条录音查看详情'));
    return;
  }
  var head = el('div', 'detail-head');
  var info = el('div');
  info.appendChild(el('div', 'detail-name', it.name || '未命名录音'));
  var meta = (it.timeText || '') + ' · ' + (it.durationText || '');
  if (it.emergency) meta = meta + ' · 紧急录音';
  info.appendChild(el('div', 'detail-meta', meta));
  var actions = el('div', 'detail-actions');
  var btnRename = el('button', '', '重命名');
  btnRename.addEventListener('click', function () { doRename(it); });
  var btnDelete = el('button', 'danger', '删除');
  btnDelete.addEventListener('click', function () { doDelete(it); });
  actions.appendChild(btnRename);
  actions.appendChild(btnDelete);
  head.appendChild(info);
  head.appendChild(actions);
  pane.appendChild(head);

  var audio = document.createElement('audio');
  audio.controls = true;
  audio.preload = 'none';
  audio.src = BASE + 'audio/' + it.id;
  pane.appendChild(audio);

  pane.appendChild(buildPanel('purple', '录音文字', it.transcript,
    '录音文字尚未生成（AI 处理中或未配置服务商）'));
  pane.appendChild(buildPanel('cyan', '内容分析与建议', it.analysis,
    '内容分析尚未生成（AI 处理中或未配置服务商）'));
}

function buildPanel(colorCls, title, content, placeholder) {
  var panel = el('div', 'panel');
  panel.appendChild(el('div', 'panel-title ' + colorCls, title));
  if (content) {
    panel.appendChild(el('div', 'panel-body', content));
  } else {
    panel.appendChild(el('div', 'placeholder', placeholder));
  }
  return panel;
}

function doRename(it) {
  var name = window.prompt('重命名录音', it.name || '');
  if (name === null) return;
  var trimmed = name.trim();
  if (!trimmed) { window.alert('名称不能为空'); return; }
  if (trimmed.length > 60) { window.alert('名称最长 60 个字符'); return; }
  postForm(BASE + 'api/rename', { id: it.id, name: trimmed }).then(function (data) {
    if (!data || data.ok !== true) {
      window.alert((data && data.error) ? data.error : '重命名失败');
      return;
    }
    loadList();
  }).catch(function () { window.alert('重命名失败，请检查网络'); });
}

function doDelete(it) {
  if (!window.confirm('确定删除「' + (it.name || '该录音') + '」吗？删除后不可恢复。')) return;
  postForm(BASE + 'api/delete', { id: it.id }).then(function (data) {
    if (!data || data.ok !== true) {
      window.alert((data && data.error) ? data.error : '删除失败');
      return;
    }
    if (currentId === it.id) currentId = 0;
    loadList();
  }).catch(function () { window.alert('删除失败，请检查网络'); });
}

byId('btnRefresh').addEventListener('click', loadList);
loadList();
</script>
</body>
</html>"""
}
