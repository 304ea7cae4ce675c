// Stand-in for the DraviLor portal, written from PortalClient's and Updater's calls: the device API
// (register, status, reset-pin, playlists, messages, diagnostics, log, update offer and file) and
// the seller's website side under /site (set a device's status and details, add a list by MAC and
// PIN, post a message, offer an update, read a device). Devices live in memory; a device is
// authenticated by its X-Device-Id and X-Device-Secret headers. Binds 127.0.0.1 on the port it is given.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class PortalStub(port: Int = 0) {
    class Playlist(
        val id: Long, var name: String, var type: String, var url: String,
        var username: String?, var password: String?, var isDefault: Boolean = false, val isDemo: Boolean = false,
    )

    class Message(val id: Long, val title: String, val body: String)

    class Device(val id: String, var secret: String, var pin: String) {
        var status = "active"
        var trial = true
        var expiresAt: String? = LocalDate.now().plusDays(7).toString()
        var notice: String? = null
        var supportName: String? = null
        var whatsapp: String? = null
        var email: String? = null
        var adultTerms: List<String> = emptyList()
        val lists = mutableListOf<Playlist>()
        val messages = mutableListOf<Message>()
        var diagnostics: JsonObject? = null
        val logs = mutableListOf<JsonObject>()
    }

    class Refused(val code: Int, val body: JsonObject) : Exception()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val devices = java.util.concurrent.ConcurrentHashMap<String, Device>()
    private val ids = AtomicLong(100)
    private val random = SecureRandom()

    /** The update on offer: version and file bytes; null offers none. */
    @Volatile var update: Pair<String, ByteArray>? = null

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (r: Refused) {
                send(ex, r.code, r.body)
            } catch (e: Exception) {
                send(ex, 400, message("Pedido inválido: ${e.message}"))
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun newPin() = (100_000 + random.nextInt(900_000)).toString()
    private fun message(text: String) = buildJsonObject { put("message", text) }
    private fun refuse(code: Int, text: String, status: String? = null): Nothing =
        throw Refused(code, buildJsonObject { put("message", text); if (status != null) put("status", status) })

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) = send(ex, code, "application/json", body.toString().toByteArray())
    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod
        val raw = ex.requestBody.readBytes()
        val parsed = lazy { Json.parseToJsonElement(raw.decodeToString().ifEmpty { "{}" }).jsonObject }
        val body by parsed
        val ok = buildJsonObject { put("ok", true) }
        when {
            method == "POST" && path == "/api/device/register" -> send(ex, 200, status(register(body)))
            method == "GET" && path == "/api/app/update" -> send(ex, 200, offer(query(ex)["version"]))
            method == "GET" && path.startsWith("/files/") -> {
                val u = update?.takeIf { path == "/files/dravilor-${it.first}.apk" } ?: refuse(404, "Arquivo não encontrado.")
                send(ex, 200, "application/vnd.android.package-archive", u.second)
            }
            path.startsWith("/api/device/") -> {
                val d = auth(ex)
                val rest = path.removePrefix("/api/device/")
                when {
                    method == "GET" && rest == "status" -> send(ex, 200, status(d))
                    method == "POST" && rest == "reset-pin" -> { d.pin = newPin(); send(ex, 200, buildJsonObject { put("pin", d.pin) }) }
                    method == "GET" && rest == "playlists" -> send(ex, 200, buildJsonObject { put("data", JsonArray(playlists(d).map(::full))) })
                    method == "POST" && rest == "playlists" -> send(ex, 200, buildJsonObject { put("id", addList(d, body).id) })
                    method == "PUT" && rest.startsWith("playlists/") -> { updateList(d, rest.removePrefix("playlists/"), body); send(ex, 200, ok) }
                    method == "DELETE" && rest.startsWith("playlists/") -> { deleteList(d, rest.removePrefix("playlists/")); send(ex, 200, ok) }
                    method == "GET" && rest == "messages" -> send(ex, 200, buildJsonObject {
                        put("data", JsonArray(d.messages.map { m -> buildJsonObject { put("id", m.id); put("title", m.title); put("body", m.body) } }))
                    })
                    method == "POST" && rest == "diagnostics" -> { d.diagnostics = body["diagnostics"]?.jsonObject; send(ex, 200, ok) }
                    method == "POST" && rest == "log" -> { d.logs += body; send(ex, 200, ok) }
                    else -> refuse(404, "Não encontrado.")
                }
            }
            path.startsWith("/site/") -> site(ex, method, path.removePrefix("/site/"), raw, parsed)
            else -> refuse(404, "Não encontrado.")
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun auth(ex: HttpExchange): Device {
        val d = devices[ex.requestHeaders.getFirst("X-Device-Id") ?: ""]
        if (d == null || d.secret != ex.requestHeaders.getFirst("X-Device-Secret")) refuse(401, "Aparelho não reconhecido.")
        return d
    }

    /** A new id registers; a known id must bring its own secret (409 otherwise). */
    fun register(body: JsonObject): Device {
        val id = body.str("device_id") ?: refuse(422, "Informe o aparelho.")
        val secret = body.str("device_secret") ?: refuse(422, "Informe o aparelho.")
        val known = devices[id]
        if (known != null && known.secret != secret) refuse(409, "Este MAC já está em uso por outro aparelho.")
        return known ?: Device(id, secret, newPin()).also { devices[id] = it }
    }

    private fun expired(d: Device) = d.expiresAt?.let { LocalDate.parse(it.take(10)).isBefore(LocalDate.now()) } ?: false

    fun status(d: Device): JsonObject = buildJsonObject {
        put("device_id", d.id)
        put("status", d.status)
        put("is_free", false)
        put("is_trial", d.trial)
        put("expires_at", d.expiresAt)
        put("playlists", JsonArray(d.lists.map(::summary)))
        put("default_playlist_id", d.lists.firstOrNull { it.isDefault }?.id)
        put("notice", d.notice)
        if (d.supportName != null) put("support", buildJsonObject { put("name", d.supportName); put("whatsapp", d.whatsapp); put("email", d.email) })
        put("pin", d.pin)
        put("adult_terms", JsonArray(d.adultTerms.map(::JsonPrimitive)))
    }

    /** The lists, for an active device whose date has not passed; 403 with the status otherwise. */
    private fun playlists(d: Device): List<Playlist> {
        if (d.status != "active") refuse(403, "Aparelho sem acesso às listas.", d.status)
        if (expired(d)) refuse(403, "A ativação venceu.", "expired")
        return d.lists
    }

    private fun summary(p: Playlist) = buildJsonObject {
        put("id", p.id); put("name", p.name); put("type", p.type); put("is_default", p.isDefault); put("is_demo", p.isDemo)
    }

    private fun full(p: Playlist) = buildJsonObject {
        put("id", p.id); put("name", p.name); put("type", p.type); put("is_default", p.isDefault); put("is_demo", p.isDemo)
        put("url", p.url); put("username", p.username); put("password", p.password)
    }

    /** What a panel checks before it keeps a list. */
    private fun validate(type: String, url: String?, username: String?, password: String?) {
        if (type != "xtream" && type != "m3u") refuse(422, "Tipo de lista desconhecido.")
        if (url.isNullOrBlank()) refuse(422, "Informe o endereço da lista.")
        if (!Regex("^https?://[^/\\s]+(/\\S*)?$", RegexOption.IGNORE_CASE).matches(url)) refuse(422, "Endereço da lista inválido.")
        if (type == "xtream" && (username.isNullOrBlank() || password.isNullOrEmpty())) refuse(422, "Informe usuário e senha da lista.")
    }

    fun addList(d: Device, body: JsonObject): Playlist {
        val type = body.str("type") ?: "xtream"
        validate(type, body.str("url"), body.str("username"), body.str("password"))
        val p = Playlist(ids.incrementAndGet(), body.str("name")?.ifBlank { null } ?: "Minha lista", type, body.str("url")!!,
            body.str("username").takeIf { type == "xtream" }, body.str("password").takeIf { type == "xtream" },
            isDefault = d.lists.none { it.isDefault && !it.isDemo } && body["is_demo"]?.jsonPrimitive?.booleanOrNull != true,
            isDemo = body["is_demo"]?.jsonPrimitive?.booleanOrNull == true)
        d.lists += p
        return p
    }

    private fun listOf(d: Device, id: String) = d.lists.firstOrNull { it.id.toString() == id } ?: refuse(404, "Lista não encontrada.")

    private fun updateList(d: Device, id: String, body: JsonObject) {
        val p = listOf(d, id)
        val type = body.str("type") ?: p.type
        validate(type, body.str("url"), body.str("username"), body.str("password"))
        p.name = body.str("name") ?: p.name
        p.type = type
        p.url = body.str("url")!!
        p.username = body.str("username")
        p.password = body.str("password")
    }

    private fun deleteList(d: Device, id: String) {
        val p = listOf(d, id)
        d.lists.remove(p)
        if (p.isDefault) d.lists.firstOrNull { !it.isDemo }?.isDefault = true
    }

    /** The update offer for [version]: none when nothing is offered or it is that version. */
    private fun offer(version: String?): JsonObject {
        val u = update ?: return buildJsonObject { put("available", false) }
        if (u.first == version) return buildJsonObject { put("available", false) }
        val sha = MessageDigest.getInstance("SHA-256").digest(u.second).joinToString("") { "%02x".format(it) }
        return buildJsonObject {
            put("available", true); put("version", u.first); put("url", "$url/files/dravilor-${u.first}.apk")
            put("sha256", sha); put("size", u.second.size)
        }
    }

    fun device(mac: String): Device = devices[mac.uppercase()] ?: refuse(404, "Aparelho não encontrado.")

    fun postMessage(mac: String, title: String, text: String): Message =
        Message(ids.incrementAndGet(), title, text).also { device(mac).messages += it }

    /** The seller's website: everything a run or a test drives from outside the box. */
    private fun site(ex: HttpExchange, method: String, rest: String, raw: ByteArray, parsed: Lazy<JsonObject>) {
        val ok = buildJsonObject { put("ok", true) }
        val body by parsed
        when {
            method == "GET" && rest.startsWith("devices/") -> {
                val d = device(rest.removePrefix("devices/"))
                send(ex, 200, buildJsonObject {
                    put("status", status(d)); put("lists", JsonArray(d.lists.map(::full)))
                    put("diagnostics", d.diagnostics ?: JsonNull); put("logs", JsonArray(d.logs))
                })
            }
            method == "POST" && rest.startsWith("devices/") -> {
                val d = device(rest.removePrefix("devices/"))
                body.str("status")?.let { d.status = it }
                body["is_trial"]?.jsonPrimitive?.booleanOrNull?.let { d.trial = it }
                if ("expires_at" in body) d.expiresAt = body.str("expires_at")
                if ("notice" in body) d.notice = body.str("notice")
                if ("support_name" in body) d.supportName = body.str("support_name")
                if ("whatsapp" in body) d.whatsapp = body.str("whatsapp")
                if ("email" in body) d.email = body.str("email")
                body["adult_terms"]?.let { t -> d.adultTerms = t.jsonArray.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
                send(ex, 200, ok)
            }
            // As on the website: the list goes to the box whose MAC and PIN are typed.
            method == "POST" && rest == "playlists" -> {
                val d = devices[body.str("mac")?.uppercase() ?: ""]
                if (d == null || d.pin != body.str("pin")) refuse(403, "MAC ou PIN incorreto.")
                send(ex, 200, buildJsonObject { put("id", addList(d, body).id) })
            }
            method == "POST" && rest == "messages" ->
                send(ex, 200, buildJsonObject { put("id", postMessage(body.str("mac") ?: "", body.str("title") ?: "", body.str("body") ?: "").id) })
            method == "POST" && rest == "update" -> {
                update = (query(ex)["version"] ?: refuse(422, "Informe a versão.")) to raw
                send(ex, 200, ok)
            }
            method == "DELETE" && rest == "update" -> { update = null; send(ex, 200, ok) }
            else -> refuse(404, "Não encontrado.")
        }
    }
}
