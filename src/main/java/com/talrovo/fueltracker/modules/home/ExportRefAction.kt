package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import androidx.lifecycle.viewModelScope
import com.talrovo.fueltracker.common.ui.ComponentsExportAction
import kotlinx.coroutines.launch

internal class ExportRefAction(
    private val classId: Int,
    private val vm: Any?,
    private val exportOptionsDelegate: Any?,
    private val exportSelectedDelegate: Any?,
) : () -> Any? {
    // 0 starts the export; any other id resolves the local rect of a bring-into-view request.
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
                val model = vm as AppViewModel
                // Only the MutableState type is checked here; its value type is not, so a mismatch
                // surfaces later, on use.
                val exportOptionsState = exportOptionsDelegate as MutableState<FuelExportOptions?>
                val exportSelectedState = exportSelectedDelegate as MutableState<ExportType?>
                val action = ComponentsExportAction(
                    viewModel = model,
                    exportOptionsState = exportOptionsState,
                    exportSelectedState = exportSelectedState,
                    1,
                )
                // The export runs after invoke returns and is cancelled if the view model is
                // cleared.
                model.viewModelScope.launch {
                    runExport(action, model)
                }
                // Returns Unit rather than the launched Job, so callers never hold the export's
                // job.
                Unit
            }
            else -> BringIntoViewResponderNode.`_access$bringChildIntoView$localRect`(
                vm as BringIntoViewResponderNode,
                exportOptionsDelegate as NodeCoordinator,
                exportSelectedDelegate as () -> Rect?,
            )
        }
}
