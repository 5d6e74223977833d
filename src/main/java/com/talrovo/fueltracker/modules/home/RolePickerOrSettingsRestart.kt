/*
 * Calls one of two composables again from captured values. For classId 0, first is the role and
 * second its pick callback for FieldRolePicker; for any other id, both are callbacks for
 * SettingsScreen. The casts hold only when the captured values match the id, which the constructor
 * does not check.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.SettingsScreen
import kotlin.Function

@Suppress("UNCHECKED_CAST")
internal class RolePickerOrSettingsRestart(
    private val first: Any?,
    private val second: Function<*>,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    // classId selects which composable this shared lambda class renders
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val role = first as BackupFacade.FieldRole
                val onPick = second as Function1<BackupFacade.FieldRole,Unit>
                FieldRolePicker(role, onPick, composer, updateChangedFlags(1))
            }
            else -> {
                SettingsScreen(first as Function0<Unit>, second as Function0<Unit>, composer, updateChangedFlags(55))
            }
        }
    }
}
