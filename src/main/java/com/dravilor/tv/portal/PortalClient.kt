/*
 * Talks to the device portal over HTTP with OkHttp, mapping each PortalApi method to a request on
 * a fixed /api/device path. Each public method encodes its body with the shared portalJson and a
 * private body class, then goes through call. call runs execute on the IO dispatcher and decodes
 * the reply into the expected type. execute adds the device headers when an identity is given, and
 * turns non-2xx replies and IOExceptions into PortalException; call does the same for decode
 * failures. Status 0 marks a failure that carries no HTTP error code.
 */
package com.dravilor.tv.portal

import com.dravilor.tv.Identity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Mensagem amigável para uma falha de rede. */
fun networkMessage(e: IOException): String = when (e) {
    is SocketTimeoutException -> "O servidor demorou para responder. Tente de novo."
    is UnknownHostException -> "Sem internet no aparelho (não achou o endereço do servidor)."
    is SSLException -> "Falha na conexão segura (HTTPS). Confira se a data e a hora do aparelho estão certas."
    is ConnectException -> "Sem conexão com o servidor."
    else -> "Sem conexão com o servidor."
}

/** The one Json for the portal's bodies; the portal may send keys the app does not know. */
internal val portalJson = Json { ignoreUnknownKeys = true }

/**
 * Cliente HTTP do portal: autentica o dispositivo pelos cabeçalhos X-Device-Id/X-Device-Secret
 * e converte respostas de erro em [PortalException].
 */
class PortalClient(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val addReadTimeoutSeconds: Long = 60,
) : PortalApi {

    /**
     * Media type for every request body; since it names no charset, OkHttp encodes the string as
     * UTF-8.
     */
    private val jsonType = "application/json".toMediaType()

    /**
     * Passes identity = null, so no device headers are sent; the id and secret travel in the JSON
     * body as device_id and device_secret instead.
     */
    override suspend fun register(identity: Identity, platform: String, appVersion: String): StatusResponse =
        call(
            method = "POST", path = "/api/device/register", identity = null,
            body = portalJson.encodeToString(RegisterBody(identity.deviceId, identity.secret, platform, appVersion)),
        )

    override suspend fun status(identity: Identity): StatusResponse =
        call(method = "GET", path = "/api/device/status", identity = identity)

    override suspend fun resetPin(identity: Identity): String {
        // OkHttp rejects a POST with no body, so an empty JSON object is sent; only the pin field
        // of the reply is returned.
        val r = call<PinResponse>(method = "POST", path = "/api/device/reset-pin", identity = identity, body = "{}")
        return r.pin
    }

    override suspend fun playlists(identity: Identity): List<PlaylistSource> {
        val r = call<DataList<PlaylistSource>>(method = "GET", path = "/api/device/playlists", identity = identity)
        return r.data
    }

    override suspend fun addPlaylist(
        identity: Identity,
        name: String,
        url: String,
        username: String,
        password: String,
    ): Long {
        // Uses the longer read timeout, 60 seconds by default against 15 for other calls; the type
        // is fixed to xtream.
        val r = call<Created>(
            method = "POST", path = "/api/device/playlists", identity = identity,
            body = portalJson.encodeToString(AddBody(name, "xtream", url, username, password)),
            readTimeoutSeconds = addReadTimeoutSeconds,
        )
        return r.id
    }

    /**
     * Same path as addPlaylist; the type field, here m3u, tells the portal which kind is being
     * added.
     */
    override suspend fun addM3u(identity: Identity, name: String, url: String): Long {
        val r = call<Created>(
            method = "POST", path = "/api/device/playlists", identity = identity,
            body = portalJson.encodeToString(AddM3uBody(name, "m3u", url)),
            readTimeoutSeconds = addReadTimeoutSeconds,
        )
        return r.id
    }

    override suspend fun updatePlaylist(
        identity: Identity,
        id: Long,
        name: String,
        type: String,
        url: String,
        username: String?,
        password: String?,
    ) {
        // The reply is decoded as a JsonObject only to check it, so a 2xx body that is not a JSON
        // object still ends as a PortalException.
        call<JsonObject>(
            method = "PUT", path = "/api/device/playlists/$id", identity = identity,
            body = portalJson.encodeToString(UpdateBody(name, type, url, username, password)),
            readTimeoutSeconds = addReadTimeoutSeconds,
        )
    }

    /**
     * Unlike POST, DELETE may go with no body, so none is built.
     */
    override suspend fun deletePlaylist(identity: Identity, id: Long) {
        call<JsonObject>(method = "DELETE", path = "/api/device/playlists/$id", identity = identity)
    }

    override suspend fun messages(identity: Identity): List<TvMessage> {
        val r = call<DataList<TvMessage>>(method = "GET", path = "/api/device/messages", identity = identity)
        return r.data
    }

    override suspend fun diagnostics(identity: Identity, diagnostics: Diagnostics) {
        call<JsonObject>(
            method = "POST", path = "/api/device/diagnostics", identity = identity,
            body = portalJson.encodeToString(DiagBody(diagnostics)),
        )
    }

    override suspend fun log(identity: Identity, type: String, message: String, context: LogContext) {
        call<JsonObject>(
            method = "POST", path = "/api/device/log", identity = identity,
            body = portalJson.encodeToString(LogBody(type, message, context)),
        )
    }

    /**
     * Inline with reified T so the serializer for T is resolved at each call site. A
     * PortalException from execute passes through unchanged; only a failed decode of a successful
     * body is wrapped here, with status 0.
     */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        identity: Identity?,
        body: String? = null,
        readTimeoutSeconds: Long? = null,
    ): T {
        val text = execute(method, path, identity, body, readTimeoutSeconds)
        return try {
            portalJson.decodeFromString<T>(text)
        } catch (e: Exception) {
            throw PortalException(0, null, "Resposta inesperada do servidor.")
        }
    }

    // Se readTimeoutSeconds for informado, esta chamada usa um cliente com esse tempo de leitura.
    private suspend fun execute(
        method: String,
        path: String,
        identity: Identity?,
        body: String?,
        readTimeoutSeconds: Long? = null,
    ): String = withContext(Dispatchers.IO) {
        // trimEnd drops any trailing slashes of baseUrl, so a base ending in one or two slashes
        // still joins the path with exactly one.
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
        // Skipped only for register, which passes a null identity.
        if (identity != null) {
            builder.header("X-Device-Id", identity.deviceId)
                .header("X-Device-Secret", identity.secret)
        }
        builder.method(method, body?.toRequestBody(jsonType))

        // newBuilder keeps the pool, dispatcher and other timeouts of http and changes only the
        // read timeout; with null, the shared client is used as is.
        val client = readTimeoutSeconds?.let { http.newBuilder().readTimeout(it, TimeUnit.SECONDS).build() } ?: http
        try {
            // use closes the response; the body is read before the status check so an error body
            // can still be parsed.
            client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A body that is not a JSON object gives null, so a 502 with an HTML page
                    // becomes PortalException(502, null, "Erro 502"); a JSON null in status or
                    // message also reads as null.
                    val obj = runCatching { portalJson.parseToJsonElement(text).jsonObject }.getOrNull()
                    throw PortalException(
                        resp.code,
                        obj?.get("status")?.jsonPrimitive?.contentOrNull,
                        obj?.get("message")?.jsonPrimitive?.contentOrNull ?: "Erro ${resp.code}",
                    )
                }
                text
            }
        } catch (e: IOException) {
            // PortalException is not an IOException, so the one thrown above passes this catch;
            // only network and body-read failures land here, with status 0.
            throw PortalException(0, null, networkMessage(e))
        }
    }

    /**
     * Property names are the JSON keys, hence the snake_case names.
     */
    @Serializable private class RegisterBody(
        val device_id: String, val device_secret: String,
        val platform: String, val app_version: String,
    )

    @Serializable private class AddBody(
        val name: String, val type: String, val url: String,
        val username: String, val password: String,
    )

    @Serializable private class AddM3uBody(val name: String, val type: String, val url: String)

    /**
     * Null credentials, as for an M3U list, are written as explicit JSON nulls under the default
     * Json settings.
     */
    @Serializable private class UpdateBody(
        val name: String, val type: String, val url: String,
        val username: String?, val password: String?,
    )

    @Serializable private class LogBody(val type: String, val message: String, val context: LogContext)

    @Serializable private class DiagBody(val diagnostics: Diagnostics)

    /**
     * Only id is read; any other keys of the reply are ignored by portalJson.
     */
    @Serializable private class Created(val id: Long)
}
