package com.talrovo.fueltracker.modules.backup.excel

import java.math.BigDecimal

/** One worksheet as a text grid. */
data class ExcelSheet(val name: String, val rows: List<List<String>>)

/** A workbook that cannot be read; the message is shown to the user. */
class ExcelFormatException(message: String) : IllegalArgumentException(message)

/** Picks the reader for a workbook: XlsReader for the OLE2 .xls container, XlsxReader for a zip. */
object ExcelReader {
    private val OLE2_MAGIC = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
    private val ZIP_MAGIC = byteArrayOf(0x50, 0x4B, 0x03, 0x04)

    private fun startsWith(bytes: ByteArray, magic: ByteArray) =
        bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }

    fun isOle2(bytes: ByteArray): Boolean = startsWith(bytes, OLE2_MAGIC)

    fun looksLikeExcel(bytes: ByteArray): Boolean = isOle2(bytes) || startsWith(bytes, ZIP_MAGIC)

    fun read(bytes: ByteArray): List<ExcelSheet> = if (isOle2(bytes)) XlsReader.read(bytes) else XlsxReader.read(bytes)

    /** A cell number as plain text: 12800.0 gives "12800", 45.2 gives "45.2". */
    fun numberText(value: Double): String =
        if (value.isNaN() || value.isInfinite()) "" else BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
