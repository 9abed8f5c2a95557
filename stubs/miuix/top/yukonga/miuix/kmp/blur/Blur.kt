// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
// No shader blur is rebuilt here: isRuntimeShaderSupported() is false, so callers take their
// solid-surface fallback; the rest only compiles and stays harmless.
package top.yukonga.miuix.kmp.blur

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

fun isRuntimeShaderSupported(): Boolean = false

enum class BlurBlendMode { SrcOver }

data class BlendColorEntry(val color: Color, val mode: BlurBlendMode)

class BlurColors(val blendColors: List<BlendColorEntry>)

object BlurDefaults {
    fun blurColors(blendColors: List<BlendColorEntry>): BlurColors = BlurColors(blendColors)
}

/** Would hold the layer that a blur reads from; here it only keeps its draw block. */
class LayerBackdrop(val drawContent: ContentDrawScope.() -> Unit)

@Composable
fun rememberLayerBackdrop(drawContent: ContentDrawScope.() -> Unit): LayerBackdrop =
    remember(drawContent) { LayerBackdrop(drawContent) }

fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this

/** Draws the blend colours as plain fills in [shape] instead of a blur. */
fun Modifier.textureBlur(
    backdrop: LayerBackdrop,
    shape: Shape,
    blurRadius: Float,
    colors: BlurColors,
): Modifier = colors.blendColors.fold(this) { modifier, entry -> modifier.background(entry.color, shape) }
