/*
 * Emits one dropdown item per FieldRole entry, labelled with the enum constant's name. Picking an
 * item reports the role through onPick and then closes the menu by clearing the shared expanded
 * flag.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
                Text(role.name)
            },
            onClick = onClick,
        )
    }
}
