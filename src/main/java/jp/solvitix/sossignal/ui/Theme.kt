/*
 * Defines fixed light and dark Material3 color schemes and wraps content in MaterialTheme,
 * choosing between them by the system dark-mode setting.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as surface and background, keep lightColorScheme's defaults.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFFC62828),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD6),
    onPrimaryContainer = Color(0xFF410002),
    secondary = Color(0xFF455A64),
    errorContainer = Color(0xFFFFF3E0),
    onErrorContainer = Color(0xFF6D3A00),
)

/**
 * Sets the same seven roles as the light scheme, so each overridden role has a counterpart in both
 * modes.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFFFFB4AB),
    onPrimary = Color(0xFF690005),
    primaryContainer = Color(0xFF93000A),
    onPrimaryContainer = Color(0xFFFFDAD6),
    secondary = Color(0xFFB0BEC5),
    errorContainer = Color(0xFF4E2A00),
    onErrorContainer = Color(0xFFFFDDB3),
)

/** Material3 のカラースキーム（Dynamic Color は使わず、常にアプリ固有色）。 */
@Composable
fun SosTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so switching the system mode recomposes with
    // the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
