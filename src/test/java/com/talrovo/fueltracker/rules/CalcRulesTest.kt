/*
 * Checks two calculations. IntervalEngine turns a vehicle's fills into intervals from one full
 * tank to the next. parseSentence pulls figures out of a free-text fill description.
 */
package com.talrovo.fueltracker.rules

import com.talrovo.fueltracker.common.calc.IntervalEngine
import com.talrovo.fueltracker.rounded
import com.talrovo.fueltracker.common.calc.ParsedSentence
import com.talrovo.fueltracker.common.calc.parseSentence
import com.talrovo.fueltracker.common.model.FuelRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalcRulesTest {
    private fun record(id: String, odometer: Double, volume: Double, full: Boolean, time: Long) =
        FuelRecord(id, "v", odometer, volume, full, time, createdAt = time)

    @Test
    fun intervalsRunBetweenFullTanksCountingTheClosingFillOnly() {
        // The records are listed out of order, and the expected intervals follow their times. b to
        // d covers 500 km with c's 15 L and d's 25 L, giving 8.0. d to e is 35 L over 500 km,
        // giving 7.0, and f to g is 40 L over 500 km, giving 8.0.
        val records = listOf(
            record("e", 2000.0, 35.0, true, 5),
            record("a", 900.0, 20.0, false, 1), // before the first full tank: ignored
            record("b", 1000.0, 50.0, true, 2), // opens: its volume is not counted
            record("c", 1300.0, 15.0, false, 3),
            record("d", 1500.0, 25.0, true, 4),
            record("f", 2000.0, 10.0, true, 6), // no distance: skipped, but it restarts the interval
            record("g", 2500.0, 40.0, true, 7),
        )
        val result = IntervalEngine.rebuild("v", records, now = 99)
        assertEquals(listOf("b" to "d", "d" to "e", "f" to "g"), result.intervals.map { it.startRecordId to it.endRecordId })
        assertEquals(listOf(40.0, 35.0, 40.0), result.intervals.map { it.sumLiter })
        assertEquals(listOf(8.0, 7.0, 8.0), result.intervals.map { rounded(it.fuel100km) })
        assertEquals(8.0, result.lastValidFuel!!, 0.0)
        // A single record forms no interval, so there is no last consumption.
        assertNull(IntervalEngine.rebuild("v", listOf(record("x", 1.0, 1.0, true, 1))).lastValidFuel)
    }

    @Test
    fun sentencesGiveTheirFigures() {
        // The figures come as odometer, litres, amount, unit price and whether the tank was
        // filled, with null where the sentence says nothing.
        assertEquals(ParsedSentence(12800.0, 45.0, 372.0, null, null), parseSentence("加了45升，372块，里程12800"))
        assertEquals(ParsedSentence(13000.0, 40.0, null, 7.8, true), parseSentence("油价7.8元/升，加满40L，13000km"))
        assertEquals(ParsedSentence(null, 30.0, 200.0, null, false), parseSentence("未加满 30L ¥200"))
        assertEquals(ParsedSentence(12000.0, null, null, 7.5, null), parseSentence("表显12000 单价7.5元"))
    }
}
