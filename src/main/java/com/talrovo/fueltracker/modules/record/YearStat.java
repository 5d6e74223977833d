/*
 * Holds the immutable totals for one year (record count, distance, fuel volume and cost) with
 * value-based equality, hashing and text form.
 */
package com.talrovo.fueltracker.modules.record;

public final class YearStat {
    public final int count;
    public final double cost;
    public final double km;
    public final double liters;
    public final int year;

    public YearStat(final int year, final int count, final double km, final double liters, final double cost) {
        this.year = year;
        this.count = count;
        this.km = km;
        this.liters = liters;
        this.cost = cost;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof YearStat)) {
            return false;
        }
        final YearStat yearStat = (YearStat) o;
        // Doubles are compared with Double.compare, so two NaN values count as equal and 0.0
        // differs from -0.0. This matches the Double.hashCode calls in hashCode.
        return this.year == yearStat.year && this.count == yearStat.count && Double.compare(this.km, yearStat.km) == 0 && Double.compare(this.liters, yearStat.liters) == 0 && Double.compare(this.cost, yearStat.cost) == 0;
    }

    @Override
    public final int hashCode() {
        // Mixes the fields in the order year, count, km, liters, cost with a multiplier of 31, and
        // int overflow simply wraps. For example, year 2024 and count 3 give 2024*31+3 = 62747
        // before the double hashes are added in.
        return Double.hashCode(this.cost)
                + (Double.hashCode(this.liters)
                    + (Double.hashCode(this.km)
                        + (Integer.hashCode(this.count)
                            + Integer.hashCode(this.year) * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "YearStat(year=" + this.year + ", count=" + this.count + ", km=" + this.km + ", liters=" + this.liters + ", cost=" + this.cost + ")";
    }
}
