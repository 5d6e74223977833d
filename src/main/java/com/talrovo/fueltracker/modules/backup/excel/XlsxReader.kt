/*
 * Turns the bytes of an xlsx file into a list of named sheets, each a rectangular grid of cell
 * strings. `read` unpacks the needed zip entries once, then drives the parsers in order:
 * relationships, workbook sheet list, shared strings, and finally each worksheet with the shared
 * table passed in. Sheet order follows workbook.xml, and relationship lookups fall back to
 * numbered worksheet files by position. Each worksheet is collected as a sparse row/column map and
 * only then widened, clipped and trimmed into a grid.
 */
package com.talrovo.fueltracker.modules.backup.excel

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 极简 xlsx 读取器：仅依赖 Android 自带的 [java.util.zip.ZipInputStream] 与 [XmlPullParser]，
 * 不引入第三方 Excel 库。实现取决于 xlsx 标准（ZIP+Open XML）：
 *
 * - 解压得到 `xl/workbook.xml`（工作表名与 rId）、`xl/_rels/workbook.xml.rels`
 *   （rId→工作表文件路径）、`xl/sharedStrings.xml`（共享字符串表）、
 *   `xl/worksheets/sheetN.xml`（单元格按行/列稀疏存储）。
 * - 单元格类型：`s`=共享字符串索引、`str`/`d`=原文、`inlineStr`=内联字符串、
 *   `b`=布尔、`e`=错误、无类型=数字原文。
 *
 * 生成二维表时对行号与列号做上限裁剪，避免超大坐标导致内存爆炸；
 * XML 解析使用 XmlPullParser（不处理外部实体/DTD）。
 */
object XlsxReader {

    /** 单个工作表读取的行数上限（含表头）。 */
    private const val MAX_ROWS = 200_000
    /** 单行读取的列数上限。 */
    private const val MAX_COLS = 256

    /**
     * Throws ExcelFormatException when workbook.xml is absent, when it lists no sheets, or when
     * every sheet turns out blank or unresolvable.
     */
    fun read(bytes: ByteArray): List<ExcelSheet> {
        val entries = readEntries(bytes)
        val workbookXml = entries["xl/workbook.xml"]
            ?: throw ExcelFormatException("不是有效的 xlsx 文件（缺少 workbook.xml）")

        val relsMap: Map<String, String> = entries["xl/_rels/workbook.xml.rels"]
            ?.let { parseRels(it) } ?: emptyMap()

        // workbook.xml 里按工作表出现顺序列出 (sheetName, rId)
        val sheetInfos = parseWorkbook(workbookXml)
        if (sheetInfos.isEmpty()) throw ExcelFormatException("xlsx 文件中没有工作表")

        val shared = entries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()

        // 按 rId 解析出每个工作表的 sheetN.xml 路径；若 rels 缺失则退化为按文件名顺序
        val orderedSheetFiles: List<String?> = sheetInfos.map { relsMap[it.second] }
        // Sorts by the first digit run in the path, so "sheet10.xml" follows "sheet2.xml". Paths
        // with no digits sort as 0.
        val fallbackFiles = entries.keys
            .filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }
            .sortedBy { name ->
                Regex("""\d+""").find(name)?.value?.toIntOrNull() ?: 0
            }

        val result = mutableListOf<ExcelSheet>()
        // A sheet is skipped silently if neither its rId nor the same position in the fallback
        // list gives an existing entry. For example, when the rels lookup fails for index 1, the
        // second numbered worksheet file is used.
        sheetInfos.forEachIndexed { index, (name, _) ->
            val path = orderedSheetFiles.getOrNull(index) ?: fallbackFiles.getOrNull(index) ?: return@forEachIndexed
            val sheetXml = entries[path] ?: return@forEachIndexed
            val rows = parseWorksheet(sheetXml, shared)
            // 跳过完全空白的工作表
            if (rows.any { row -> row.any { cell -> cell.isNotBlank() } }) {
                // An unnamed third sheet becomes "Sheet3", taken from the zero-based index plus
                // one.
                result.add(ExcelSheet(name.ifBlank { "Sheet${index + 1}" }, rows))
            }
        }

        if (result.isEmpty()) throw ExcelFormatException("xlsx 文件中没有可读取的单元格")
        return result
    }

    // ---------- zip ----------

    /** 只把本模块需要的少量 xml 条目读入内存。 */
    private fun readEntries(bytes: ByteArray): Map<String, ByteArray> {
        val map = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                // Backslashes are folded so entries written with Windows separators still match
                // the fixed names below.
                val name = entry.name.replace('\\', '/')
                if (!entry.isDirectory && (name == "xl/workbook.xml" ||
                            name == "xl/sharedStrings.xml" ||
                            name == "xl/_rels/workbook.xml.rels" ||
                            name.startsWith("xl/worksheets/"))
                ) {
                    // readBytes drains only the current entry. A later entry with the same name
                    // replaces the earlier one.
                    map[name] = zis.readBytes()
                }
            }
        }
        return map
    }

    private fun newParser(bytes: ByteArray): XmlPullParser {
        val factory = XmlPullParserFactory.newInstance()
        // With namespaces on, parser.name and attribute names are local names, which lets "r:id"
        // be matched as "id" and tag checks ignore prefixes.
        factory.isNamespaceAware = true
        return factory.newPullParser().apply {
            // A null encoding lets the parser detect it from the XML declaration.
            setInput(ByteArrayInputStream(bytes), null)
        }
    }

    // ---------- workbook.xml.rels ----------

    /** rId → 工作表文件在 zip 内的路径（如 "xl/worksheets/sheet1.xml"）。 */
    private fun parseRels(bytes: ByteArray): Map<String, String> {
        val parser = newParser(bytes)
        val map = HashMap<String, String>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = attr(parser, "Id")
                val target = attr(parser, "Target")
                // Relationships missing either attribute are dropped. For duplicate Ids, the last
                // one wins.
                if (id != null && target != null) {
                    map[id] = normalizeTarget(target)
                }
            }
            event = parser.next()
        }
        return map
    }

    private fun normalizeTarget(target: String): String {
        val path = target.replace('\\', '/')
        // Targets are relative to xl/, for example "worksheets/sheet1.xml" →
        // "xl/worksheets/sheet1.xml", "./worksheets/sheet2.xml" → "xl/worksheets/sheet2.xml" and
        // "/xl/worksheets/sheet3.xml" → "xl/worksheets/sheet3.xml".
        return when {
            path.startsWith("/") -> path.removePrefix("/")   // 绝对路径，转为相对 zip 根
            path.startsWith("xl/") -> path
            else -> "xl/${path.removePrefix("./")}"
        }
    }

    // ---------- workbook.xml ----------

    /** 按出现顺序返回 (sheetName, rId)。 */
    private fun parseWorkbook(bytes: ByteArray): List<Pair<String, String>> {
        val parser = newParser(bytes)
        val list = mutableListOf<Pair<String, String>>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "sheet") {
                val name = attr(parser, "name") ?: ""
                // Missing attributes become "", which later fails the rels lookup and sends that
                // sheet to the fallback file list.
                val rId = attr(parser, "id") ?: ""
                list.add(name to rId)
            }
            event = parser.next()
        }
        return list
    }

    // ---------- sharedStrings.xml ----------

    /** 返回共享字符串表，按 <si> 顺序索引。每个 <si> 内可能有多个 <t>，需拼接；忽略注音 <rPh>。 */
    private fun parseSharedStrings(bytes: ByteArray): List<String> {
        val parser = newParser(bytes)
        // List position is the index that "s" cells refer to, so each <si> must add exactly one
        // entry, even an empty one.
        val list = mutableListOf<String>()
        val sb = StringBuilder()
        var inSi = false
        var inT = false
        var inRPh = false   // 跳过拼音注音
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> { inSi = true; sb.setLength(0) }
                    "rPh" -> inRPh = true
                    "t" -> if (inSi && !inRPh) inT = true
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    if (inT) sb.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "t" -> inT = false
                    "rPh" -> inRPh = false
                    "si" -> { list.add(sb.toString()); inSi = false }
                }
            }
            event = parser.next()
        }
        return list
    }

    // ---------- sheetN.xml ----------

    private fun parseWorksheet(bytes: ByteArray, shared: List<String>): List<List<String>> {
        val parser = newParser(bytes)
        // Keys are zero-based row indexes. A sorted map keeps rows ordered even when <row>
        // elements arrive out of order.
        val rows = sortedMapOf<Int, MutableMap<Int, String>>()
        var currentRow = -1
        var nextRowIndex = 0
        var currentCol = -1
        var cellType: String? = null
        var inV = false
        var inInline = false     // 在 <c t="inlineStr"><is><t>...
        var inInlineT = false
        val text = StringBuilder()
        val inlineText = StringBuilder()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> {
                        val r = attr(parser, "r")?.toIntOrNull()
                        // r="5" gives row 4. A missing or invalid r continues from the previous
                        // row, so the first unnumbered row is 0.
                        currentRow = if (r != null && r > 0) r - 1 else nextRowIndex
                        nextRowIndex = currentRow + 1
                        currentCol = -1
                    }
                    "c" -> {
                        val ref = attr(parser, "r")
                        // "C3" gives column 2. Without a reference the column is the previous one
                        // plus 1, and it starts at 0 because each <row> resets it to -1.
                        currentCol = if (ref != null) columnOf(ref) else currentCol + 1
                        cellType = attr(parser, "t")
                        text.setLength(0)
                        inlineText.setLength(0)
                    }
                    "v" -> inV = true
                    "is" -> inInline = true
                    "t" -> if (inInline) inInlineT = true
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    if (inV) text.append(parser.text)
                    if (inInlineT) inlineText.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "v" -> inV = false
                    "t" -> inInlineT = false
                    "is" -> inInline = false
                    "c" -> {
                        // A column of -1 (a reference with no letters) drops the cell. Empty
                        // values are never stored, so every stored row map holds at least one
                        // entry.
                        if (currentRow >= 0 && currentCol >= 0) {
                            val value = cellText(cellType, text.toString(), inlineText.toString(), shared)
                            if (value.isNotEmpty()) {
                                rows.getOrPut(currentRow) { HashMap() }[currentCol] = value
                            }
                        }
                        cellType = null
                    }
                }
            }
            event = parser.next()
        }

        return toRows(rows)
    }

    /** 把稀疏的 row/col 映射转成等宽二维表（按最大行列补齐），并裁掉首尾全空行。 */
    private fun toRows(rows: Map<Int, Map<Int, String>>): List<List<String>> {
        if (rows.isEmpty()) return emptyList()
        // Coordinates beyond the caps are cut off here rather than while parsing. A cell at row
        // index 300000 makes maxRow 199999, and that cell is dropped.
        val maxRow = minOf(rows.keys.max(), MAX_ROWS - 1)
        val maxCol = minOf(rows.values.maxOf { it.keys.maxOrNull() ?: 0 }, MAX_COLS - 1)
        val grid = ArrayList<List<String>>(maxRow + 1)
        // Every row gets the same width, and gaps are filled with "".
        for (r in 0..maxRow) {
            val rowMap = rows[r]
            val cells = ArrayList<String>(maxCol + 1)
            for (c in 0..maxCol) {
                cells.add(rowMap?.get(c) ?: "")
            }
            grid.add(cells)
        }
        // 裁掉开头/结尾全空行
        val firstNonEmpty = grid.indexOfFirst { row -> row.any { it.isNotBlank() } }
        // Rows holding only whitespace count as empty. Data in rows 2..4 returns subList(2, 5).
        if (firstNonEmpty < 0) return emptyList()
        val lastNonEmpty = grid.indexOfLast { row -> row.any { it.isNotBlank() } }
        return grid.subList(firstNonEmpty, lastNonEmpty + 1)
    }

    /**
     * "s" with "3" returns shared[3], and an unparsable or out-of-range index yields "". A "b"
     * cell yields "1" only for "1", so an empty boolean value becomes "0". Untyped cells prefer
     * <v> and fall back to inline text.
     */
    private fun cellText(type: String?, v: String, inlineStr: String, shared: List<String>): String =
        when (type) {
            "s" -> v.trim().toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
            "inlineStr" -> inlineStr.ifEmpty { v }
            "b" -> if (v.trim() == "1") "1" else "0"
            "e" -> ""
            "str", "d" -> v
            else -> if (v.isNotEmpty()) v else inlineStr
        }

    /** "AB12" → 列下标（A=0, AB=27）。 */
    private fun columnOf(ref: String): Int {
        // Letters are read as bijective base 26: "AB12" gives A=1, then 1*26+2=28, and the result
        // is 27.
        var col = 0
        var seen = false
        for (ch in ref) {
            when (ch) {
                in 'A'..'Z' -> { col = col * 26 + (ch - 'A' + 1); seen = true }
                in 'a'..'z' -> { col = col * 26 + (ch - 'a' + 1); seen = true }
                '$' -> {}
                else -> if (seen) break
            }
        }
        return if (seen) col - 1 else -1
    }

    /** 按属性名（忽略命名空间前缀）取属性值。 */
    private fun attr(parser: XmlPullParser, local: String): String? {
        for (i in 0 until parser.attributeCount) {
            // Returns the first attribute with this local name, and null when none matches.
            if (parser.getAttributeName(i) == local) return parser.getAttributeValue(i)
        }
        return null
    }
}
