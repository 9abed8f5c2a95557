package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurBlendMode
import top.yukonga.miuix.kmp.blur.BlurDefaults
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.isRuntimeShaderSupported
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 创建一个以 surface 颜色为底色的 LayerBackdrop；
 * 不支持 RuntimeShader 时返回 null。
 *
 * @see rememberLayerBackdrop
 * @see com.zalravia.downgrader.presentation.ui.component.BlurredBar
 */
@Composable
fun rememberBlurBackdrop(): LayerBackdrop? {
    // Without RuntimeShader support no backdrop is made, and BlurredBar then falls back to a solid
    // surface background.
    if (!isRuntimeShaderSupported()) return null

    val surfaceColor = MiuixTheme.colorScheme.surface
    // Keyed on surfaceColor so a theme change builds a new lambda instead of keeping the old
    // color.
    val drawContentLambda: (ContentDrawScope.() -> Unit) = remember(surfaceColor) {
        {
            // Surface first, content on top, so transparent parts of the layer blur against the
            // surface color.
            drawRect(color = surfaceColor)
            drawContent()
        }
    }
    return rememberLayerBackdrop(drawContent = drawContentLambda)
}

/**
 * 带模糊背景的顶部/底部栏容器。
 *
 * @see rememberBlurBackdrop
 * @param backdrop A backdrop to blur. null for a safe fallback solid background.
 * @param modifier Modifier applied to the bar container.
 * @param content The content to be displayed inside the blurred container.
 */
@Composable
fun BlurredBar(
    backdrop: LayerBackdrop?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val surfaceColor = MiuixTheme.colorScheme.surface

    val blurModifier = if (backdrop == null) {
        Modifier.background(surfaceColor)
    } else {
        // The blurred backdrop is overlaid with surface color at 82% alpha, so about 18% of the
        // blurred content shows through.
        Modifier.textureBlur(
            backdrop = backdrop,
            shape = RectangleShape,
            blurRadius = 28f,
            colors = BlurDefaults.blurColors(
                blendColors = listOf(
                    BlendColorEntry(
                        color = surfaceColor.copy(alpha = 0.82f),
                        mode = BlurBlendMode.SrcOver,
                    ),
                ),
            ),
        )
    }

    // The caller's modifier comes first, so its padding sits outside the blurred or solid
    // background.
    Box(
        modifier = modifier.fillMaxWidth().then(blurModifier)
    ) {
        content()
    }
}
