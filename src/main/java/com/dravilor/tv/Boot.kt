package com.dravilor.tv

import com.dravilor.tv.portal.PortalApi
import com.dravilor.tv.portal.PortalException
import com.dravilor.tv.portal.StatusResponse

/**
 * Orquestra a maquina de estado do aparelho: a sequencia de chamadas ao portal que decide
 * qual [DeviceView] montar.
 */
class Boot(
    private val portal: PortalApi,
    private val store: Store,
    private val androidId: String,
    private val platform: String = "android",
    private val appVersion: String,
) {

    /** Caminho de inicio do app (splash). */
    suspend fun start(): DeviceView {
        var identity = resolveIdentity()
        // The resolved identity is written before registering, so it is kept even when the portal
        // is unreachable.
        saveIdentity(identity)

        val registered = try {
            portal.register(identity, platform = platform, appVersion = appVersion)
        } catch (e: PortalException) {
            // Only a 409 triggers a retry with a random identity; any other error returns Offline
            // with the current identity.
            if (e.status != 409) return Offline(identity, e)
            // 409 no registro: troca a identidade por uma aleatoria e registra de novo.
            identity = Identity.random()
            // The random identity is written before the second register, so a later failure still
            // leaves it stored.
            saveIdentity(identity)
            try {
                portal.register(identity, platform = platform, appVersion = appVersion)
            } catch (e2: PortalException) {
                return Offline(identity, e2)
            }
        }

        try {
            val pin = registered.pin
            // A PIN from the portal replaces any local one; resetPin is called only when neither
            // side has a PIN.
            if (pin != null) {
                // register retornou o PIN: usa e persiste.
                identity = identity.copy(pin = pin)
                saveIdentity(identity)
            } else if (identity.pin == null) {
                // Nenhum PIN do portal nem local: pede um PIN novo e persiste.
                val newPin = portal.resetPin(identity)
                identity = identity.copy(pin = newPin)
                saveIdentity(identity)
            }
        } catch (e: PortalException) {
            return Offline(identity, e)
        }

        return try {
            // The register response is treated as the first status.
            evaluate(identity, registered)
        } catch (e: PortalException) {
            Offline(identity, e)
        }
    }

    /** Re-avalia o estado do aparelho consultando o status no portal. */
    suspend fun refresh(identity: Identity): DeviceView {
        val status = try {
            portal.status(identity)
        } catch (e: PortalException) {
            return Offline(identity, e)
        }
        return try {
            evaluate(identity, status)
        } catch (e: PortalException) {
            Offline(identity, e)
        }
    }

    private suspend fun evaluate(identity: Identity, status: StatusResponse): DeviceView =
        when {
            // Order matters: blocked wins, and any status other than "active", including unknown
            // values, becomes Expired.
            status.status == "blocked" -> DeviceView.Blocked(identity, status)
            status.status != "active" -> DeviceView.Expired(identity, status)
            status.playlists.isEmpty() -> DeviceView.Setup(identity, status)
            else -> try {
                val playlists = portal.playlists(identity)
                DeviceView.Ready(identity, status, playlists)
            } catch (e: PortalException) {
                // On a 403 the body status decides the view: only "blocked" gives Blocked, and
                // anything else gives Expired. Other errors reach the caller, which returns
                // Offline.
                if (e.status == 403) {
                    // 403 em playlists: usa o status informado pelo portal no corpo (padrao "expired").
                    val corrected = status.copy(status = e.bodyStatus ?: "expired")
                    if (corrected.status == "blocked") {
                        DeviceView.Blocked(identity, corrected)
                    } else {
                        DeviceView.Expired(identity, corrected)
                    }
                } else {
                    throw e
                }
            }
        }

    private fun Offline(identity: Identity, error: PortalException): DeviceView.Offline {
        return DeviceView.Offline(identity, error.message ?: "Erro inesperado.")
    }

    /** Identidade derivada do ANDROID_ID; reaproveita a salva (com o PIN) quando existe. */
    private fun resolveIdentity(): Identity {
        val fresh = Identity.fromAndroidId(androidId)
        val saved = loadIdentity()
        // The saved identity, with its PIN, is reused, the random one taken after a 409 included.
        if (saved != null) {
            return saved
        }
        return fresh
    }

    private fun loadIdentity(): Identity? {
        val deviceId = store.get("deviceId") ?: return null
        val secret = store.get("secret") ?: return null
        // An empty stored PIN means no PIN, matching how saveIdentity writes null.
        val pin = store.get("pin")?.ifEmpty { null }
        return Identity(deviceId = deviceId, secret = secret, pin = pin)
    }

    private fun saveIdentity(identity: Identity) {
        store.set("deviceId", identity.deviceId)
        store.set("secret", identity.secret)
        store.set("pin", identity.pin ?: "")
    }
}
