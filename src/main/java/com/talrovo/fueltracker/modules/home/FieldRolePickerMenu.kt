/*
 * Emits one dropdown item per FieldRole entry, labelled with the role's label. Picking an
 * item reports the role through onPick and then closes the menu by clearing the shared expanded
 * flag.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.backup.BackupFacade.FieldRole

/** Dropdown items for picking a [FieldRole]. */
@Composable
private fun ColumnScope.FieldRolePickerMenu(
    onPick: (FieldRole) -> Unit,
    expanded: MutableState<Boolean>,
) {
    for (role in FieldRole.entries) {
        // Keying on onPick and role reuses each item's click lambda across recompositions until
        // the callback changes.
        val onClick = remember(onPick, role) {
            {
                onPick(role)
                expanded.value = false
            }
        }
        DropdownMenuItem(
            text = {
                Text(role.label)
            },
            onClick = onClick,
        )
    }
}

/** The role of one column: its label opens the menu of roles. */
fun FieldRolePicker(role: FieldRole, onPick: (FieldRole) -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1532467214)
    c.compose {
        val expanded = remember { mutableStateOf(false) }
        Box {
            OutlinedButton(AppRootStateSetter(expanded.asAny(), 3), contentPadding = PaddingValues(horizontal = 10.dp)) {
                AppRootSlotContent(3, role)()
            }
            DropdownMenu(expanded.value, AppRootStateSetter(expanded.asAny(), 4)) { FieldRolePickerMenu(onPick, expanded) }
        }
    }
    c.endRestartGroup()?.updateScope(RolePickerOrSettingsRestart(role, onPick, 0))
}
