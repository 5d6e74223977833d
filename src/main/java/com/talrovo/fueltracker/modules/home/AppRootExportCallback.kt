/*
 * A single-argument callback whose job depends on classId. With 0 it takes the Uri chosen for an
 * export. A non-null Uri launches a coroutine on the view model's scope with the notice callback,
 * the model, the checked ids and the Uri. Null only shows a cancellation notice. In both cases the
 * checked set is then emptied. Any other classId takes a list of Uris. An empty list goes straight
 * to ComponentsTargetsCallback; otherwise a coroutine is launched with the list, the model and
 * that callback.
 */
package com.talrovo.fueltracker.modules.home

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.talrovo.fueltracker.common.ui.ComponentsTargetsCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [AppRoot] 内的单参回调，由 [classId] 区分：
 * 0 处理导出文件位置的 [Uri] 回流；其他值处理选中的目标列表。
 */
internal class AppRootExportCallback(
    private val model: AppViewModel,
    private val state: MutableState<Set<String>>,
    private val classId: Int = 0,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val uri = arg as Uri?
                if (uri != null) {
                    val selectedIds = state.value
                    val lambda = AppRootNoticeCallback(model, 0)
                    // The callback returns as soon as the coroutine is launched; the work on the
                    // file happens inside the launched block.
                    model.viewModelScope.launch {
                        lambda(withContext(Dispatchers.IO) { exportVehiclesCsv(model, selectedIds, uri) } ?: "导出完成")
                    }
                } else {
                    model.setNotice("已取消导出")
                }
                // This runs for both a picked location and a cancelled picker, so the checked set
                // never outlives one pass through the picker.
                state.value = emptySet()
                return Unit
            }
            else -> {
                val uris = arg as List<android.net.Uri>
                val lambda = ComponentsTargetsCallback(model, uris, state)
                // An empty list never starts a coroutine; the callback is called directly with
                // null instead.
                if (uris.isEmpty()) {
                    lambda(null)
                    return Unit
                }
                model.viewModelScope.launch {
                    lambda(withContext(Dispatchers.IO) { uris.firstNotNullOfOrNull { exportVehiclesCsv(model, state.value, it) } })
                }
                return Unit
            }
        }
    }
}
