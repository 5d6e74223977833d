package com.talrovo.fueltracker.common.calc

/** Statistics period, counted back from today; months = 0 has no lower bound. */
enum class StatPeriod(val label: String, val months: Int) {
    MONTH_1("近1个月", 1),
    MONTH_3("近3个月", 3),
    MONTH_6("近半年", 6),
    YEAR_1("近1年", 12),
    ALL("全部", 0),
}
