/*
 * Packages a ManageRow call as a (Composer, Int) function object, holding its arguments until a
 * composer invokes it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.vehicle

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class ManageRowContent(
  private val title: String,
  private val subtitle: String,
  private val enabled: Boolean,
  private val onClick: () -> Unit,
  private val changed: Int
) : (Composer, Int) -> Unit {
  override fun invoke(
    composer: Composer,
    force: Int
  ) {
    // Sets the lowest bit of the captured flags before updateChangedFlags; the force argument goes
    // unused.
    ManageRow(
      title = title,
      subtitle = subtitle,
      enabled = enabled,
      onClick = onClick,
      composer = composer,
      changed = updateChangedFlags(changed or 1)
    )
  }
}
