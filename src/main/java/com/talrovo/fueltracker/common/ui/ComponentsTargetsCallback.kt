package com.talrovo.fueltracker.common.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.modules.home.AppViewModel

/**
 * Reports an export written to several target files: no target is a cancelled picker, else the first
 * failure or the count. The checked vehicles are cleared either way.
 */
class ComponentsTargetsCallback(
    private val model: AppViewModel,
    private val targets: List<Uri>,
    private val state: MutableState<Set<String>>,
) : (Any?) -> Unit {
    override fun invoke(error: Any?) {
        model.setNotice(
            when {
                targets.isEmpty() -> "已取消导出"
                error != null -> error as String
                else -> "已导出到 ${targets.size} 个文件"
            }
        )
        state.value = emptySet()
    }
}
