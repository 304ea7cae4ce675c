/*
 * Fetches a URL's whole body as text on the IO dispatcher, mapping refused access, other error
 * codes, connection failures and malformed URLs to SourceException messages.
 */
package com.dravilor.tv.content

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implementação real sobre OkHttp. A checagem de TLS é a padrão do cliente:
 * certificado expirado ou de outro domínio falha a conexão. Nunca desligue.
 */
class OkHttpTextFetcher(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build(),
) : TextFetcher {

    override suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                when {
                    // Checked before the generic case so 401 and 403 get the access-refused
                    // message.
                    resp.code == 401 || resp.code == 403 ->
                        throw SourceException("O servidor da lista recusou o acesso (login vencido ou bloqueado?).")
                    !resp.isSuccessful ->
                        throw SourceException("O servidor da lista respondeu com erro ${resp.code}.")
                }
                // A null body yields an empty string rather than an error.
                resp.body?.string() ?: ""
            }
        } catch (e: SourceException) {
            // Passes the status errors above through unchanged, ahead of the broader handlers.
            throw e
        } catch (_: IOException) {
            throw SourceException("Não foi possível conectar ao servidor da lista.")
        } catch (_: IllegalArgumentException) {
            // Request.Builder.url throws this for an unparseable URL.
            throw SourceException("Endereço da lista inválido.")
        }
    }
}
