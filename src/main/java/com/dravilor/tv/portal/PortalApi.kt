package com.dravilor.tv.portal

import com.dravilor.tv.Identity

/**
 * Abstração do que o app precisa do portal DraviLor. Os métodos lançam
 * [PortalException] em caso de falha.
 */
interface PortalApi {
    /** Registra o aparelho e retorna o status. */
    @Throws(PortalException::class)
    suspend fun register(identity: Identity, platform: String, appVersion: String): StatusResponse

    /** Consulta o status do aparelho. */
    @Throws(PortalException::class)
    suspend fun status(identity: Identity): StatusResponse

    /** Lista as playlists conectadas. */
    suspend fun playlists(identity: Identity): List<PlaylistSource>

    /** Lista os avisos do aparelho. */
    @Throws(PortalException::class)
    suspend fun messages(identity: Identity): List<TvMessage>

    /** Reporta diagnóstico. */
    @Throws(PortalException::class)
    suspend fun diagnostics(identity: Identity, diagnostics: Diagnostics)

    /** Gera novo PIN e o devolve. */
    @Throws(PortalException::class)
    suspend fun resetPin(identity: Identity): String

    /** Conecta uma nova playlist; retorna o id. */
    @Throws(PortalException::class)
    suspend fun addPlaylist(
        identity: Identity,
        name: String,
        url: String,
        username: String,
        password: String,
    ): Long

    // Opcionais: o default sinaliza não-suportado.

    @Throws(PortalException::class)
    suspend fun addM3u(identity: Identity, name: String, url: String): Long =
        throw PortalException(0, null, "Não suportado.")

    /**
     * Unlike log, this default throws instead of doing nothing, so callers must catch
     * PortalException. Status 0 with a null bodyStatus marks the optional call as unsupported.
     */
    @Throws(PortalException::class)
    suspend fun deletePlaylist(identity: Identity, id: Long): Unit =
        throw PortalException(0, null, "Não suportado.")

    /**
     * Same unsupported default as deletePlaylist: throws PortalException with status 0 and a null
     * bodyStatus. The credentials are null for an M3U list.
     */
    @Throws(PortalException::class)
    suspend fun updatePlaylist(
        identity: Identity, id: Long, name: String, type: String, url: String,
        username: String?, password: String?,
    ): Unit = throw PortalException(0, null, "Não suportado.")

    /** Loga um evento; por padrão não faz nada. */
    @Throws(PortalException::class)
    suspend fun log(identity: Identity, type: String, message: String, context: LogContext) {}
}
