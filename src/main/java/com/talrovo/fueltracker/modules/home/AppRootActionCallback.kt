/*
 * A zero-argument callback that answers an import conflict, cancels an import or confirms an
 * export, chosen by classId. The conflict constructor takes classId from its caller, the cancel
 * constructor fixes it at 1, and the export constructor fixes it at 4. Two untyped slots hold
 * either the view model or the launcher, and either the decision state or the export options;
 * invoke casts them back by branch. Conflict answers go through answerConflict, and cancellation
 * through resetImport followed by a notice. Export saves and clears the selection, builds a file
 * name and starts the launcher.
 */
package com.talrovo.fueltracker.modules.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.PendingTable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * [AppRoot] 内的无参回调，由 [classId] 区分：
 * 0 / 2 / 3 分别以覆盖、合并、放弃应答导入冲突；
 * 1 取消本次导入；
 * 其他值确认导出：按勾选的账本生成 CSV 文件名并拉起系统文件创建器。
 */
internal class AppRootActionCallback private constructor(
    private val classId: Int,
    private val selectedState: MutableState<Set<String>>,
    private val lastSelectedState: MutableState<Set<String>>,
    private val pendingState: MutableState<PendingTable?>,
    private val modelOrLauncher: Any?,
    private val stateOrOptions: Any?,
) : () -> Any? {
    // 冲突应答（覆盖 / 合并 / 放弃），由 classId 区分。
    constructor(
        state: MutableState<Set<String>>,
        state1: MutableState<Set<String>>,
        state2: MutableState<PendingTable?>,
        model: AppViewModel,
        state3: MutableState<BackupFacade.ConflictDecision?>,
        classId: Int,
    ) : this(classId, state, state1, state2, model, state3)

    // 取消本次导入。
    constructor(
        model: AppViewModel,
        state: MutableState<Set<String>>,
        state1: MutableState<Set<String>>,
        state2: MutableState<PendingTable?>,
        state3: MutableState<BackupFacade.ConflictDecision?>,
    ) : this(1, state, state1, state2, model, state3)

    // 导出确认：捕获勾选集与候选列表。
    constructor(
        list: List<AppViewModel.ExportOption>,
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        state: MutableState<Set<String>>,
        state1: MutableState<Set<String>>,
        state2: MutableState<PendingTable?>,
    ) : this(4, state, state1, state2, launcher, list)

    override fun invoke(): Any? {
        when (classId) {
            // 选择覆盖。
            0 -> {
                // These casts hold only because the conflict and cancel constructors fill the
                // slots with the model and the decision state. A conflict constructor given any
                // classId from 4 upward would reach the export branch, and its casts there would
                // throw.
                val model = modelOrLauncher as AppViewModel
                val state = stateOrOptions as MutableState<BackupFacade.ConflictDecision?>
                // Branches 0, 2 and 3 differ only in the decision passed; answerConflict always
                // gets all four captured states and the model.
                answerConflict(
                    selectedState,
                    lastSelectedState,
                    pendingState,
                    model,
                    state,
                    BackupFacade.ConflictDecision.OVERRIDE,
                )
            }
            // 取消本次导入。
            1 -> {
                val model = modelOrLauncher as AppViewModel
                val state = stateOrOptions as MutableState<BackupFacade.ConflictDecision?>
                // The import states are reset before the notice is shown, and no decision is
                // passed on.
                resetImport(selectedState, lastSelectedState, pendingState, state)
                model.setNotice("已取消本次导入")
            }
            // 选择合并。
            2 -> {
                val model = modelOrLauncher as AppViewModel
                val state = stateOrOptions as MutableState<BackupFacade.ConflictDecision?>
                answerConflict(
                    selectedState,
                    lastSelectedState,
                    pendingState,
                    model,
                    state,
                    BackupFacade.ConflictDecision.MERGE,
                )
            }
            // 选择放弃。
            3 -> {
                val model = modelOrLauncher as AppViewModel
                val state = stateOrOptions as MutableState<BackupFacade.ConflictDecision?>
                answerConflict(
                    selectedState,
                    lastSelectedState,
                    pendingState,
                    model,
                    state,
                    BackupFacade.ConflictDecision.ABANDON,
                )
            }
            // 构造文件名并拉起系统文件创建器。
            else -> {
                val launcher = modelOrLauncher as ManagedActivityResultLauncher<String, Uri?>
                val options = stateOrOptions as List<AppViewModel.ExportOption>
                // Only options whose vehicleId is currently checked are kept, in the order of the
                // options list.
                val opts = options.filter { it.vehicle.vehicleId in selectedState.value }
                val names = opts.map { it.vehicle.name }
                // A copy of the checked set is kept in lastSelectedState before the set is
                // emptied, because the launcher's result comes back only after this call has
                // returned.
                lastSelectedState.value = selectedState.value
                pendingState.value = null
                selectedState.value = emptySet()
                // The stamp is local time to the minute, so a time of 15:05 gives a stamp ending
                // in 1505. Two exports made in the same minute get the same stamp.
                val stamp = SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(Date())
                val vehiclePart = when {
                    // A vehicle part is used only when exactly one vehicle is checked; none or
                    // several give null and the generic name.
                    names.size == 1 -> {
                        // 替换文件名非法字符，再按 UTF-8 字节数截断到 60 字节以内
                        val sanitized = names.first().trim()
                            .map { if (it in "\\/:*?\"<>|" || Character.isISOControl(it)) '_' else it }
                            .joinToString("")
                        // Each code point's UTF-8 size is added before appending, and the loop
                        // stops once the total would exceed 60. A name of 21 CJK characters at 3
                        // bytes each keeps 20 of them (60 bytes), while 25 ASCII letters are kept
                        // whole; an emoji counts its 4 bytes and is kept or dropped whole.
                        val builder = StringBuilder()
                        var byteCount = 0
                        for (c in sanitized.codePoints().toArray()) {
                            byteCount += String(Character.toChars(c)).toByteArray(Charsets.UTF_8).size
                            if (byteCount > 60) break
                            builder.appendCodePoint(c)
                        }
                        // Truncation can leave a trailing space or dot, so the part is trimmed
                        // again. A name made only of dots or spaces ends up blank and falls back
                        // to the generic name.
                        builder.toString()
                            .trim()
                            .trimEnd('.')
                            .ifBlank { null }
                    }
                    else -> null
                }
                // With a vehicle part the name is 简单油耗-part-stamp.csv; without one, the stamp
                // follows 简单油耗 directly, with no dash.
                val fileName = if (vehiclePart != null) {
                    "简单油耗-$vehiclePart-$stamp.csv"
                } else {
                    "简单油耗$stamp.csv"
                }
                // The chosen Uri is delivered to the launcher's registered result callback, not
                // returned here.
                launcher.launch(fileName)
            }
        }
        return Unit
    }
}
