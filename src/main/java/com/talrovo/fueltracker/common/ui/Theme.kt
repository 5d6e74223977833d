/*
 * Turns the packed colour values of AppColors into Compose Color objects once, when ThemeColors is
 * first touched, and maps them onto a Material 3 light colour scheme that FuelTrackerTheme puts
 * around its content. Screens read colours either from ThemeColors directly or through
 * MaterialTheme's colour roles.
 */
package com.talrovo.fueltracker.common.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** AppColors' palette as Compose colours, for the Kotlin screens; AppColors keeps the packed values. */
object ThemeColors {
    /**
     * Color(ULong) takes the packed form, so each Long is reinterpreted bit for bit as unsigned
     * rather than converted as a number.
     */
    val Background = Color(AppColors.Background.toULong())
    val Card = Color(AppColors.Card.toULong())
    val Divider = Color(AppColors.Divider.toULong())
    val GreenBg = Color(AppColors.GreenBg.toULong())
    val GreenText = Color(AppColors.GreenText.toULong())
    val Primary = Color(AppColors.Primary.toULong())
    val PrimarySoft = Color(AppColors.PrimarySoft.toULong())
    val RedBg = Color(AppColors.RedBg.toULong())
    val RedText = Color(AppColors.RedText.toULong())
    val TextPrimary = Color(AppColors.TextPrimary.toULong())
    val TextSecondary = Color(AppColors.TextSecondary.toULong())
    val YellowBg = Color(AppColors.YellowBg.toULong())
    val YellowText = Color(AppColors.YellowText.toULong())
}

@Composable
fun FuelTrackerTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep lightColorScheme's defaults, so components that use them do
    // not follow AppColors.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ThemeColors.Primary,
            onPrimary = Color.White,
            primaryContainer = ThemeColors.PrimarySoft,
            background = ThemeColors.Background,
            onBackground = ThemeColors.TextPrimary,
            surface = ThemeColors.Card,
            onSurface = ThemeColors.TextPrimary,
            onSurfaceVariant = ThemeColors.TextSecondary,
            outlineVariant = ThemeColors.Divider,
            error = ThemeColors.RedText,
        ),
        content = content,
    )
}
