/*
 * Draws the down arrow for moving a vehicle later in the list, building the vector once into a
 * file-level cache and tinting it primary unless the vehicle is last.
 */
package com.talrovo.fueltracker.modules.vehicle

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
import com.talrovo.fueltracker.common.ui.compose

private var _keyboardArrowDown: ImageVector? = null

internal class VehicleMoveDownIcon(
  private val index: Int,
  private val vehicles: List<*>
) : (Composer, Int) -> Unit {
  override fun invoke(
    composer: Composer,
    changed: Int
  ) {
    // Skips when the low two bits of changed are 2 and the composer allows skipping; index and
    // list are not compared.
    if (changed and 0x3 == 0x2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      var icon: ImageVector? = _keyboardArrowDown
      if (icon == null) {
        icon = ImageVector.Builder(
            name = "Filled.KeyboardArrowDown",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // Chevron outline: (7.41,8.59) to the tip (12,13.17), to (16.59,8.59), (18,10), down
            // to (12,16), (6,10) and back.
            path(fill = SolidColor(Color(0xFF000000)))
            {
                moveTo(7.41f, 8.59f)
                lineTo(12.0f, 13.17f)
                lineToRelative(4.59f, -4.58f)
                lineTo(18.0f, 10.0f)
                lineToRelative(-6.0f, 6.0f)
                lineToRelative(-6.0f, -6.0f)
                lineToRelative(1.41f, -1.41f)
                close()
            }
        }.build().also{
                _keyboardArrowDown = it
            }
      }
      composer.compose {
      // With three vehicles lastIndex is 2, so only index 2 is faded; an empty list gives -1,
      // fading every index.
      Icon(
        imageVector = icon,
        contentDescription = "下移",
        tint = if (index < vehicles.lastIndex) AppColors.Primary else AppColors.TextSecondary.copy(alpha = 0.3f)
      )
      }
    }
  }
}
