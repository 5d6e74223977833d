package com.talrovo.fueltracker.modules.statistics;

import com.talrovo.fueltracker.common.calc.StatsResult;

import java.util.ArrayList;

/**
 * Pairs stats with chart data. Equality is by content, and ArrayList compares element by element.
 */
public final class StatisticsFacade$Snapshot {
    public final StatsResult stats;
    public final ArrayList chart;

    public StatisticsFacade$Snapshot(StatsResult stats, ArrayList chart) {
        this.stats = stats;
        this.chart = chart;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatisticsFacade$Snapshot)) {
            return false;
        }
        StatisticsFacade$Snapshot statisticsFacade$Snapshot = (StatisticsFacade$Snapshot) obj;
        // Both fields are dereferenced without a null check, so neither may be null.
        if (!this.stats.equals(statisticsFacade$Snapshot.stats) || !this.chart.equals(statisticsFacade$Snapshot.chart)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computed as 31 times the stats hash plus the chart hash.
        return this.chart.hashCode() + (this.stats.hashCode() * 31);
    }

    public final String toString() {
        return "Snapshot(stats=" + this.stats + ", chart=" + this.chart + ")";
    }
}
