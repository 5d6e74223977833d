/*
 * Converts loose spreadsheet cell text into import values: normalized header keys, numbers and
 * epoch-millisecond times. timeOf tries an Excel day serial when asked. Otherwise it tries date
 * patterns through parseDate for text with non-digits, or a length rule for digit-only text. Every
 * failure yields null instead of throwing.
 */
package com.talrovo.fueltracker.modules.backup

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToLong

object BackupFacadeCompanion {

    /** 表头归一化：小写、去掉空格/下划线/连字符与冒号，全角括号转半角 */
    internal fun normalizeHeader(header: String): String =
        header.lowercase(Locale.ROOT)
            .replace(" ", "")
            .replace("_", "")
            .replace("-", "")
            .replace("\uff08", "(")
            .replace("\uff09", ")")
            .replace("\uff1a", "")
            .replace(":", "")

    /**
     * Strips full-width and ASCII commas and spaces, then keeps only the first NUMBER_REGEX match.
     * Blank input, no match or an unparsable match gives null.
     */
    fun numberOf(text: String): Double? {
        val cleaned = text.trim().replace("\uff0c", "").replace(",", "").replace(" ", "")
        if (cleaned.isEmpty()) return null
        val match = BackupFacade.NUMBER_REGEX.find(cleaned) ?: return null
        return match.value.toDoubleOrNull()
    }

    /**
     * Non-lenient, so fields such as month 13 fail, and any exception becomes null. Text after a
     * matched prefix is ignored.
     */
    fun parseDate(text: String, pattern: String): Long? = runCatching {
        val format = SimpleDateFormat(pattern, Locale.CHINA)
        format.isLenient = false
        format.parse(text)?.time
    }.getOrNull()

    fun timeOf(text: String, excelSerial: Boolean): Long? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        if (excelSerial) {
            // Excel 序列日期：以 1899-12-30 为第 0 天，小数部分为一天内的时间
            val serial = trimmed.toDoubleOrNull()
            // Example: 1.5 is day 1 plus 43200 seconds, which is 1899-12-31 12:00 in the system
            // zone. A non-numeric or out-of-range value falls through to the text rules below, so
            // 20230501 is read as yyyyMMdd.
            val millis = if (serial == null || serial < 1.0 || serial > 2958465.0) {
                null
            } else {
                val days = serial.toLong()
                val seconds = ((serial - days) * 86400.0).roundToLong()
                LocalDateTime.of(1899, 12, 30, 0, 0).plusDays(days).plusSeconds(seconds)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
            if (millis != null) return millis
        }
        if (!trimmed.all { it.isDigit() }) {
            // Longer patterns come first, because a prefix parse would let yyyy-MM-dd accept a
            // value that also carries a time.
            for (pattern in listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm",
                "yyyy/MM/dd",
                "yyyy\u5e74MM\u6708dd\u65e5 HH:mm",
                "yyyy\u5e74MM\u6708dd\u65e5",
                "yyyy.MM.dd",
            )) {
                val parsed = parseDate(trimmed, pattern)
                if (parsed != null) return parsed
            }
            return null
        }
        // 纯数字：按长度区分日期串、秒级或毫秒级时间戳
        return when (trimmed.length) {
            8 -> parseDate(trimmed, "yyyyMMdd")
            10 -> trimmed.toLongOrNull()?.let { it * 1000 }
            13 -> trimmed.toLongOrNull()
            14 -> parseDate(trimmed, "yyyyMMddHHmmss")
            else -> null
        }
    }
}
