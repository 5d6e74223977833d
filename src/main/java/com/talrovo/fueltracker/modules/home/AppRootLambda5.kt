package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.lifecycle.viewModelScope

import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.record.RecordFacadeLambda0

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.`ChannelFlow$collect$2`
import kotlinx.coroutines.launch

/**
 * One callback type with two behaviours, chosen by classId.
 */
class AppRootLambda5 private constructor(
    private val classId: Int,
    private val viewModel: AppViewModel
) : (Any?, Any?) -> Any? {

    /**
     * The single-argument constructor gives the record-saving behaviour.
     */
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
                // Redraws AppRoot with the incoming flags.
                AppRoot(viewModel, composer, updateChangedFlags(1))
            }
            else -> {
                val record = first as FuelRecord
                val done = second as () -> Unit
                val lambda = RecordFacadeLambda0(viewModel, 1, done)
                // Launched in viewModelScope, so the save is not tied to the composition and is
                // cancelled when the view model is cleared.
                viewModel.viewModelScope.launch(
                    block = `ChannelFlow$collect$2`(viewModel, record, lambda, null, 18)
                        as suspend CoroutineScope.() -> Unit
                )
            }
        }
        return Unit
    }
}
