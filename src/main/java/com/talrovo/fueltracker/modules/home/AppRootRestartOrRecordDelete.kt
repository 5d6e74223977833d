/*
 * Two-argument lambda with two uses: classId 0 re-runs AppRoot when its recompose scope restarts,
 * and the other deletes a fuel record off the main thread, then refreshes and reports. The public
 * one-argument constructor yields the delete variant.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.lifecycle.viewModelScope

import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.record.DeleteNoticeCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppRootRestartOrRecordDelete private constructor(
    private val classId: Int,
    private val viewModel: AppViewModel
) : (Any?, Any?) -> Any? {

    constructor(viewModel: AppViewModel) : this(1, viewModel)

    // The second argument only selects this variant; its value is ignored.
    @Suppress("UNUSED_PARAMETER")
    constructor(viewModel: AppViewModel, variant: Int) : this(0, viewModel)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = first as Composer
                second as Int
                // Passes forced flags instead of the incoming ones, so AppRoot recomposes in full.
                AppRoot(viewModel, composer, updateChangedFlags(1))
            }
            else -> {
                val record = first as FuelRecord
                val done = second as () -> Unit
                val lambda = DeleteNoticeCallback(viewModel, done)
                viewModel.viewModelScope.launch {
                    // deleteLatestRecord runs on the IO dispatcher; refresh and the notice then
                    // run back in viewModelScope's context, only after the delete returns.
                    val error = withContext(Dispatchers.IO) { viewModel.deleteLatestRecord(record) }
                    viewModel.refresh()
                    lambda(error)
                }
            }
        }
        return Unit
    }
}
