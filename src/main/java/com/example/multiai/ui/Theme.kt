/*
 * Picks one of two fixed indigo Material 3 color schemes, dark or light, from a theme mode string
 * or the system setting, and wraps the given composable content in MaterialTheme with it.
 */
package com.example.multiai.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The same indigo shades feed both schemes, with primary and secondary swapped: the dark scheme
 * uses the lighter shade as primary.
 */
private val Indigo = Color(0xFF6366F1)
private val IndigoLight = Color(0xFF818CF8)
private val IndigoContainerLight = Color(0xFFE0E1FF)
private val IndigoContainerDark = Color(0xFF3730A3)
private val IndigoOnDark = Color(0xFF0B0D12)

private val DarkColorScheme = darkColorScheme(
    primary = IndigoLight,
    onPrimary = IndigoOnDark,
    primaryContainer = IndigoContainerDark,
    onPrimaryContainer = IndigoContainerLight,
    secondary = Indigo,
    background = Color(0xFF0F1115),
    onBackground = Color(0xFFF3F5F9),
    surface = Color(0xFF171A21),
    onSurface = Color(0xFFF3F5F9),
    surfaceVariant = Color(0xFF1F2430),
    onSurfaceVariant = Color(0xFFA7AFC0),
    error = Color(0xFFF87171),
    outline = Color(0xFF2A2F3A),
)

private val LightColorScheme = lightColorScheme(
    primary = Indigo,
    onPrimary = Color.White,
    primaryContainer = IndigoContainerLight,
    onPrimaryContainer = Color(0xFF1A1B4B),
    secondary = IndigoLight,
    background = Color(0xFFEEF1F7),
    onBackground = Color(0xFF1B2230),
    surface = Color.White,
    onSurface = Color(0xFF1B2230),
    surfaceVariant = Color(0xFFF1F4FA),
    onSurfaceVariant = Color(0xFF5B6675),
    error = Color(0xFFDC2626),
    outline = Color(0xFFD7DEEA),
)

/**
 * Mode matching is exact and case-sensitive, so "dark", null or any unlisted value follows the
 * system, e.g. "dark" on a light-mode device gives the light scheme.
 */
@Composable
fun MultiAITheme(
    themeMode: String? = "SYSTEM",
    content: @Composable () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    val isDark = when (themeMode) {
        "DARK" -> true
        "LIGHT" -> false
        else -> systemDark  // SYSTEM or any other value follows the system setting
    }
    // Only the color scheme is overridden; typography and shapes keep MaterialTheme defaults.
    val colors = if (isDark) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colors,
        content = content,
    )
}
