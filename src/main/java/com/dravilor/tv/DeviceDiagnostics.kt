package com.dravilor.tv

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.dravilor.tv.portal.Diagnostics

/**
 * Le as capacidades de codecs de decodificacao do aparelho em que o app esta rodando.
 */
object DeviceDiagnostics {

    /**
     * Evaluated once per process; a later codec change is not seen.
     */
    val hasHevc: Boolean by lazy {
        runCatching {
            // True for any HEVC decoder, whether or not it supports Main10.
            collect().hevc == "sim"
        }.getOrDefault(true) // se a coleta falhar, assume HEVC suportado
    }

    fun collect(): Diagnostics {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        // Encoders are excluded, so only decoders count for every flag.
        val decoders = list.codecInfos.filter { !it.isEncoder }

        // HEVC Main10: algum decoder HEVC anuncia o perfil Main10 em profileLevels.
        val main10 = decoders.any { f ->
            f.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) } &&
                runCatching {
                    // If reading the capabilities throws, that decoder counts as lacking Main10
                    // rather than failing the whole check.
                    f.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).profileLevels
                        .any { p -> p.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
                }.getOrDefault(false)
        }

        fun has(mime: String): Boolean =
            decoders.any { f -> f.supportedTypes.any { it.equals(mime, ignoreCase = true) } }

        fun sim(b: Boolean): String = if (b) "sim" else "nao"

        return Diagnostics(
            model = "${Build.MANUFACTURER} ${Build.MODEL}".take(190),
            firmware = Build.DISPLAY?.take(190),
            os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            avc = sim(has(MediaFormat.MIMETYPE_VIDEO_AVC)),
            hevc = sim(has(MediaFormat.MIMETYPE_VIDEO_HEVC)),
            hevc10 = sim(main10),
        )
    }
}
