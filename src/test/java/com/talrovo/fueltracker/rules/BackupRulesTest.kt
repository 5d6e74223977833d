/*
 * Checks the backup module's rules: how CSV cells are written, the name proposed for an export
 * file, reading a GB18030 file with quoted commas, and merging an import into local records. The
 * export name is captured by building AppRootActionCallback around a launcher whose launch only
 * records its input. The suppressions give access to the internal launcher types this needs. These
 * tests create Compose state outside any screen, so each one ends by flushing it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.rules

import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityOptionsCompat
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.database
import com.talrovo.fueltracker.seedVehicle
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.ImportVehicle
import com.talrovo.fueltracker.modules.backup.ParsedBackup
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Ready
import com.talrovo.fueltracker.modules.home.AppRootActionCallback
import com.talrovo.fueltracker.modules.home.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.talrovo.fueltracker.flushComposeState
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    @After
    fun flush() = flushComposeState()

    @Test
    fun csvCellsAreQuotedAndWholeNumbersLoseTheirFraction() {
        // A quote inside a cell is doubled, and a cell with a comma is quoted. 12.0 loses its
        // fraction, booleans become 1 and 0, and null leaves the cell empty.
        assertEquals("\"a\"\"b\",\"x,y\",12,12.5,1,0,,7\n", BackupFacade(database()).csvLine("a\"b", "x,y", 12.0, 12.5, true, false, null, 7L))
    }

    /** The file name AppRootActionCallback gives the create-document picker for the checked vehicles. */
    private fun exportName(vararg names: String): String {
        val proposed = mutableListOf<String>()
        val holder = ActivityResultLauncherHolder<String>().apply {
            launcher = object : ActivityResultLauncher<String>() {
                override val contract = ActivityResultContracts.CreateDocument("text/csv")
                override fun launch(input: String, options: ActivityOptionsCompat?) { proposed += input }
                override fun unregister() {}
            }
        }
        val options = names.mapIndexed { index, name -> AppViewModel.ExportOption(Vehicle("id$index", 1, name), 0) }
        val selected = mutableStateOf(options.map { it.vehicle.vehicleId }.toSet())
        val kept = mutableStateOf<Set<String>>(emptySet())
        val launcher = ManagedActivityResultLauncher(holder, mutableStateOf(ActivityResultContracts.CreateDocument("text/csv")))
        // Invoking the callback clears the checked set, moves every vehicle into kept, and
        // launches the picker with the proposed name.
        AppRootActionCallback(options, launcher, selected, kept, mutableStateOf<PendingTable?>(null))()
        assertTrue(selected.value.isEmpty() && kept.value.size == names.size)
        // The twelve-digit time stamp varies from run to run, so it is masked.
        return proposed.single().replace(Regex("\\d{12}"), "<time>")
    }

    @Test
    fun exportFileNamesNameOneVehicleSafelyAndShortly() {
        // Characters such as / : ? become underscores, and a name longer than 20 characters is cut
        // to 20. A name of dots alone, or two vehicles, gives the bare prefix.
        assertEquals("简单油耗-速腾_GLI_2_-<time>.csv", exportName("速腾/GLI:2?"))
        assertEquals("简单油耗-${"一".repeat(20)}-<time>.csv", exportName("一".repeat(21)))
        assertEquals("简单油耗<time>.csv", exportName("..."))
        assertEquals("简单油耗<time>.csv", exportName("甲", "乙"))
    }

    @Test
    fun gb18030TextWithQuotedSeparatorsIsRead() {
        val text = "日期,里程,加油量,备注\n2024-01-05,10000,40,\"加满,高速\"\n2024-02-05,10500,40,\n"
        val parsed = BackupFacade(database()).parse(text.toByteArray(Charset.forName("GB18030")), "gb.csv") as Ready
        // The quoted note keeps its comma, and an empty last cell reads as an empty note.
        assertEquals(listOf("加满,高速", ""), parsed.backup.vehicles.single().records.map { it.note })
    }

    @Test
    fun mergeTakesNewerVersionsSkipsDuplicatesAndNoAnswerKeepsTheVehicle() {
        val vehicle = seedVehicle("速腾")
        val local = FuelRecord("r1", vehicle.vehicleId, 1000.0, 40.0, true, 60_000, createdAt = 60_000)
        database().insertRecord(local)
        val facade = BackupFacade(database())
        val newer = local.copy(volume = 42.0, modifiedAt = 120_000)
        // r2 differs from r1 only in id and time, and the import counts it as a duplicate. newer
        // shares r1's id with a later modifiedAt.
        val duplicate = local.copy(id = "r2", timestamp = 90_000)
        val prepared = facade.prepare(ParsedBackup(arrayListOf(ImportVehicle(vehicle, listOf(newer, duplicate))), 0, 0))
        // With no answer for the conflicting vehicle, the vehicle is abandoned and the local 40 L
        // record stays.
        assertEquals(1, facade.applyDecisions(prepared, emptyMap()).abandonedVehicles)
        assertEquals(listOf(40.0), database().listRecords(vehicle.vehicleId).map { it.volume })
        val result = facade.applyDecisions(prepared, mapOf(vehicle.vehicleId to BackupFacade.ConflictDecision.MERGE))
        // With MERGE, the newer version replaces the local one, giving 42 L.
        assertEquals(listOf(1, 1, 1), listOf(result.mergedVehicles, result.mergedRecords, result.skippedDuplicates))
        assertEquals(listOf(42.0), database().listRecords(vehicle.vehicleId).map { it.volume })
    }
}
