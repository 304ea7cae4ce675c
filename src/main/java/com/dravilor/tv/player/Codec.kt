package com.dravilor.tv.player

/**
 * Trilhas de vídeo que o aparelho NÃO consegue decodificar.
 * Recebe pares (MIME, suportado?) das trilhas de vídeo.
 * Retorna a mensagem para o usuário, ou null se algo for reproduzível (ou não houver vídeo).
 */
fun noVideoNotice(videoTracks: List<Pair<String, Boolean>>): String? {
    // Audio-only content gets no notice.
    if (videoTracks.isEmpty()) return null
    // One decodable track is enough to show a picture.
    if (videoTracks.any { it.second }) return null
    val hasHevc = videoTracks.any { isHevc(it.first) }
    return if (hasHevc) "Sem imagem: este vídeo está em H.265 (HEVC), formato que este aparelho não reproduz."
    else "Sem imagem: este aparelho não reproduz o formato de vídeo deste conteúdo."
}

/**
 * Matches substrings case-insensitively, so "video/hevc" and codec strings like "hvc1.…" both
 * count.
 */
fun isHevc(mime: String?): Boolean =
    mime != null && (mime.contains("hevc", true) || mime.contains("hvc1", true) || mime.contains("hev1", true))

/**
 * Texto do aviso de H.265 na tela de erro. Surge só em aparelhos SEM suporte ao HEVC.
 */
fun playErrorHint(deviceHasHevc: Boolean): String? =
    if (deviceHasHevc) null
    else "Este aparelho não reproduz vídeos em H.265 (HEVC). Se este conteúdo estiver nesse formato, ele não vai abrir aqui."
