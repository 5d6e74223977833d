/*
 * Small function objects used as Compose callbacks for deletion notices, export choice, column
 * field roles and vehicle multi-select. The state-holding ones replace their MutableState value
 * with a new collection rather than mutating it, so each change is a fresh value assigned to the
 * state.
 */
package com.talrovo.fueltracker.modules.record

import androidx.compose.runtime.MutableState

import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.backup.BackupFacade.FieldRole
import com.talrovo.fueltracker.modules.backup.TableColumn
import com.talrovo.fueltracker.modules.home.AppViewModel
import com.talrovo.fueltracker.modules.home.AppViewModel.ExportOption

internal class DeleteNoticeCallback(private val viewModel: AppViewModel, private val onHide: () -> Unit) : Function1<String?, Unit> {
    override fun invoke(it: String?) {
        // A null message means the delete succeeded, so a fixed notice is shown and onHide runs. A
        // non-null error is shown and nothing is hidden.
        if (it != null) viewModel.setNotice(it) else { viewModel.setNotice("已删除该条记录"); onHide() }
    }
}

internal class ExportOptionToggle(private val onSelected: (String) -> Unit, private val option: ExportOption) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        // The boolean is ignored, so checking or unchecking both report this option's vehicle id.
        onSelected(option.vehicle.vehicleId)
    }
}

internal class FieldRoleSelection(private val column: TableColumn, private val selections: MutableState<Map<Int?, FieldRole>>) : Function1<FieldRole, Unit> {
    override fun invoke(it: FieldRole) {
        // Adding the pair replaces any role already set for the same column index.
        selections.value = selections.value + (column.index to it)
    }
}

internal class VehicleSelectionToggle(private val vehicle: Vehicle, private val selectedIds: MutableState<Set<String>>) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        // Adding or removing the id has no effect if the set already is in that state.
        selectedIds.value = if (it) selectedIds.value + vehicle.vehicleId else selectedIds.value - vehicle.vehicleId
    }
}
