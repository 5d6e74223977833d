package com.talrovo.fueltracker.common.calc

/**
 * Every field is nullable, so each can be absent independently.
 */
data class ParsedSentence(
    val odometer: Double?,
    val volume: Double?,
    val amount: Double?,
    val price: Double?,
    val isFull: Boolean?
)

/**
 * Reads a quick-entry sentence such as "加了45升，372块，里程12800": the price before 元/升 or after
 * 单价/油价, litres before 升/L, the amount before 块/元 or after ¥, the odometer after 里程/表显 or
 * before km/公里, and 加满 / 未加满 for a full tank. A value that is not found stays null.
 */
fun parseSentence(text: String): ParsedSentence {
    val number = "(\\d+(?:\\.\\d+)?)"
    val perLitre = Regex("$number\\s*元?\\s*/\\s*(?:升|L)", RegexOption.IGNORE_CASE)
    // The first group that matched, as a number.
    fun find(source: String, pattern: Regex): Double? =
        pattern.find(source)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.toDoubleOrNull()
    val named = Regex("(?:单价|油价)\\D{0,3}$number(?:\\s*元)?")
    val price = find(text, perLitre) ?: find(text, named)
    // The price is taken out first, so its number is not read again as litres or amount.
    val rest = text.replace(perLitre, " ").replace(named, " ")
    val odometer = find(rest, Regex("(?:里程|表显|公里数)\\D{0,3}$number|$number\\s*(?:km|公里)", RegexOption.IGNORE_CASE))
    val volume = find(rest, Regex("$number\\s*(?:升|L)", RegexOption.IGNORE_CASE))
    val amount = find(rest, Regex("$number\\s*(?:块|元)|[¥￥]\\s*$number|(?:金额|实付|花了|付了)\\D{0,3}$number"))
    val isFull = when {
        Regex("未加满|没加满|不满").containsMatchIn(text) -> false
        Regex("加满|满箱").containsMatchIn(text) -> true
        else -> null
    }
    return ParsedSentence(odometer, volume, amount, price, isFull)
}
