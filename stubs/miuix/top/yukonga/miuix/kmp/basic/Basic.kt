// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
package top.yukonga.miuix.kmp.basic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = MiuixTheme.textStyles.body1,
) {
    // An unspecified colour falls back to the style's, then to the surrounding content colour.
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = textColor, fontWeight = fontWeight ?: style.fontWeight),
    )
}

@Composable
fun SmallTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 28.dp, vertical = 8.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontWeight = FontWeight.Medium,
        style = MiuixTheme.textStyles.footnote1,
    )
}

/** The placeholder shape with the icon's name beside it, as the stand-in icons have no real art. */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Row(
        modifier = modifier.semantics {
            if (contentDescription != null) {
                this.contentDescription = contentDescription
                role = Role.Image
            }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = rememberVectorPainter(imageVector),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        // The library's Icon draws only the vector. This stub also writes the vector's name as
        // 11sp text. Clearing the semantics of that text keeps onNodeWithText from matching it, so
        // tests find icons only by contentDescription.
        BasicText(
            text = imageVector.name,
            modifier = Modifier.padding(start = 2.dp).clearAndSetSemantics { },
            style = TextStyle(color = tint, fontSize = 11.sp),
        )
    }
}

class ButtonColors(
    val color: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color,
)

object ButtonDefaults {
    @Composable
    fun buttonColorsPrimary(): ButtonColors = ButtonColors(
        color = MiuixTheme.colorScheme.primary,
        disabledColor = MiuixTheme.colorScheme.secondaryContainer,
        contentColor = Color.White,
        disabledContentColor = MiuixTheme.colorScheme.disabledOnSecondaryVariant,
    )

    @Composable
    fun textButtonColorsPrimary(): ButtonColors = buttonColorsPrimary()
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColorsPrimary(),
    content: @Composable RowScope.() -> Unit,
) {
    CompositionLocalProvider(
        LocalContentColor provides if (enabled) colors.contentColor else colors.disabledContentColor,
    ) {
        Row(
            modifier = modifier
                .defaultMinSize(minHeight = 48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (enabled) colors.color else colors.disabledColor)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.textButtonColorsPrimary(),
) {
    Button(onClick = onClick, modifier = modifier, colors = colors) {
        Text(text = text, style = MiuixTheme.textStyles.button)
    }
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    backgroundColor: Color = Color.Transparent,
    minHeight: Dp = 40.dp,
    minWidth: Dp = 40.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = minWidth, minHeight = minHeight)
            .clip(CircleShape)
            // Disabled: a faded background (callers fade the icon tint) and no clicks.
            .background(if (enabled) backgroundColor else backgroundColor.copy(alpha = backgroundColor.alpha * 0.4f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

class CardColors(val color: Color)

object CardDefaults {
    @Composable
    fun defaultColors(color: Color = MiuixTheme.colorScheme.surfaceContainer): CardColors = CardColors(color)
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.defaultColors(),
    insideMargin: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(colors.color).padding(insideMargin),
        content = content,
    )
}

class BasicComponentColors(val color: Color)

object BasicComponentDefaults {
    @Composable
    fun titleColor(color: Color = MiuixTheme.colorScheme.onBackground) = BasicComponentColors(color)

    @Composable
    fun summaryColor(color: Color = MiuixTheme.colorScheme.onSurfaceVariantSummary) = BasicComponentColors(color)
}

/** A list row: start action, then title, summary and [content], then end actions; [bottomContent] below. */
@Composable
fun BasicComponent(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomContent: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val click = if (onClick != null) {
        Modifier.clickable(onClickLabel = onClickLabel, role = role, onClick = onClick)
    } else {
        Modifier
    }
    Column(modifier = modifier.fillMaxWidth().then(click).padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            startAction?.invoke()
            Column(modifier = Modifier.weight(1f)) {
                title?.let {
                    Text(it, color = titleColor.color, fontWeight = FontWeight.Medium)
                }
                summary?.let { Text(it, color = summaryColor.color, style = MiuixTheme.textStyles.body2) }
                content?.invoke(this)
            }
            endActions?.let { actions ->
                Row(modifier = Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    actions()
                }
            }
        }
        bottomContent?.let { bottom -> Box(modifier = Modifier.padding(top = 8.dp)) { bottom() } }
    }
}

class ProgressIndicatorColors(val foregroundColor: Color, val backgroundColor: Color)

object ProgressIndicatorDefaults {
    @Composable
    fun progressIndicatorColors(color: Color = MiuixTheme.colorScheme.primary) =
        ProgressIndicatorColors(foregroundColor = color, backgroundColor = color.copy(alpha = color.alpha * 0.2f))
}

/** An indeterminate spinner: a quarter arc turning once a second over a faint ring. */
@Composable
fun CircularProgressIndicator(
    modifier: Modifier = Modifier,
    colors: ProgressIndicatorColors = ProgressIndicatorDefaults.progressIndicatorColors(),
    strokeWidth: Dp = 3.dp,
    size: Dp = 24.dp,
) {
    val angle = rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
        label = "angle",
    )
    Canvas(modifier = modifier.progressSemantics().size(size)) {
        val stroke = strokeWidth.toPx()
        val topLeft = Offset(stroke / 2, stroke / 2)
        val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
        drawArc(colors.backgroundColor, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
        drawArc(
            colors.foregroundColor, angle.value - 90f, 90f, false, topLeft, arcSize,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

/** A bar filled to [progress] (0..1), or a sliding segment when [progress] is null. */
@Composable
fun LinearProgressIndicator(progress: Float?, modifier: Modifier = Modifier) {
    val foreground = MiuixTheme.colorScheme.primary
    val track = MiuixTheme.colorScheme.secondaryContainer
    val barModifier = modifier.fillMaxWidth().height(6.dp)
    if (progress == null) {
        val position = rememberInfiniteTransition(label = "linearProgress").animateFloat(
            initialValue = -0.3f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 1200, easing = LinearEasing)),
            label = "position",
        )
        Canvas(modifier = barModifier.progressSemantics()) {
            drawBar(track, 0f, 1f)
            drawBar(foreground, position.value, position.value + 0.3f)
        }
    } else {
        val fraction = progress.coerceIn(0f, 1f)
        Canvas(modifier = barModifier.progressSemantics(fraction)) {
            drawBar(track, 0f, 1f)
            drawBar(foreground, 0f, fraction)
        }
    }
}

// Draws the part of the bar between two fractions of its width, clamped to the bar.
private fun DrawScope.drawBar(color: Color, from: Float, to: Float) {
    val start = from.coerceIn(0f, 1f) * size.width
    val end = to.coerceIn(0f, 1f) * size.width
    if (end <= start) return
    drawRoundRect(color, Offset(start, 0f), Size(end - start, size.height), CornerRadius(size.height / 2))
}

private val BarHeight = 56.dp
private val LargeTitleHeight = 60.dp

/** Content fills the area with a top padding of the measured top bar height; the bar is drawn over it. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    SubcomposeLayout(modifier = modifier.background(MiuixTheme.colorScheme.surface)) { constraints ->
        val bar = subcompose("topBar", topBar).map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val innerPadding = PaddingValues(top = (bar.maxOfOrNull { it.height } ?: 0).toDp())
        val body = subcompose("content") { content(innerPadding) }.map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            body.forEach { it.place(0, 0) }
            bar.forEach { it.place(0, 0) }
        }
    }
}

/** Collapse of the large title: [heightOffset] runs from 0 down to [heightOffsetLimit]. */
class TopAppBarState {
    internal var heightOffsetLimit by mutableFloatStateOf(0f)
    internal var heightOffset by mutableFloatStateOf(0f)
    internal val collapsedFraction: Float
        get() = if (heightOffsetLimit != 0f) heightOffset / heightOffsetLimit else 0f
}

@Composable
fun rememberTopAppBarState(): TopAppBarState = remember { TopAppBarState() }

/** Collapses the large title as content scrolls up; expands it once the content is back at its top. */
class ScrollBehavior internal constructor(
    internal val state: TopAppBarState,
    private val canScroll: () -> Boolean,
) {
    /**
     * Only pre-scroll and post-scroll deltas are handled here, with no fling or snap step, so the
     * large title stays wherever scrolling stops. The library's MiuixScrollBehavior also takes
     * snap and fling animation specs.
     */
    val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            if (available.y < 0f) Offset(0f, consume(available.y)) else Offset.Zero

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (available.y > 0f) Offset(0f, consume(available.y)) else Offset.Zero
    }

    private fun consume(delta: Float): Float {
        if (!canScroll()) return 0f
        val old = state.heightOffset
        state.heightOffset = (old + delta).coerceIn(state.heightOffsetLimit, 0f)
        return state.heightOffset - old
    }
}

@Composable
fun MiuixScrollBehavior(
    state: TopAppBarState = rememberTopAppBarState(),
    canScroll: () -> Boolean = { true },
): ScrollBehavior = remember(state, canScroll) { ScrollBehavior(state, canScroll) }

/** A bar row over a large title; the large title collapses into the row's title as content scrolls. */
@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.surface,
    scrollBehavior: ScrollBehavior? = null,
    actions: @Composable () -> Unit = {},
) {
    val state = scrollBehavior?.state
    val limit = -with(LocalDensity.current) { LargeTitleHeight.toPx() }
    if (state != null) SideEffect { state.heightOffsetLimit = limit }
    Column(modifier = modifier.fillMaxWidth().background(color).windowInsetsPadding(WindowInsets.statusBars)) {
        BarRow(title, Modifier.graphicsLayer { alpha = state?.collapsedFraction ?: 0f }, actions)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                // Shrinks by the collapse offset; the title slides up under the bar row.
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    val height = (placeable.height + (state?.heightOffset ?: 0f)).roundToInt().coerceAtLeast(0)
                    layout(placeable.width, height) { placeable.place(0, height - placeable.height) }
                }
                .height(LargeTitleHeight)
                .padding(horizontal = 24.dp, vertical = 8.dp),
            contentAlignment = Alignment.BottomStart,
        ) {
            Text(text = title, style = TextStyle(fontSize = 30.sp))
        }
    }
}

/** A single bar row with the title and the actions; it does not collapse. */
@Composable
fun SmallTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.surface,
    scrollBehavior: ScrollBehavior? = null,
    actions: @Composable () -> Unit = {},
) {
    Box(modifier = modifier.fillMaxWidth().background(color).windowInsetsPadding(WindowInsets.statusBars)) {
        BarRow(title, Modifier, actions)
    }
}

@Composable
private fun BarRow(
    title: String,
    titleModifier: Modifier,
    actions: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(BarHeight).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(start = 8.dp).then(titleModifier),
            fontWeight = FontWeight.Medium,
            style = TextStyle(fontSize = 18.sp),
        )
        actions()
    }
}
