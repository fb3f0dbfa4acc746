package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.RandomRead

import java.io.IOException
import java.io.InputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlin.math.min

/**
 * Reads the *central directory* of a zip and streams members out of it. ZIP64 end-of-central-
 * directory records and Extra64 sizes/offsets in the central directory are understood.
 */
object ZipIndex {

    private const val EOCD = 0x06054b50L        // end of central directory
    private const val ZIP64_LOCATOR = 0x07064b50L
    private const val ZIP64_EOCD = 0x06064b50L
    private const val CENTRAL = 0x02014b50L     // central directory header
    private const val LOCAL = 0x04034b50L       // local file header

    /**
     * Parse [file]'s ZIP64-aware central directory from its tail. Trailing comments are
     * tolerated by scanning backwards for the end-of-central-directory signature.
     */
    fun read(file: RandomRead): Map<String, ZipMember> {
        // The EOCD is 22 bytes and may be followed by a comment of up to 65535 bytes, so this tail
        // always contains it. For example, a 1 MiB file reads its last 65557 bytes; a file shorter
        // than 22 bytes is rejected.
        val tailLen = min(file.size, 22L + 65_535L).toInt()
        if (tailLen < 22) throw IOException("not a zip archive")
        val tailOffset = file.size - tailLen
        val tail = file.read(tailOffset, tailLen)
        // The EOCD may be followed by a comment of up to 64 KiB, so scan backwards for it.
        var p = tailLen - 22
        // The first match found from the end is used, so a signature inside the comment wins over
        // an earlier one.
        while (p >= 0 && tail.u32(p) != EOCD) p--
        if (p < 0) throw IOException("not a zip archive (no end of central directory)")

        var totalEntries = tail.u16(p + 10).toLong()
        var dirSize = tail.u32(p + 12)
        var dirOffset = tail.u32(p + 16)

        // Counts or offsets that overflow the 16/32-bit fields are set to these sentinels, and
        // the real values live in the ZIP64 end-of-central-directory record.
        if (totalEntries == 0xffffL || dirSize == 0xffffffffL || dirOffset == 0xffffffffL) {
            // The 20-byte ZIP64 locator sits directly before the EOCD.
            val locatorOffset = tailOffset + p - 20
            if (locatorOffset < 0) throw IOException("damaged ZIP64 archive")
            val locator = file.read(locatorOffset, 20)
            if (locator.u32(0) != ZIP64_LOCATOR) throw IOException("damaged ZIP64 archive (no locator)")
            val recordOffset = locator.u64(8)
            // The 56-byte ZIP64 record must lie wholly inside the file before it is read.
            if (recordOffset < 0 || recordOffset > file.size - 56) throw IOException("damaged ZIP64 archive")
            val record = file.read(recordOffset, 56)
            if (record.u32(0) != ZIP64_EOCD) throw IOException("damaged ZIP64 archive (no record)")
            totalEntries = record.u64(32)
            dirSize = record.u64(40)
            dirOffset = record.u64(48)
        }
        if (dirSize > Int.MAX_VALUE) throw IOException("zip central directory too large")
        // Comparing against size minus dirSize keeps the whole directory inside the file without
        // overflowing an addition.
        if (dirSize < 0 || dirOffset < 0 || dirOffset > file.size - dirSize) throw IOException("damaged zip central directory")

        val directory = file.read(dirOffset, dirSize.toInt())
        val members = LinkedHashMap<String, ZipMember>()
        var o = 0
        var index = 0L
        while (index < totalEntries) {
            // 46 is the fixed length of a central directory header before its name, extra and
            // comment.
            if (o + 46 > directory.size || directory.u32(o) != CENTRAL) throw IOException("damaged zip central directory")
            val method = directory.u16(o + 10)
            val crc = directory.u32(o + 16)
            var compressedSize = directory.u32(o + 20)
            var size = directory.u32(o + 24)
            val nameLen = directory.u16(o + 28)
            val extraLen = directory.u16(o + 30)
            val commentLen = directory.u16(o + 32)
            var localOffset = directory.u32(o + 42)
            if (o + 46 + nameLen + extraLen + commentLen > directory.size) throw IOException("damaged zip central directory")
            val name = String(directory, o + 46, nameLen, Charsets.UTF_8)
            // The ZIP64 Extra64 block carries the real 64-bit values for any 32-bit sentinel.
            var p = o + 46 + nameLen
            val extraEnd = p + extraLen
            while (p + 4 <= extraEnd) {
                val id = directory.u16(p)
                val len = directory.u16(p + 2)
                if (p + 4 + len > extraEnd) throw IOException("damaged zip central directory")
                if (id == 0x0001) {
                    var q = p + 4
                    val blockEnd = p + 4 + len
                    // Extra64 holds only the fields whose header value is the sentinel, in the
                    // order size, compressed size, local offset, so q advances only past fields
                    // that are present.
                    if (size == 0xffffffffL) {
                        if (q + 8 > blockEnd) throw IOException("damaged zip central directory")
                        size = directory.u64(q); q += 8
                    }
                    if (compressedSize == 0xffffffffL) {
                        if (q + 8 > blockEnd) throw IOException("damaged zip central directory")
                        compressedSize = directory.u64(q); q += 8
                    }
                    if (localOffset == 0xffffffffL) {
                        if (q + 8 > blockEnd) throw IOException("damaged zip central directory")
                        localOffset = directory.u64(q); q += 8
                    }
                }
                p += 4 + len
            }
            members[name] = ZipMember(name, method, crc, compressedSize, size, localOffset)
            // The next header starts after this entry's comment; a duplicate name replaces the
            // earlier member.
            o = extraEnd + commentLen
            index++
        }
        return members
    }

    /**
     * Opens [member]'s (decompressed) content as a stream. Reads the local header for its own
     * name/extra lengths, which can differ from the central directory's.
     */
    fun open(file: RandomRead, member: ZipMember): InputStream {
        val local = file.read(member.localHeaderOffset, 30)
        if (local.u32(0) != LOCAL) throw IOException("damaged zip member ${member.name}")
        // Data starts after the 30-byte local header plus the local name and extra lengths at
        // offsets 26 and 28.
        val dataOffset = member.localHeaderOffset + 30 + local.u16(26) + local.u16(28)
        val raw = file.stream(dataOffset, member.compressedSize)
        return when (member.method) {
            0 -> raw
            // Passing true selects raw deflate with no zlib header or trailer, which is how zip
            // stores method 8.
            8 -> InflaterInputStream(raw, Inflater(true), 64 * 1024)
            else -> {
                // The caller never receives this stream, so it is closed here before throwing.
                raw.close()
                throw IOException("${member.name} uses zip method ${member.method}, which this app cannot read")
            }
        }
    }

    /**
     * All zip fields are little-endian.
     */
    private fun ByteArray.u16(o: Int): Int = (this[o].toInt() and 0xFF) or ((this[o + 1].toInt() and 0xFF) shl 8)

    private fun ByteArray.u32(o: Int): Long = u16(o).toLong() or (u16(o + 2).toLong() shl 16)

    /**
     * u32 never returns a negative value, so shifting the high half by 32 is exact; a set top bit
     * makes the result negative.
     */
    private fun ByteArray.u64(o: Int): Long = u32(o) or (u32(o + 4) shl 32)
}
