package com.dravilor.tv.content

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implementação real: baixa por streaming em buffer de caracteres, sem manter a lista inteira
 * copiada na memória. Confere o contentLength declarado **e** o total lido de fato na hora do
 * streaming: se o servidor mentir dizendo que o arquivo é pequeno, estouramos o teto no contador.
 */
class OkHttpListStreamer(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) : ListStreamer {

    override suspend fun stream(
        url: String,
        maxBytes: Long,
        onProgress: (Long) -> Unit,
        onChunk: (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        try {
            // use closes the response on every path, including the throws inside.
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) {
                    throw SourceException("O servidor da lista recusou o acesso (login vencido ou bloqueado?).")
                }
                if (!resp.isSuccessful) {
                    throw SourceException("O servidor da lista respondeu com erro ${resp.code}.")
                }
                val body = resp.body ?: throw SourceException("O servidor da lista respondeu algo inválido.")
                // OkHttp reports -1 when the length is unknown, so this passes and the counter in
                // the loop enforces the cap.
                if (body.contentLength() > maxBytes) {
                    throw SourceException("A lista é grande demais para este aparelho.")
                }

                val reader = body.charStream()
                // Each chunk handed to onChunk holds at most 32768 chars.
                val buf = CharArray(32 * 1024)
                var total = 0L
                while (true) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    // total counts decoded chars, so maxBytes is compared with a char count.
                    total += n
                    // contentLength pode não bater: o limite real é o total lido de fato.
                    if (total > maxBytes) {
                        throw SourceException("A lista é grande demais para este aparelho.")
                    }
                    // Progress is reported before the chunk is delivered, and its total already
                    // includes this chunk.
                    onProgress(total)
                    onChunk(String(buf, 0, n))
                }
            }
        } catch (e: SourceException) {
            // Passed through unchanged so its specific message is kept.
            throw e
        } catch (_: IOException) {
            // Covers failed connects, timeouts and drops partway through the read.
            throw SourceException("A conexão com o servidor da lista caiu no meio do download.")
        } catch (_: IllegalArgumentException) {
            // OkHttp rejects a malformed URL with IllegalArgumentException when building the
            // request.
            throw SourceException("Endereço da lista inválido.")
        }
    }
}
