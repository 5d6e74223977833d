package com.talrovo.fueltracker.modules.home

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import com.talrovo.fueltracker.common.model.Vehicle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.`ChannelFlow$collect$2`
import kotlinx.coroutines.launch

/**
 * Holds two callbacks in one class, chosen by classId. The three captures are untyped and are cast
 * back in invoke.
 */
class AppRootLambda6 private constructor(
    private val classId: Int,
    private val viewModel: AppViewModel,
    private val state: MutableState<Any?>,
    private val firstCapture: Any?,
    private val secondCapture: Any?,
    private val thirdCapture: Any?
) : (Any?) -> Any? {

    constructor(
        viewModel: AppViewModel,
        state: MutableState<Any?>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>
    ) : this(0, viewModel, state, state1, state2, state3)

    constructor(
        viewModel: AppViewModel,
        vehicle: Vehicle?,
        route: Route,
        function: (String?) -> Unit,
        state: MutableState<Any?>
    ) : this(1, viewModel, state, vehicle, route, function)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> {
                val captureUri = firstCapture as MutableState<Uri?>
                val cameraPermissionLauncher = secondCapture as MutableState<() -> Unit>
                val notifyPreviewMessage = thirdCapture as MutableState<(String) -> Unit>
                // A null Uri starts no work.
                val uri = argument as Uri?
                if (uri != null) {
                    val lambda = AppRootLambda17(
                        viewModel,
                        state,
                        captureUri,
                        cameraPermissionLauncher,
                        notifyPreviewMessage
                    )
                    viewModel.viewModelScope.launch(
                        block = `ChannelFlow$collect$2`(viewModel, uri, lambda, null, 21)
                            as suspend CoroutineScope.() -> Unit
                    )
                }
            }
            else -> {
                val editing = firstCapture as Vehicle?
                val vehicleSaveSuccessRoute = secondCapture as Route
                val setNotice = thirdCapture as (String?) -> Unit
                val msg = argument as String?
                if (msg == null) {
                    viewModel.setNotice(if (editing == null) "车辆已创建" else "车辆已更新")
                    state.value = vehicleSaveSuccessRoute
                }
                // setNotice is called on both paths, null included.
                setNotice(msg)
            }
        }
        return Unit
    }
}
