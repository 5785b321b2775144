// Stand-in for the app's own server, which is not to be had. Every answer is computed from the
// data file standin/data.json (on the class path) and the request. Answers use the app's
// {code, msg, data} envelope. Server-relative links in the data are made absolute from the
// request's Host. Runs on 127.0.0.1 (port 18080 unless told otherwise); main() runs it alone.
package com.selravel.facemaker.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import kotlin.math.PI
import kotlin.math.sin

object StandInServer {

    const val DEFAULT_PORT = 18080

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var data = JSONObject()
    /** Search keywords and how often they were searched (from the data file, then counted). */
    private val rank = LinkedHashMap<String, Int>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Starts (or restarts) the server on 127.0.0.1 and returns the port it listens on (0 picks a free one). */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = DEFAULT_PORT): Int {
        stop()
        data = JSONObject(StandInServer::class.java.getResourceAsStream("/standin/data.json")!!
            .use { it.readBytes().toString(Charsets.UTF_8) })
        synchronized(rank) {
            rank.clear()
            data.optJSONArray("rank")?.forEachObject { rank[it.getString("keyword")] = it.optInt("count") }
        }
        files.clear()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return http.address.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: DEFAULT_PORT)
        println("Stand-in server listening on http://127.0.0.1:$port/")
        Thread.currentThread().join()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            // From the raw target: a doubled leading slash ("//api/...") would otherwise read as a host.
            val path = exchange.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/").trim('/')
            val params = params(exchange)
            val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server?.address?.port}") + "/"
            when {
                path == "api/tab" -> sendJson(exchange, ok(data.getJSONArray("tabs")))
                path == "api/home/getHomeConfig" -> sendJson(exchange, ok(homeConfig(base)))
                path == "api/search/getRankTopic" -> sendJson(exchange, ok(rankTopics(params)))
                path == "api/search" -> sendJson(exchange, search(base, params))
                path == "api/template/listAll" -> sendJson(exchange, ok(templates(base)))
                path == "api/tools/list" -> sendJson(exchange, ok(tools(base)))
                path == "api/client/checkUpdate" -> sendJson(exchange, ok(version(base)))
                path == "api/client/checkFake" -> sendJson(exchange, envelope(-7, data.getJSONObject("licence").getString("msg"), JSONObject.NULL))
                path.startsWith("api/") && data.getJSONObject("feeds").has(path.substring(3)) ->
                    sendJson(exchange, ok(feed(base, path.substring(3), params)))
                path == data.getJSONObject("version").getString("appUrl") -> sendApk(exchange)
                path.startsWith("notice/") -> sendNotice(exchange, path.substring("notice/".length))
                path in pictureNames() -> send(exchange, 200, contentType(path), picture(path))
                else -> send(exchange, 404, "application/json;charset=utf-8",
                    envelope(-1, "no such route: /$path", JSONObject.NULL).toString().toByteArray())
            }
        } catch (e: Exception) {
            send(exchange, 500, "application/json;charset=utf-8",
                envelope(-1, e.toString(), JSONObject.NULL).toString().toByteArray())
        }
    }

    // ---- routes -------------------------------------------------------------------------------

    private fun homeConfig(base: String): JSONObject {
        val config = JSONObject(data.getJSONObject("homeConfig").toString())
        config.optJSONObject("notice")?.let { it.put("uri", absolute(base, it.optString("uri"))) }
        return config
    }

    private fun rankTopics(params: Map<String, String>): JSONArray {
        val sorted = synchronized(rank) { rank.entries.sortedByDescending { it.value }.map { it.key to it.value } }
        return JSONArray(pageOf(sorted, params.int("page", 1), params.int("size", 20))
            .map { (keyword, count) -> JSONObject().put("keyword", keyword).put("count", count) })
    }

    /** Pictures whose desc or name holds the keyword; -5 when none does. agreeToTank=1 counts the keyword into the rank. */
    private fun search(base: String, params: Map<String, String>): JSONObject {
        val keyword = params["keyword"].orEmpty().trim()
        val page = params.int("page", 1)
        if (keyword.isEmpty()) return envelope(-1, "keyword is empty", JSONArray())
        if (params["agreeToTank"] == "1" && page == 1) {
            synchronized(rank) { rank[keyword] = (rank[keyword] ?: 0) + 1 }
        }
        val found = allPictures().filter {
            it.optString("desc").contains(keyword, true) || it.optString("name").contains(keyword, true)
        }
        if (found.isEmpty()) return envelope(-5, "没有找到相关表情", JSONArray())
        return ok(JSONArray(pageOf(found, page, params.int("size", 20)).map {
            JSONObject()
                .put("out_id", it.getString("name").substringBeforeLast('.'))
                .put("image_url", absolute(base, it.getString("uri")))
                .put("desc", it.optString("desc"))
                .put("name", it.getString("name"))
                .put("path", it.getString("uri"))
        }))
    }

    private fun templates(base: String): JSONArray {
        val list = JSONArray(data.getJSONArray("templates").toString())
        list.forEachObject { it.put("url", absolute(base, it.getString("url"))) }
        return list
    }

    private fun tools(base: String): JSONArray {
        val list = JSONArray(data.getJSONArray("tools").toString())
        list.forEachObject { it.put("iconUrl", absolute(base, it.optString("iconUrl"))) }
        return list
    }

    private fun version(base: String): JSONObject {
        val version = data.getJSONObject("version")
        return JSONObject()
            .put("versionName", version.getString("versionName"))
            .put("versionCode", version.getInt("versionCode"))
            .put("updateContent", version.optString("updateContent"))
            .put("appUrl", absolute(base, version.getString("appUrl")))
    }

    /** One page (p, from 1) of a tab's feed: groups for a grouped tab, pictures for a list tab. */
    private fun feed(base: String, url: String, params: Map<String, String>): JSONArray {
        val feed = data.getJSONObject("feeds").getJSONObject(url)
        val sizes = data.getJSONObject("pageSize")
        val page = params.int("p", 1)
        val groups = feed.optJSONArray("groups")
        if (groups != null) {
            return JSONArray(pageOf(groups.objects(), page, sizes.getInt("groups")).map { group ->
                JSONObject().put("title", group.optString("title"))
                    .put("imageList", JSONArray(group.getJSONArray("imageList").objects().map { emoji(base, it) }))
            })
        }
        return JSONArray(pageOf(feed.getJSONArray("imageList").objects(), page, sizes.getInt("list")).map { emoji(base, it) })
    }

    private fun emoji(base: String, picture: JSONObject) = JSONObject()
        .put("desc", picture.optString("desc"))
        .put("name", picture.getString("name"))
        .put("path", picture.getString("uri"))
        .put("uri", absolute(base, picture.getString("uri")))

    private fun sendNotice(exchange: HttpExchange, id: String) {
        val notice = data.getJSONObject("homeConfig").optJSONObject("notice")
        if (notice == null || notice.optString("id") != id) {
            send(exchange, 404, "text/plain;charset=utf-8", "no such notice".toByteArray())
            return
        }
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escape(notice.optString("noticeTitle"))}" +
                "</title></head><body><h1>${escape(notice.optString("noticeTitle"))}</h1>" +
                "<p>${escape(notice.optString("noticeContent"))}</p></body></html>"
        send(exchange, 200, "text/html;charset=utf-8", html.toByteArray())
    }

    /** The APK download: Content-Length always sent; a Range of "bytes=from-" or "bytes=from-to" gets 206. */
    private fun sendApk(exchange: HttpExchange) {
        val body = files.getOrPut("apk") { apk() }
        val range = exchange.requestHeaders.getFirst("Range")
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (match == null) {
            send(exchange, 200, "application/vnd.android.package-archive", body)
            return
        }
        val from = match.groupValues[1].toLong()
        val to = match.groupValues[2].toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
        if (from >= body.size || from > to) {
            exchange.responseHeaders.set("Content-Range", "bytes */${body.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
        send(exchange, 206, "application/vnd.android.package-archive", body.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    // ---- generated files ----------------------------------------------------------------------

    /** A zip (as an APK is) naming the version, padded to the data file's apkSize. */
    private fun apk(): ByteArray {
        val version = data.getJSONObject("version")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write("FaceMaker ${version.getString("versionName")} (${version.getInt("versionCode")}) stand-in package\n".toByteArray())
            zip.closeEntry()
            val filler = ByteArray(maxOf(0, version.optInt("apkSize") - 200)) { (it % 251).toByte() }
            val entry = ZipEntry("assets/filler.bin")
            entry.method = ZipEntry.STORED
            entry.size = filler.size.toLong()
            entry.crc = CRC32().apply { update(filler) }.value
            zip.putNextEntry(entry)
            zip.write(filler)
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /** Every picture path the data points at (the "uri"/"url"/"iconUrl" values under img/). */
    private fun pictureNames(): Set<String> {
        val names = HashSet<String>()
        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> value.keys().forEach { walk(value.get(it)) }
                is JSONArray -> (0 until value.length()).forEach { walk(value.get(it)) }
                is String -> if (value.startsWith("img/")) names.add(value)
            }
        }
        walk(data)
        return names
    }

    private fun picture(path: String): ByteArray = files.getOrPut(path) {
        val pictures = data.getJSONObject("pictures")
        val size = pictures.getInt("size")
        if (path.endsWith(".gif")) {
            // A template GIF has as many frames as its splits cover; other GIFs take the default.
            val template = data.getJSONArray("templates").objects().firstOrNull { it.getString("url") == path }
            val frames = template?.getJSONArray("splitList")?.objects()?.maxOf { it.getInt("endFrame") + 1 }
                ?: pictures.getInt("gifFrames")
            gif((0 until frames).map { face(path, size, it, frames) }, pictures.getInt("gifDelayMs"))
        } else {
            ByteArrayOutputStream().also { ImageIO.write(face(path, size, 0, 1), "png", it) }.toByteArray()
        }
    }

    /** A plain placeholder: a face on a background coloured from the name; frames make it bob and talk. */
    private fun face(name: String, size: Int, frame: Int, frames: Int): BufferedImage {
        val seed = name.hashCode()
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor((seed ushr 8 and 0xFF) / 255f, 0.35f, 0.95f)
        g.fillRect(0, 0, size, size)
        val phase = if (frames > 1) sin(2 * PI * frame / frames) else 0.0
        val r = size * 0.38
        val cx = size / 2.0
        val cy = size / 2.0 + phase * size * 0.05
        g.color = Color(255, 214, 64)
        g.fill(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
        g.color = Color(70, 45, 20)
        g.stroke = BasicStroke(size / 40f)
        g.draw(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
        val eyeH = r * 0.28 * (if (frames > 1 && frame == frames - 1) 0.2 else 1.0)
        for (side in listOf(-1, 1)) {
            g.fill(Ellipse2D.Double(cx + side * r * 0.38 - r * 0.09, cy - r * 0.3 - eyeH / 2, r * 0.18, eyeH))
        }
        val open = 0.15 + 0.25 * (phase + 1) / 2
        when (Math.floorMod(seed, 3)) {
            0 -> g.draw(Arc2D.Double(cx - r * 0.5, cy - r * 0.2, r, r * 0.7, 200.0, 140.0, Arc2D.OPEN))
            1 -> g.fill(Ellipse2D.Double(cx - r * 0.22, cy + r * 0.25, r * 0.44, r * open * 2))
            else -> g.draw(Arc2D.Double(cx - r * 0.4, cy + r * 0.3, r * 0.8, r * 0.5, 20.0, 140.0, Arc2D.OPEN))
        }
        g.dispose()
        return image
    }

    /** An endlessly looping GIF of the frames. */
    private fun gif(frames: List<BufferedImage>, delayMs: Int): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            writer.prepareWriteSequence(null)
            frames.forEachIndexed { index, frame ->
                val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null)
                val format = metadata.nativeMetadataFormatName
                val root = metadata.getAsTree(format) as IIOMetadataNode
                child(root, "GraphicControlExtension").apply {
                    setAttribute("disposalMethod", "none")
                    setAttribute("userInputFlag", "FALSE")
                    setAttribute("transparentColorFlag", "FALSE")
                    setAttribute("delayTime", (delayMs / 10).toString())
                    setAttribute("transparentColorIndex", "0")
                }
                if (index == 0) {
                    val loop = IIOMetadataNode("ApplicationExtension").apply {
                        setAttribute("applicationID", "NETSCAPE")
                        setAttribute("authenticationCode", "2.0")
                        userObject = byteArrayOf(1, 0, 0)
                    }
                    child(root, "ApplicationExtensions").appendChild(loop)
                }
                metadata.setFromTree(format, root)
                writer.writeToSequence(IIOImage(frame, null, metadata), null)
            }
            writer.endWriteSequence()
        }
        writer.dispose()
        return out.toByteArray()
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The metadata node of that name under root, added when missing. */
    private fun child(root: IIOMetadataNode, name: String): IIOMetadataNode {
        for (i in 0 until root.length) {
            val node = root.item(i)
            if (node.nodeName == name) return node as IIOMetadataNode
        }
        return IIOMetadataNode(name).also { root.appendChild(it) }
    }

    private fun ok(payload: Any) = envelope(0, "success", payload)

    private fun envelope(code: Int, msg: String, payload: Any) =
        JSONObject().put("code", code).put("msg", msg).put("data", payload)

    /** A server-relative link ("img/a.png") made absolute; empty values and links with a scheme stay. */
    private fun absolute(base: String, value: String) =
        if (value.isEmpty() || value.contains(':')) value else base + value.trimStart('/')

    private fun allPictures(): List<JSONObject> {
        val all = LinkedHashMap<String, JSONObject>()
        val feeds = data.getJSONObject("feeds")
        feeds.keys().forEach { key ->
            val feed = feeds.getJSONObject(key)
            feed.optJSONArray("groups")?.forEachObject { group -> group.getJSONArray("imageList").forEachObject { all[it.getString("uri")] = it } }
            feed.optJSONArray("imageList")?.forEachObject { all[it.getString("uri")] = it }
        }
        return all.values.toList()
    }

    private fun <T> pageOf(items: List<T>, page: Int, size: Int): List<T> {
        val from = (maxOf(page, 1) - 1).toLong() * maxOf(size, 1)
        return if (from >= items.size) emptyList() else items.subList(from.toInt(), minOf(items.size, from.toInt() + maxOf(size, 1)))
    }

    /** Query parameters and, for a POST, form parameters (the form wins). */
    private fun params(exchange: HttpExchange): Map<String, String> {
        val params = HashMap<String, String>()
        fun parse(text: String?) {
            text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
                params[key] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
        parse(exchange.requestURI.toString().substringAfter('?', ""))
        if (exchange.requestMethod.equals("POST", true)) {
            parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        }
        return params
    }

    private fun Map<String, String>.int(key: String, default: Int) = this[key]?.trim()?.toIntOrNull() ?: default

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) = objects().forEach(action)

    private fun contentType(path: String) = if (path.endsWith(".gif")) "image/gif" else "image/png"

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")

    private fun sendJson(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, "application/json;charset=utf-8", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
