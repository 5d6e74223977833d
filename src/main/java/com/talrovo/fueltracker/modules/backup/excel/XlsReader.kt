/*
 * Reads a legacy binary Excel workbook from raw bytes and returns its non-empty worksheets as text
 * grids. Cfb reads the OLE2 compound-file container: it builds the sector allocation table, the
 * directory and the mini stream once in its constructor, so openStream can then rebuild any named
 * stream by following its sector chain. Biff walks the record stream of the workbook. First it
 * scans the global section for the code page, the sheet list and the shared strings. Then it jumps
 * to each sheet's offset and collects cells into a sparse map, which is flattened into trimmed
 * rows. ChunkCursor lets the shared-string parser read across CONTINUE record boundaries as if
 * they were one buffer.
 */
package com.talrovo.fueltracker.modules.backup.excel

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlin.math.max
import kotlin.math.min

@OptIn(ExperimentalStdlibApi::class)
object XlsReader {

    /**
     * FREE and END are the signed Int forms of the container's "unused" and "end of chain" sector
     * markers, as returned by u32/le32.
     */
    private const val FREE = -1
    private const val END = -2

    private const val REC_FORMULA = 0x0006
    private const val REC_BOF = 0x0809
    private const val REC_EOF = 0x000A
    private const val REC_CODEPAGE = 0x0042
    private const val REC_BOUNDSHEET = 0x0085
    private const val REC_SST = 0x00FC
    private const val REC_CONTINUE = 0x003C
    private const val REC_STRING = 0x0207
    private const val REC_ROW_RK = 0x027E
    private const val REC_ROW_MULRK = 0x00BD
    private const val REC_ROW_NUMBER = 0x0203
    private const val REC_ROW_LABELSST = 0x00FD
    private const val REC_ROW_LABEL = 0x0204
    private const val REC_ROW_RSTRING = 0x00D6
    private const val REC_ROW_BOOLERR = 0x0205

    /**
     * Workbook bytes are read eagerly, so the whole container is held in memory twice: once as
     * input and once as the extracted stream.
     */
    fun read(bytes: ByteArray): List<ExcelSheet> {
        val cfb = Cfb(bytes)
        // Stream names are matched case-insensitively in openStream; "Book" is tried as the
        // alternative name for the workbook stream.
        val workbook = cfb.openStream("Workbook")
            ?: cfb.openStream("Book")
            ?: throw ExcelFormatException("不是有效的 xls 文件（缺少 Workbook 数据流）")
        return Biff(workbook).readSheets()
    }

    // ---------- OLE2 复合文档 ----------

    class Cfb(private val bytes: ByteArray) {
        /**
         * Set from the header as powers of two, for example a stored shift of 9 gives 1 shl 9 =
         * 512 bytes per sector.
         */
        private val sectorSize: Int
        private val miniSectorSize: Int
        /**
         * Streams whose size is below this value are stored in the mini stream and chained through
         * miniFat rather than fat.
         */
        private val miniCutoff: Int
        private val fat: IntArray
        private val miniFat: IntArray
        private val miniStream: ByteArray
        private val entries: List<Entry>

        /**
         * start is the first sector (or mini sector) of the entry's chain, and size is its byte
         * length; type 2 marks a stream and type 5 the root entry.
         */
        data class Entry(val name: String, val type: Int, val start: Int, val size: Int)

        init {
            if (!ExcelReader.isOle2(bytes)) throw ExcelFormatException("不是有效的 xls 文件")
            sectorSize = 1 shl u16(30)
            miniSectorSize = 1 shl u16(32)
            // Bounding both sizes keeps later offset arithmetic and the per-sector loops in a sane
            // range for corrupt headers.
            if (sectorSize !in 128..65536 || miniSectorSize !in 16..4096) {
                throw ExcelFormatException("xls 文件头损坏")
            }
            val numFat = u32(44)
            val dirStart = u32(48)
            miniCutoff = u32(56)
            val miniFatStart = u32(60)
            val numMiniFat = u32(64)
            val difatStart = u32(68)
            // numDifat（未使用）
            u32(72)

            // Rejects a FAT count of zero or an absurd one before it drives the list sizes below.
            if (numFat !in 1..1_000_000) throw ExcelFormatException("xls 文件结构损坏")

            // 文件头内嵌的 FAT 扇区列表
            val fatSectors = ArrayList<Int>()
            // The header holds at most 109 FAT sector numbers inline, starting at offset 76; any
            // further ones live in DIFAT sectors.
            for (i in 0 until min(109, numFat)) {
                val s = u32(76 + i * 4)
                if (s != FREE && s != END) fatSectors.add(s)
            }
            // 后续 DIFAT 扇区
            var difat = difatStart
            var guard = 0
            // guard and the numFat cap stop a looping or overlong DIFAT chain; an out-of-range
            // sector offset also ends the walk.
            while (difat != END && difat != FREE && guard++ < 100_000 && fatSectors.size < numFat) {
                val base = sectorOffset(difat)
                if (base < 0) break
                // Each DIFAT sector holds sectorSize/4 - 1 FAT sector numbers followed by the next
                // DIFAT sector, e.g. 127 entries plus one link for 512-byte sectors.
                val perSector = sectorSize / 4 - 1
                for (i in 0 until perSector) {
                    val s = u32(base + i * 4)
                    if (s != FREE && s != END && fatSectors.size < numFat) fatSectors.add(s)
                }
                difat = u32(base + perSector * 4)
            }

            // One Int per 4 bytes of every FAT sector, e.g. 2 FAT sectors of 512 bytes give 256
            // table entries indexed by sector number.
            fat = IntArray(fatSectors.size * (sectorSize / 4))
            run {
                var idx = 0
                for (s in fatSectors) {
                    val base = sectorOffset(s)
                    for (i in 0 until sectorSize / 4) {
                        // A FAT sector that lies outside the file contributes FREE entries, so any
                        // chain that reaches it simply stops.
                        fat[idx++] = if (base >= 0) u32(base + i * 4) else FREE
                    }
                }
            }

            // A sizeHint of 0 means the directory chain is read to its end with no truncation.
            val dirStream = readChain(dirStart, fat, mini = null, sizeHint = 0)
            entries = ArrayList<Entry>().also { list ->
                for (i in 0 until dirStream.size / 128) {
                    val base = i * 128
                    val type = dirStream[base + 66].toInt() and 0xFF
                    if (type == 0) continue
                    val nameLen = u16(dirStream, base + 64)
                    // The stored name length counts bytes including the 2-byte terminator, so 2 is
                    // subtracted and the result clamped to the 64-byte name field.
                    val name = decodeUtf16(dirStream, base, max(0, min(64, nameLen - 2)))
                    list.add(Entry(name, type, le32(dirStream, base + 116), le32(dirStream, base + 120)))
                }
            }

            // The root entry's chain holds the mini stream, which is read from the regular FAT
            // like any large stream.
            val root = entries.firstOrNull { it.type == 5 }
            miniStream = if (root != null && root.size > 0 && root.start != END && root.start != FREE) {
                readChain(root.start, fat, mini = null, sizeHint = root.size)
            } else {
                ByteArray(0)
            }
            // The mini FAT itself is stored in regular sectors; its raw bytes are reinterpreted as
            // little-endian Int entries.
            miniFat = if (numMiniFat in 1..1_000_000 && miniFatStart != END && miniFatStart != FREE) {
                val raw = readChain(miniFatStart, fat, mini = null, sizeHint = numMiniFat * sectorSize)
                IntArray(raw.size / 4) { le32(raw, it * 4) }
            } else {
                IntArray(0)
            }
        }

        /**
         * Returns null only when no stream entry has the name; a zero-size stream yields an empty
         * array.
         */
        fun openStream(name: String): ByteArray? {
            val entry = entries.firstOrNull { it.type == 2 && it.name.equals(name, ignoreCase = true) }
                ?: return null
            return when {
                entry.size <= 0 -> ByteArray(0)
                // Small streams are read in mini-sector units from miniStream using miniFat;
                // readChain switches mode on whether mini is non-null.
                entry.size < miniCutoff -> readChain(entry.start, miniFat, miniStream, entry.size)
                else -> readChain(entry.start, fat, null, entry.size)
            }
        }

        /**
         * Concatenates the sectors of a chain, following table links from first until an end
         * marker, an invalid sector or a repeated one.
         */
        private fun readChain(
            first: Int,
            table: IntArray,
            mini: ByteArray?,
            sizeHint: Int,
        ): ByteArray {
            val buf = ByteArrayOutputStream()
            var sector = first
            var guard = 0
            // seen breaks cyclic chains: the first revisit of a sector ends the read instead of
            // looping until the guard runs out.
            val seen = HashSet<Int>()
            while (sector != END && sector != FREE && sector >= 0 && guard++ < 1_000_000) {
                if (!seen.add(sector)) break
                if (mini == null) {
                    val base = sectorOffset(sector)
                    if (base < 0) break
                    // The last sector of a truncated file may be shorter than sectorSize; only the
                    // bytes that exist are copied.
                    val len = min(sectorSize, bytes.size - base)
                    if (len <= 0) break
                    buf.write(bytes, base, len)
                } else {
                    // Mini sectors are addressed inside the mini stream, e.g. mini sector 3 with
                    // 64-byte mini sectors starts at position 192.
                    val pos = sector.toLong() * miniSectorSize
                    if (pos < 0 || pos >= mini.size) break
                    val len = min(miniSectorSize, mini.size - pos.toInt())
                    buf.write(mini, pos.toInt(), len)
                }
                // Stops once enough bytes are gathered, so an overlong chain is not followed
                // further than needed.
                if (sizeHint > 0 && buf.size() >= sizeHint) break
                sector = if (sector < table.size) table[sector] else END
            }
            val data = buf.toByteArray()
            // Output is cut to exactly sizeHint when more was read; if fewer bytes were available
            // the shorter data is returned as is.
            return if (sizeHint in 1..data.size) data.copyOf(sizeHint) else data
        }

        /**
         * Sector numbering starts after the 512-byte header, padded to a whole sector when sectors
         * are larger, e.g. sector 3 with 512-byte sectors starts at 512 + 1536 = 2048, and with
         * 4096-byte sectors at 4096 + 12288 = 16384; -1 means outside the file.
         */
        private fun sectorOffset(sector: Int): Int {
            if (sector < 0) return -1
            val offset = maxOf(512L, sectorSize.toLong()) + sector.toLong() * sectorSize
            return if (offset in 0..bytes.size - 1L) offset.toInt() else -1
        }

        private fun decodeUtf16(source: ByteArray, base: Int, charBytes: Int): String {
            if (charBytes <= 0 || base + charBytes > source.size) return ""
            // Trailing NUL characters are trimmed so names compare equal with plain strings in
            // openStream.
            return String(source, base, charBytes, StandardCharsets.UTF_16LE).trimEnd('\u0000')
        }

        private fun u16(off: Int): Int =
            u16(bytes, off)

        /**
         * Out-of-range reads yield 0 rather than throwing, so header fields from a short buffer
         * become 0.
         */
        private fun u16(source: ByteArray, off: Int): Int =
            if (off in 0 until source.size - 1) {
                (source[off].toInt() and 0xFF) or ((source[off + 1].toInt() and 0xFF) shl 8)
            } else {
                0
            }

        private fun u32(off: Int): Int =
            le32(bytes, off)

        /**
         * Same bounds rule as u16: any read that would pass the end returns 0.
         */
        private fun le32(source: ByteArray, off: Int): Int =
            if (off in 0 until source.size - 3) {
                (source[off].toInt() and 0xFF) or
                    ((source[off + 1].toInt() and 0xFF) shl 8) or
                    ((source[off + 2].toInt() and 0xFF) shl 16) or
                    ((source[off + 3].toInt() and 0xFF) shl 24)
            } else {
                0
            }
    }

    // ---------- BIFF8 记录流 ----------

    class Biff(private val data: ByteArray) {

        /**
         * offset is the position of the sheet's BOF record within the workbook stream; type 0
         * marks a worksheet.
         */
        data class BoundSheet(val name: String, val type: Int, val offset: Int)
        data class ParsedSheet(val name: String, val rows: List<List<String>>)

        /**
         * codePage and charset default to a Western single-byte code page until a CODEPAGE record
         * replaces them in scanGlobals.
         */
        private var codePage = 1252
        private var charset: Charset = Charset.forName("windows-1252")
        private val sharedStrings = ArrayList<String>()
        private val boundSheets = ArrayList<BoundSheet>()

        /**
         * scanGlobals must run first, because parseSheet relies on the shared strings and charset
         * it fills in.
         */
        fun readSheets(): List<ExcelSheet> {
            scanGlobals()
            if (boundSheets.isEmpty()) throw ExcelFormatException("xls 文件中没有工作表")
            val sheets = ArrayList<ExcelSheet>()
            // index counts only worksheets, so a blank name becomes e.g. "Sheet2" for the second
            // worksheet even if other sheet types precede it.
            for ((index, bound) in boundSheets.filter { it.type == 0 }.withIndex()) {
                val parsed = parseSheet(bound.offset)
                // Worksheets whose cells are all blank are dropped; if every one is dropped the
                // call throws.
                if (parsed.any { row -> row.any { it.isNotBlank() } }) {
                    val name = bound.name.ifBlank { "Sheet${index + 1}" }
                    sheets.add(ExcelSheet(name, parsed))
                }
            }
            if (sheets.isEmpty()) throw ExcelFormatException("xls 文件中没有可读取的单元格")
            return sheets
        }

        /**
         * Reads records from the stream start until the first EOF, which ends the global section;
         * each record is a 2-byte id, a 2-byte length and its body.
         */
        private fun scanGlobals() {
            var offset = 0
            while (offset + 4 <= data.size) {
                val rec = le16(offset)
                val len = le16(offset + 2)
                if (len < 0) break
                val body = offset + 4
                val next = body + len
                if (next > data.size) break
                when (rec) {
                    REC_BOF -> {
                        if (len < 4) break
                        val dt = le16(body + 2)
                        // The scan stops unless the first BOF declares the workbook globals
                        // substream.
                        if (dt != 0x0005) break // 只读工作簿全局区
                    }
                    REC_EOF -> return
                    REC_CODEPAGE -> if (len >= 2) setCodePage(le16(body))
                    REC_BOUNDSHEET -> if (len >= 8) boundSheets.add(parseBoundSheet(body, len))
                    // The SST body and each directly following CONTINUE body are passed as
                    // separate chunks so strings can be read across their boundaries.
                    REC_SST -> parseSst(listOf(data.copyOfRange(body, next)).toMutableList().also {
                        // SST 可能被 CONTINUE 续接
                        var cursor = next
                        while (cursor + 4 <= data.size) {
                            val cRec = le16(cursor)
                            val cLen = le16(cursor + 2)
                            if (cRec != REC_CONTINUE || cursor + 4 + cLen > data.size) break
                            it.add(data.copyOfRange(cursor + 4, cursor + 4 + cLen))
                            cursor += 4 + cLen
                        }
                    })
                }
                // The CONTINUE records just consumed are visited again by this loop but match no
                // branch, so they are skipped.
                offset = next
            }
        }

        private fun setCodePage(cp: Int) {
            codePage = cp
            // Code pages without a special case map to "windows-<cp>", and fall back to ISO-8859-1
            // when the platform has no such charset.
            charset = when (cp) {
                1200 -> StandardCharsets.UTF_16LE
                65001 -> StandardCharsets.UTF_8
                936 -> Charset.forName("GBK")
                950 -> Charset.forName("Big5")
                else -> runCatching { Charset.forName("windows-$cp") }.getOrElse { StandardCharsets.ISO_8859_1 }
            }
        }

        /**
         * Body layout: 4-byte sheet offset, visibility byte, type byte, name length in characters,
         * flags byte, then the name.
         */
        private fun parseBoundSheet(body: Int, len: Int): BoundSheet {
            val offset = le32(body)
            val type = data[body + 5].toInt() and 0xFF
            val nameLen = data[body + 6].toInt() and 0xFF
            val flags = data[body + 7].toInt() and 0xFF
            val str = body + 8
            // Flag bit 0 means the name is stored as UTF-16LE, 2 bytes per character; otherwise it
            // is in the compressed single-byte form.
            val name = if (flags and 1 != 0) {
                val available = min(len - 8, data.size - str)
                if (available <= 0) "" else String(data, str, min(nameLen * 2, available), StandardCharsets.UTF_16LE)
            } else {
                val available = min(nameLen, min(len - 8, data.size - str))
                if (available <= 0) "" else decodeCompressed(str, nameLen, available)
            }
            return BoundSheet(name, type, offset)
        }

        /**
         * Reads cell records from the sheet's BOF until its EOF, storing values as text in a
         * sorted row map; later records for the same cell overwrite earlier ones.
         */
        private fun parseSheet(start: Int): List<List<String>> {
            if (start !in 0 until data.size) return emptyList()
            val cells = sortedMapOf<Int, MutableMap<Int, String>>()
            var lastFormulaRow = -1
            var lastFormulaCol = -1
            var offset = start
            var records = 0
            // The record cap bounds the work for a stream whose sheet never reaches an EOF.
            while (offset + 4 <= data.size && records++ < 2_000_000) {
                val rec = le16(offset)
                val len = le16(offset + 2)
                if (len < 0 || offset + 4 + len > data.size) break
                val body = offset + 4
                when (rec) {
                    REC_EOF -> break
                    REC_ROW_LABEL, REC_ROW_RSTRING -> if (len >= 9) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        // In LABEL and RSTRING the string follows row, column and a 2-byte format
                        // index, hence the start at body + 6.
                        put(cells, row, col, readShortString(body, len, body + 6))
                    }
                    REC_ROW_LABELSST -> if (len >= 10) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        val index = le32(body + 6)
                        // An SST index beyond the loaded strings leaves the cell empty.
                        sharedStrings.getOrNull(index)?.let { put(cells, row, col, it) }
                    }
                    REC_ROW_NUMBER -> if (len >= 14) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        put(cells, row, col, ExcelReader.numberText(doubleAt(body + 6)))
                    }
                    REC_ROW_RK -> if (len >= 10) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        put(cells, row, col, ExcelReader.numberText(decodeRk(le32(body + 6))))
                    }
                    REC_ROW_MULRK -> if (len >= 12) {
                        val row = le16(body)
                        var col = le16(body + 2)
                        var p = body + 4
                        // 记录体：行 2、首列 2、n ×（格式索引 2 + RK 4）、末列 2
                        while (p + 6 <= body + len - 2) {
                            put(cells, row, col, ExcelReader.numberText(decodeRk(le32(p + 2))))
                            col++
                            p += 6
                        }
                    }
                    REC_ROW_BOOLERR -> if (len >= 8) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        // Byte 7 of the body distinguishes a boolean (0) from an error code;
                        // errors are not stored.
                        if (data[body + 7].toInt() and 0xFF == 0) {
                            put(cells, row, col, if (data[body + 6].toInt() != 0) "1" else "0")
                        }
                    }
                    REC_FORMULA -> if (len >= 14) {
                        val row = le16(body)
                        val col = le16(body + 2)
                        // 结果区末两字节为 FF FF 时为非数字结果：类型 0 为字符串（值在随后的 STRING 记录中），
                        // 类型 1 为布尔值；否则结果区是 8 字节数字
                        val nonNumeric = data[body + 12].toInt() and 0xFF == 0xFF &&
                            data[body + 13].toInt() and 0xFF == 0xFF
                        val resultType = data[body + 6].toInt() and 0xFF
                        if (nonNumeric) {
                            when (resultType) {
                                0 -> {
                                    // The text result arrives in the next STRING record, so the
                                    // cell position is remembered until then.
                                    lastFormulaRow = row
                                    lastFormulaCol = col
                                }
                                1 -> put(cells, row, col, if (data[body + 8].toInt() != 0) "1" else "0")
                                else -> Unit
                            }
                        } else {
                            put(cells, row, col, ExcelReader.numberText(doubleAt(body + 6)))
                        }
                    }
                    REC_STRING -> {
                        if (lastFormulaRow >= 0 && lastFormulaCol >= 0) {
                            // Unlike LABEL, the STRING body starts directly with the string, so
                            // strStart equals body.
                            put(cells, lastFormulaRow, lastFormulaCol, readShortString(body, len, body))
                            lastFormulaRow = -1
                            lastFormulaCol = -1
                        }
                    }
                }
                offset += 4 + len
            }
            return toRows(cells)
        }

        /**
         * Reads the unique-string count, then that many strings, capped at two million and
         * stopping early when the chunks run out.
         */
        private fun parseSst(chunks: List<ByteArray>) {
            val cursor = ChunkCursor(chunks)
            if (cursor.eof()) return
            cursor.u32() // totalCount（含重复引用数，无需使用）
            val unique = cursor.u32()
            var added = 0
            while (added < min(unique, 2_000_000) && !cursor.eof()) {
                sharedStrings.add(readSstString(cursor))
                added++
            }
        }

        /**
         * Reads one SST string: 2-byte character count, flags byte, optional rich-run count and
         * far-east size, the characters, then the skipped formatting data.
         */
        private fun readSstString(cursor: ChunkCursor): String {
            val charCount = cursor.u16()
            val flags = cursor.u8()
            var wide = flags and 0x01 != 0
            val hasRich = flags and 0x08 != 0
            val hasFarEast = flags and 0x04 != 0
            val richRuns = if (hasRich) cursor.u16() else 0
            val farEastSize = if (hasFarEast) cursor.u32() else 0
            val result = StringBuilder(charCount)
            var remaining = charCount
            while (remaining > 0 && !cursor.eof()) {
                // 字符刚好读完时进入下一块，此时首字节是新块的编码标志
                if (cursor.atChunkEnd()) {
                    if (!cursor.nextChunk()) break
                    wide = cursor.u8() and 0x01 != 0
                }
                if (wide) {
                    val lo = cursor.u8()
                    // A two-byte character split across chunks has its second byte after the next
                    // chunk's flags byte, which is skipped here.
                    if (cursor.atChunkEnd()) {
                        if (!cursor.nextChunk()) break
                        cursor.u8() // 跳过续块开头的编码标志字节
                    }
                    val hi = cursor.u8()
                    result.append(((hi shl 8) or lo).toChar())
                } else {
                    val b = cursor.u8()
                    // With code page 936 a compressed byte with the high bit set is joined with
                    // the next byte and decoded as one GBK character, counting as one character.
                    if (codePage == 936 && b and 0x80 != 0) {
                        if (cursor.atChunkEnd()) {
                            if (!cursor.nextChunk()) break
                            cursor.u8()
                        }
                        val second = cursor.u8()
                        val s = String(byteArrayOf(b.toByte(), second.toByte()), Charset.forName("GBK"))
                        result.append(s)
                    } else {
                        result.append(b.toChar())
                    }
                }
                remaining--
            }
            // Each rich run is 4 bytes, so e.g. 3 runs plus a 10-byte far-east block skip 22 bytes
            // to reach the next string.
            cursor.skip(richRuns * 4 + farEastSize)
            return result.toString()
        }

        /**
         * Reads a string wholly inside one record; any string that overruns the record or the data
         * returns an empty string.
         */
        private fun readShortString(body: Int, len: Int, strStart: Int): String {
            if (strStart + 3 > body + len) return ""
            val charCount = le16(strStart)
            val flags = data[strStart + 2].toInt() and 0xFF
            val wide = flags and 0x01 != 0
            val hasRich = flags and 0x08 != 0
            val hasFarEast = flags and 0x04 != 0
            var p = strStart + 3
            if (hasRich) p += 2
            if (hasFarEast) p += 4
            val byteCount = if (wide) charCount * 2 else charCount
            // A zero count also returns empty, and put then ignores the cell.
            if (charCount <= 0 || p + byteCount > body + len || p + byteCount > data.size) return ""
            return if (wide) {
                String(data, p, byteCount, StandardCharsets.UTF_16LE)
            } else {
                decodeCompressed(p, charCount, byteCount)
            }
        }

        private fun decodeCompressed(p: Int, charCount: Int, byteCount: Int): String {
            if (charCount <= 0 || byteCount <= 0) return ""
            // For code pages 936 and 950 a byte of 0x81 or above starts a two-byte character, so
            // decoding stops after charCount characters rather than bytes.
            if (codePage == 936 || codePage == 950) {
                // 双字节代码页：逐字符扫描，维持字节与字符的对应关系
                val out = StringBuilder(charCount)
                var i = p
                val end = min(data.size, p + byteCount)
                while (out.length < charCount && i < end) {
                    val width = if ((data[i].toInt() and 0xFF) >= 0x81 && i + 1 < end) 2 else 1
                    out.append(String(data, i, width, charset))
                    i += width
                }
                return out.toString()
            }
            // Single-byte code pages map one byte to one character, so the length is the smaller
            // of the two counts. Under code page 1200 each compressed byte is a character of its
            // own (as in readSstString), not half of a UTF-16LE one.
            return String(data, p, min(charCount, byteCount), if (codePage == 1200) StandardCharsets.ISO_8859_1 else charset)
        }

        // ---- 单元格存取与行矩阵化 ----

        private fun put(cells: MutableMap<Int, MutableMap<Int, String>>, row: Int, col: Int, value: String) {
            // Negative positions and empty values are not stored, so they never widen the grid in
            // toRows.
            if (row < 0 || col < 0 || value.isEmpty()) return
            cells.getOrPut(row) { HashMap() }[col] = value
        }

        /**
         * Builds a dense grid from row 0 to the last row and column 0 to the widest column, then
         * trims leading and trailing blank rows.
         */
        private fun toRows(cells: Map<Int, Map<Int, String>>): List<List<String>> {
            if (cells.isEmpty()) return emptyList()
            val lastRow = cells.keys.max()
            // Every row is padded to the same width, e.g. cells at (2,1) and (4,3) give rows 0..4
            // of 4 columns each, trimmed to rows 2..4.
            val lastCol = cells.values.maxOfOrNull { it.keys.maxOrNull() ?: 0 } ?: 0
            val rows = ArrayList<List<String>>(lastRow + 1)
            for (r in 0..lastRow) {
                val rowMap = cells[r]
                rows.add(if (rowMap == null) {
                    List(lastCol + 1) { "" }
                } else {
                    (0..lastCol).map { rowMap[it].orEmpty() }
                })
            }
            val firstNonBlank = rows.indexOfFirst { row -> row.any { it.isNotBlank() } }
            if (firstNonBlank < 0) return emptyList()
            val lastNonBlank = rows.indexOfLast { row -> row.any { it.isNotBlank() } }
            return rows.subList(firstNonBlank, lastNonBlank + 1)
        }

        /**
         * Bit 1 selects a 30-bit integer over the top 32 bits of a double; bit 0 divides by 100,
         * e.g. raw 403 gives 403 shr 2 = 100, then 1.0.
         */
        private fun decodeRk(raw: Int): Double {
            val divide100 = raw and 0x01 != 0
            var value = if (raw and 0x02 != 0) {
                (raw shr 2).toDouble()
            } else {
                java.lang.Double.longBitsToDouble((raw.toLong() and 0xFFFFFFFCL) shl 32)
            }
            if (divide100) value /= 100.0
            return value
        }

        /**
         * Little-endian IEEE double; bytes past the end of data are treated as 0.
         */
        private fun doubleAt(offset: Int): Double {
            var bits = 0L
            for (i in 0 until 8) {
                if (offset + i < data.size) {
                    bits = bits or ((data[offset + i].toLong() and 0xFF) shl (8 * i))
                }
            }
            return java.lang.Double.longBitsToDouble(bits)
        }

        /**
         * Out-of-range offsets read as 0, so record lengths and ids never throw on a short stream.
         */
        private fun le16(off: Int): Int =
            if (off in 0 until data.size - 1) {
                (data[off].toInt() and 0xFF) or ((data[off + 1].toInt() and 0xFF) shl 8)
            } else {
                0
            }

        private fun le32(off: Int): Int =
            if (off in 0 until data.size - 3) {
                (data[off].toInt() and 0xFF) or
                    ((data[off + 1].toInt() and 0xFF) shl 8) or
                    ((data[off + 2].toInt() and 0xFF) shl 16) or
                    ((data[off + 3].toInt() and 0xFF) shl 24)
            } else {
                0
            }
    }

    /**
     * Treats a list of byte arrays as one sequence; reads past the last chunk return 0 rather than
     * throwing.
     */
    class ChunkCursor(private val chunks: List<ByteArray>) {
        private var chunk = 0
        private var off = 0

        fun atChunkEnd(): Boolean = chunk >= chunks.size || off >= chunks[chunk].size

        /**
         * Returns true when the current chunk is used up and every later chunk is empty.
         */
        fun eof(): Boolean {
            if (chunk >= chunks.size) return true
            if (off < chunks[chunk].size) return false
            // 当前块读完：只要后续仍有数据即非 EOF
            return ((chunk + 1)..<chunks.size).all { chunks[it].isEmpty() }
        }

        /**
         * Moves to the start of the next non-empty chunk and returns false when none is left.
         */
        fun nextChunk(): Boolean {
            chunk++
            off = 0
            while (chunk < chunks.size && chunks[chunk].isEmpty()) chunk++
            return chunk < chunks.size
        }

        fun skip(count: Int) {
            var remaining = count
            while (remaining > 0 && chunk < chunks.size) {
                if (off >= chunks[chunk].size) {
                    chunk++
                    off = 0
                    continue
                }
                val take = min(remaining, chunks[chunk].size - off)
                off += take
                remaining -= take
            }
        }

        /**
         * Crosses into the next non-empty chunk on its own when the current one is used up, so
         * callers only call nextChunk where a flags byte must be consumed.
         */
        fun u8(): Int {
            if (chunk >= chunks.size) return 0
            if (off >= chunks[chunk].size) {
                chunk++
                off = 0
                while (chunk < chunks.size && chunks[chunk].isEmpty()) chunk++
                if (chunk >= chunks.size) return 0
            }
            return chunks[chunk][off++].toInt() and 0xFF
        }

        /**
         * Both read little-endian, with 0 for bytes past the end.
         */
        fun u16(): Int = u8() or (u8() shl 8)
        fun u32(): Int = u8() or (u8() shl 8) or (u8() shl 16) or (u8() shl 24)
    }
}
