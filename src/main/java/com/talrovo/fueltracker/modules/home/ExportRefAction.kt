/*
 * Bundles two unrelated callbacks into one callable class: classId picks the branch at invoke
 * time, and the three untyped fields are cast to that branch's types. The file-level suppression
 * lets it call Compose internals such as requireLayoutCoordinates.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import androidx.lifecycle.viewModelScope
import com.talrovo.fueltracker.common.ui.ComponentsCallback
import androidx.compose.ui.node.requireLayoutCoordinates
import kotlinx.coroutines.launch

/**
 * For id 0 the fields hold the view model and two states; for other ids they hold a responder
 * node, a coordinator and a rect provider.
 */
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
                // A wrong object type throws ClassCastException here, before anything launches.
                val model = vm as AppViewModel
                val exportOptionsState = exportOptionsDelegate as MutableState<List<AppViewModel.ExportOption>?>
                val exportSelectedState = exportSelectedDelegate as MutableState<Set<String>>
                val action = ComponentsCallback(
                    model,
                    exportOptionsState,
                    exportSelectedState,
                    1,
                )
                // Runs asynchronously, so invoke returns Unit at once, and the export is cancelled
                // if the view model is cleared.
                model.viewModelScope.launch {
                    runExport(action, model)
                }
                Unit
            }
            else -> (exportSelectedDelegate as () -> Rect?)()?.translate(
                (vm as BringIntoViewResponderNode).requireLayoutCoordinates()
                    .localBoundingBoxOf(exportOptionsDelegate as NodeCoordinator, false).topLeft,
            )
        }
}
