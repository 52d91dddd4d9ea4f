/*
 * Wraps app content in MaterialTheme with one fixed light color scheme, built from the palette
 * constants, and the shared Typography. Outside preview mode, it also makes the status bar
 * transparent with dark icons.
 */
package me.brirenor.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Most container roles use their base color at 0.2 alpha, or 0.3 for primary. The matching
 * on-container color is the full base color, or Coffee for primary.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = WarmYellow,
    onPrimary = Coffee,
    primaryContainer = WarmYellow.copy(alpha = 0.3f),
    onPrimaryContainer = Coffee,
    secondary = SoftGreen,
    onSecondary = White,
    secondaryContainer = SoftGreen.copy(alpha = 0.2f),
    onSecondaryContainer = SoftGreen,
    tertiary = SoftBlue,
    onTertiary = White,
    tertiaryContainer = SoftBlue.copy(alpha = 0.2f),
    onTertiaryContainer = SoftBlue,
    background = ScreenCanvas,
    onBackground = Coffee,
    surface = White,
    onSurface = Coffee,
    surfaceVariant = Cream,
    onSurfaceVariant = LightBrown,
    error = SoftRed,
    onError = White,
    errorContainer = SoftRed.copy(alpha = 0.2f),
    onErrorContainer = SoftRed,
    outline = LightBrown.copy(alpha = 0.5f),
    outlineVariant = LightBrown.copy(alpha = 0.2f),
)

@Composable
fun BrirenorMeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Transparent status bar with dark icons; the light scheme is used regardless of darkTheme.
    val view = LocalView.current
    // isInEditMode is true in layout previews, where the Activity cast below cannot be relied on.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so these window settings are
        // applied again each time.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            // A light status-bar appearance gives dark icons, which stay readable over the
            // transparent bar on light backgrounds.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
        }
    }
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content,
    )
}
