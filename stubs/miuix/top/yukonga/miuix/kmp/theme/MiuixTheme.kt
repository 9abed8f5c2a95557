// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

enum class ColorSchemeMode { System }

class ThemeController(val colorSchemeMode: ColorSchemeMode)

class Colors(
    val surface: Color,
    val surfaceContainer: Color,
    val primary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondaryContainer: Color,
    val onBackground: Color,
    val onSurfaceVariantSummary: Color,
    val onSecondaryVariant: Color,
    val disabledOnSecondaryVariant: Color,
    val error: Color,
)

class TextStyles(
    val body1: TextStyle,
    val body2: TextStyle,
    val footnote1: TextStyle,
    val button: TextStyle,
)

private val LightColors = Colors(
    surface = Color(0xFFF5F5F7),
    surfaceContainer = Color(0xFFFFFFFF),
    primary = Color(0xFF2F74E6),
    primaryContainer = Color(0xFFE3EDFD),
    onPrimaryContainer = Color(0xFF123A7A),
    secondaryContainer = Color(0xFFE8E8EC),
    onBackground = Color(0xFF111111),
    onSurfaceVariantSummary = Color(0xFF6E6E73),
    onSecondaryVariant = Color(0xFF5C5C61),
    disabledOnSecondaryVariant = Color(0xFFB4B4B9),
    error = Color(0xFFD93025),
)

private val DarkColors = Colors(
    surface = Color(0xFF000000),
    surfaceContainer = Color(0xFF1F1F22),
    primary = Color(0xFF3F82F2),
    primaryContainer = Color(0xFF1A2B4A),
    onPrimaryContainer = Color(0xFFC7DBFF),
    secondaryContainer = Color(0xFF36363B),
    onBackground = Color(0xFFF2F2F5),
    onSurfaceVariantSummary = Color(0xFFA1A1A6),
    onSecondaryVariant = Color(0xFFB0B0B5),
    disabledOnSecondaryVariant = Color(0xFF606066),
    error = Color(0xFFFF6B5E),
)

private val DefaultTextStyles = TextStyles(
    body1 = TextStyle(fontSize = 17.sp),
    body2 = TextStyle(fontSize = 14.sp),
    footnote1 = TextStyle(fontSize = 13.sp),
    button = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
)

private val LocalColors = staticCompositionLocalOf { LightColors }
private val LocalTextStyles = staticCompositionLocalOf { DefaultTextStyles }

/** Colour that text and icons use when no colour is passed. */
val LocalContentColor = compositionLocalOf { Color.Black }

@Composable
fun MiuixTheme(
    controller: ThemeController,
    content: @Composable () -> Unit,
) {
    val dark = when (controller.colorSchemeMode) {
        ColorSchemeMode.System -> isSystemInDarkTheme()
    }
    val colors = if (dark) DarkColors else LightColors
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTextStyles provides DefaultTextStyles,
        LocalContentColor provides colors.onBackground,
        content = content,
    )
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current

    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}
