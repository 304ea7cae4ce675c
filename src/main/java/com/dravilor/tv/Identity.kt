/*
 * Builds portal credentials in one of two ways: deterministically, by hashing the hardware id with
 * SHA-256 under fixed prefixes, or from SecureRandom. Both paths give a colon-separated six-byte
 * uppercase hex deviceId whose first byte is forced into the locally administered unicast form.
 */
package com.dravilor.tv

import java.security.MessageDigest
import java.security.SecureRandom

/** The portal identity: deviceId + secret, optional PIN. */
data class Identity(
    val deviceId: String,
    val secret: String,
    val pin: String? = null,
) {
    companion object {
        fun fromAndroidId(androidId: String): Identity =
            fromHardwareId("android:$androidId")

        /** Derives a stable MAC-style deviceId and a secret from the hardware id. */
        fun fromHardwareId(hardwareId: String): Identity {
            val hash = sha256Hex("wavehub:mac:$hardwareId")
            // Takes the first 12 hex chars as six bytes. For example, a first byte of 0x13 becomes
            // (0x13 or 0x02) and 0xFE, which is 0x12.
            val deviceId = (0 until 6)
                .map { hash.substring(it * 2, it * 2 + 2).toInt(16) }
                .toMutableList()
                .also { mac ->
                    mac[0] = (mac[0] or 0x02) and 0xFE // locally administered + unicast
                }
                .joinToString(":") { "%02X".format(it) }
            // A different prefix makes the secret differ from the deviceId hash. It is 64
            // uppercase hex chars and stays the same for a given hardware id.
            val secret = sha256Hex("wavehub:secret:$hardwareId").uppercase()
            return Identity(deviceId, secret)
        }

        /** Random MAC-style deviceId and random secret. */
        fun random(): Identity {
            val random = SecureRandom()
            val mac = ByteArray(6).also { random.nextBytes(it) }
            mac[0] = ((mac[0].toInt() or 0x02) and 0xFE).toByte()
            val deviceId = mac.joinToString(":") { "%02X".format(it) }
            // 32 random bytes give a 64-char uppercase hex secret, the same shape as the derived
            // one.
            val secret = ByteArray(32).also { random.nextBytes(it) }
                .joinToString("") { "%02X".format(it) }
            return Identity(deviceId, secret)
        }

        private fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
