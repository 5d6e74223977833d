/*
 * Builds a statistics snapshot for one vehicle and period by delegating to a RecordFacade created
 * over the given database. Snapshot pairs the stats result with a chart list and compares by
 * value.
 */
package com.talrovo.fueltracker.modules.statistics;

import com.talrovo.fueltracker.common.calc.StatPeriod;
import com.talrovo.fueltracker.common.calc.StatsResult;
import com.talrovo.fueltracker.common.db.AppDatabase;
import com.talrovo.fueltracker.modules.record.RecordFacade;

import java.util.ArrayList;

/** Statistics of one vehicle for a period; the figures come from RecordFacade.snapshot. */
public final class StatisticsFacade {
    private final RecordFacade records;

    public StatisticsFacade(AppDatabase db) {
        // Each StatisticsFacade owns its own RecordFacade over the database it was given.
        this.records = new RecordFacade(db);
    }

    public Snapshot snapshot(String vehicleId, StatPeriod period) {
        return records.snapshot(vehicleId, period);
    }

    public static final class Snapshot {
        public final StatsResult stats;
        /**
         * This is a raw ArrayList, so its element type goes unchecked; equality uses the list's
         * element-by-element equals.
         */
        public final ArrayList chart;

        public Snapshot(StatsResult stats, ArrayList chart) {
            this.stats = stats;
            this.chart = chart;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Snapshot)) {
                return false;
            }
            Snapshot other = (Snapshot) obj;
            // Both fields are dereferenced, so a Snapshot holding a null stats or chart throws
            // NullPointerException here and in hashCode.
            if (!this.stats.equals(other.stats) || !this.chart.equals(other.chart)) {
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Combines both field hashes, consistent with equals, so equal snapshots hash alike.
            return this.chart.hashCode() + (this.stats.hashCode() * 31);
        }

        public final String toString() {
            return "Snapshot(stats=" + this.stats + ", chart=" + this.chart + ")";
        }
    }
}
