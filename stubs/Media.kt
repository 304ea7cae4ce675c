// Stand-in media for the list server (stubs/ListServer.kt): generated PCM audio in containers that
// media3 opens with no decoder (Robolectric has none). WAV, HLS with fragmented-MP4 'sowt' PCM
// segments, and Matroska with two PCM audio tracks, a text track and an AVC video track that the
// device cannot decode. Nothing here is a real programme.
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object Media {
    const val RATE = 8000

    /** 16-bit little-endian mono sine. */
    fun sine(ms: Int, hz: Double, amp: Int): ByteArray {
        val n = RATE * ms / 1000
        val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) b.putShort((amp * sin(2 * PI * hz * i / RATE)).toInt().toShort())
        return b.array()
    }

    /**
     * The header always declares PCM, one channel, RATE samples per second and 16-bit samples,
     * whatever [pcm] holds, so only 16-bit little-endian mono data such as sine's output plays as
     * written.
     */
    fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

    /** HLS media playlist of [segments] one-second fMP4 segments under [dir]. */
    fun hlsPlaylist(dir: String, segments: Int): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        append("#EXT-X-MAP:URI=\"$dir/init.mp4\"\n")
        for (i in 0 until segments) append("#EXTINF:1.0,\n$dir/seg$i.m4s\n")
        append("#EXT-X-ENDLIST\n")
    }

    // --- ISO BMFF (fragmented MP4), big-endian
    private fun cat(vararg parts: ByteArray): ByteArray = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
    private fun i32(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
    private fun i16(vararg v: Int): ByteArray = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
    private fun box(type: String, vararg parts: ByteArray): ByteArray { val body = cat(*parts); return cat(i32(8 + body.size), type.toByteArray(), body) }
    private fun full(type: String, version: Int, flags: Int, vararg parts: ByteArray) = box(type, i32((version shl 24) or flags), *parts)
    private val MATRIX = i32(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    /** Init segment: one 'sowt' (16-bit little-endian PCM) mono audio track. */
    fun fmp4Init(): ByteArray {
        val mvhd = full("mvhd", 0, 0, i32(0, 0, 1000, 0, 0x10000), i16(0x100, 0), i32(0, 0), MATRIX, ByteArray(24), i32(2))
        val tkhd = full("tkhd", 0, 7, i32(0, 0, 1, 0, 0, 0, 0), i16(0, 0, 0x100, 0), MATRIX, i32(0, 0))
        val mdhd = full("mdhd", 0, 0, i32(0, 0, RATE, 0), i16(0x55C4, 0))
        val hdlr = full("hdlr", 0, 0, i32(0), "soun".toByteArray(), ByteArray(12), byteArrayOf(0))
        val sowt = box("sowt", ByteArray(6), i16(1), ByteArray(8), i16(1, 16, 0, 0), i32(RATE shl 16))
        val stbl = box("stbl", full("stsd", 0, 0, i32(1), sowt), full("stts", 0, 0, i32(0)), full("stsc", 0, 0, i32(0)),
            full("stsz", 0, 0, i32(0, 0)), full("stco", 0, 0, i32(0)))
        val minf = box("minf", full("smhd", 0, 0, i32(0)), box("dinf", full("dref", 0, 0, i32(1), full("url ", 0, 1))), stbl)
        val moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)), box("mvex", full("trex", 0, 0, i32(1, 1, 0, 0, 0))))
        return cat(box("ftyp", "iso6".toByteArray(), i32(0), "iso6".toByteArray(), "mp41".toByteArray()), moov)
    }

    /** Segment [index] (one second of tone): moof + mdat, 800 PCM frames per MP4 sample. */
    fun fmp4Segment(index: Int, hz: Double): ByteArray {
        val pcm = sine(1000, hz, 8000)
        val sizes = (0 until pcm.size step 1600).map { minOf(1600, pcm.size - it) }
        fun moof(dataOffset: Int) = box("moof", full("mfhd", 0, 0, i32(index + 1)), box("traf",
            full("tfhd", 0, 0x020000, i32(1)),
            full("tfdt", 1, 0, ByteBuffer.allocate(8).putLong(index * RATE.toLong()).array()),
            full("trun", 0, 0x000301, i32(sizes.size, dataOffset), *sizes.map { i32(it / 2, it) }.toTypedArray())))
        val size = moof(0).size
        return cat(moof(size + 8), box("mdat", pcm))
    }

    // --- Matroska (EBML)
    private fun vint(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v or (1L shl 56)).array()
    private fun idBytes(id: Long): ByteArray = when {
        id > 0xFFFFFF -> i32(id.toInt()); id > 0xFFFF -> i32(id.toInt()).copyOfRange(1, 4); id > 0xFF -> i16(id.toInt()); else -> byteArrayOf(id.toByte())
    }
    private fun el(id: Long, vararg body: ByteArray): ByteArray { val b = cat(*body); return cat(idBytes(id), vint(b.size.toLong()), b) }
    private fun u(id: Long, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())
    private fun s(id: Long, v: String) = el(id, v.toByteArray())
    private fun f(id: Long, v: Double) = el(id, ByteBuffer.allocate(8).putDouble(v).array())
    private fun block(track: Int, relMs: Int, flags: Int, data: ByteArray) = cat(byteArrayOf((0x80 or track).toByte()), i16(relMs), byteArrayOf(flags.toByte()), data)

    /** Minimal H.264 Baseline SPS/PPS (320x240) as avcC. */
    private fun avcC(): ByteArray {
        val bits = StringBuilder()
        fun ue(v: Int) { val x = Integer.toBinaryString(v + 1); bits.append("0".repeat(x.length - 1)).append(x) }
        fun rbsp(header: Int, prefix: ByteArray): ByteArray {
            bits.append('1'); while (bits.length % 8 != 0) bits.append('0')
            val body = bits.chunked(8).map { it.toInt(2).toByte() }.toByteArray(); bits.clear()
            return cat(byteArrayOf(header.toByte()), prefix, body)
        }
        ue(0); ue(0); ue(0); ue(0); ue(1); bits.append('0'); ue(19); ue(14); bits.append("110"); bits.append('0')
        val sps = rbsp(0x67, byteArrayOf(0x42, 0xC0.toByte(), 0x1E))
        ue(0); ue(0); bits.append("00"); ue(0); ue(0); ue(0); bits.append("000"); ue(0); ue(0); ue(0); bits.append("100")
        val pps = rbsp(0x68, ByteArray(0))
        return cat(byteArrayOf(1, 0x42, 0xC0.toByte(), 0x1E, 0xFF.toByte(), 0xE1.toByte()), i16(sps.size), sps, byteArrayOf(1), i16(pps.size), pps)
    }

    /**
     * [ms] of Matroska: PCM audio in Portuguese (440 Hz) and English (880 Hz), subtitles in
     * Portuguese and English, an AVC video track with junk frames, and cues to seek by.
     */
    fun mkv(ms: Int, title: String): ByteArray {
        val ebml = el(0x1A45DFA3, u(0x4286, 1), u(0x42F7, 1), u(0x42F2, 4), u(0x42F3, 8), s(0x4282, "matroska"), u(0x4287, 4), u(0x4285, 2))
        val info = el(0x1549A966, u(0x2AD7B1, 1_000_000), f(0x4489, ms.toDouble()), s(0x4D80, "stubs"), s(0x5741, "stubs"), s(0x7BA9, title))
        fun pcmTrack(n: Int, lang: String) = el(0xAE, u(0xD7, n.toLong()), u(0x73C5, n.toLong()), u(0x83, 2),
            s(0x86, "A_PCM/INT/LIT"), s(0x22B59C, lang), u(0x88, if (n == 1) 1 else 0),
            el(0xE1, f(0xB5, RATE.toDouble()), u(0x9F, 1), u(0x6264, 16)))
        fun textTrack(n: Int, lang: String) = el(0xAE, u(0xD7, n.toLong()), u(0x73C5, n.toLong()), u(0x83, 0x11),
            s(0x86, "S_TEXT/UTF8"), s(0x22B59C, lang), u(0x88, 0))
        val tracks = arrayOf(pcmTrack(1, "por"), pcmTrack(2, "eng"), textTrack(3, "por"), textTrack(4, "eng"),
            el(0xAE, u(0xD7, 5), u(0x73C5, 5), u(0x83, 1), s(0x86, "V_MPEG4/ISO/AVC"), el(0x63A2, avcC()), el(0xE0, u(0xB0, 320), u(0xBA, 240))))
        val por = sine(ms, 440.0, 8000)
        val eng = sine(ms, 880.0, 16000)
        val clusters = mutableListOf<ByteArray>()
        val blockMs = 100
        val bytesPerBlock = RATE * 2 * blockMs / 1000
        for (clusterStart in 0 until ms step 1000) {
            val blocks = mutableListOf(u(0xE7, clusterStart.toLong()))
            for (t in clusterStart until minOf(ms, clusterStart + 1000) step blockMs) {
                val rel = t - clusterStart
                val off = t * RATE * 2 / 1000
                blocks += el(0xA3, block(5, rel, 0x80, cat(i32(9), byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x33, 0x44, 0x55, 0x66, 0x77))))
                blocks += el(0xA3, block(1, rel, 0x80, por.copyOfRange(off, off + bytesPerBlock)))
                blocks += el(0xA3, block(2, rel, 0x80, eng.copyOfRange(off, off + bytesPerBlock)))
                if (t % 1000 == 0) {
                    blocks += el(0xA0, el(0xA1, block(3, rel, 0, "$title ${t / 1000}".toByteArray())), u(0x9B, 800))
                    blocks += el(0xA0, el(0xA1, block(4, rel, 0, "$title ${t / 1000} (en)".toByteArray())), u(0x9B, 800))
                }
            }
            clusters += el(0x1F43B675, *blocks.toTypedArray())
        }
        // Cues before the clusters make the file seekable: each cluster's time and its offset in the segment.
        val head = cat(info, el(0x1654AE6B, *tracks))
        fun cues(positions: List<Long>) = el(0x1C53BB6B, *positions.mapIndexed { i, pos ->
            el(0xBB, u(0xB3, i * 1000L), el(0xB7, u(0xF7, 1), u(0xF1, pos)))
        }.toTypedArray())
        val start = (head.size + cues(List(clusters.size) { 0L }).size).toLong()
        val positions = clusters.runningFold(start) { at, c -> at + c.size }.dropLast(1)
        return cat(ebml, el(0x18538067, head, cues(positions), *clusters.toTypedArray()))
    }

    /** A small PNG of one solid colour (logos and posters). */
    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(h) {
            raw.write(0)
            repeat(w) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        fun chunk(type: String, data: ByteArray): ByteArray {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
            return cat(i32(data.size), type.toByteArray(), data, i32(crc.value.toInt()))
        }
        val deflated = ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }
        return cat(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10),
            chunk("IHDR", cat(i32(w, h), byteArrayOf(8, 2, 0, 0, 0))), chunk("IDAT", deflated.toByteArray()), chunk("IEND", ByteArray(0)))
    }
}
