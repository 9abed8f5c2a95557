/*
 * Compose building blocks for settings-style rows, built on Miuix BasicComponent: one kind shows a
 * label with a selectable value, the other shows a title with two icon actions. ActionInfoRow
 * places two ActionIconButtons at the row's end and swaps the second for a CompletedActionIcon
 * when secondCompleted is true. ActionIconButton sets its own merged button semantics, so screen
 * readers announce a single button with the given description and disabled state. formatFileSize
 * turns a byte count into a short localized size string using the current Context.
 */
package com.zalravia.downgrader.presentation.ui.component

import android.text.format.Formatter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Ok
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Basic info row with a single value.
 *
 * @param labelRes Row label (string resource)
 * @param value Row value
 */
@Composable
fun InfoRow(
    labelRes: Int,
    value: String,
    modifier: Modifier = Modifier
) {
    // The label is emitted before the value inside the content slot, so the footnote-styled label
    // leads the row.
    BasicComponent(
        modifier = modifier,
    ) {
        Text(
            text = stringResource(labelRes),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote1
        )
        // Only the value is wrapped in SelectionContainer, so users can select and copy it while
        // the label stays unselectable.
        SelectionContainer {
            Text(
                text = value,
                fontWeight = FontWeight.Medium,
                style = MiuixTheme.textStyles.body1
            )
        }
    }
}

/**
 * Info row with two action icon buttons.
 *
 * @param title Row title
 * @param firstIcon First icon
 * @param firstContentDescription Accessibility description for first icon
 * @param firstEnabled Whether first button is enabled
 * @param onFirstClick Callback when first button is clicked
 * @param secondIcon Second icon
 * @param secondContentDescription Accessibility description for second icon
 * @param secondEnabled Whether second button is enabled
 * @param onSecondClick Callback when second button is clicked
 */
@Composable
fun ActionInfoRow(
    title: String,
    firstIcon: ImageVector,
    firstContentDescription: String,
    firstEnabled: Boolean,
    onFirstClick: () -> Unit,
    secondIcon: ImageVector,
    secondContentDescription: String,
    secondEnabled: Boolean,
    onSecondClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondCompleted: Boolean = false
) {
    // Both controls go into endActions, separated by a fixed 12 dp spacer, while the title is
    // handed to BasicComponent's own title slot.
    BasicComponent(
        modifier = modifier,
        title = title,
        endActions = {
            ActionIconButton(
                imageVector = firstIcon,
                contentDescription = firstContentDescription,
                enabled = firstEnabled,
                onClick = onFirstClick
            )
            Spacer(Modifier.width(12.dp))
            if (secondCompleted) {
                // When secondCompleted is true the second slot becomes a non-clickable check icon,
                // so secondIcon, secondEnabled and onSecondClick are ignored; the description is
                // reused so accessibility still names the action.
                CompletedActionIcon(contentDescription = secondContentDescription)
            } else {
                ActionIconButton(
                    imageVector = secondIcon,
                    contentDescription = secondContentDescription,
                    enabled = secondEnabled,
                    onClick = onSecondClick
                )
            }
        }
    )
}

/**
 * Draws the Ok icon in the primary color inside a box of at least 35 by 35 dp, the same minimum as
 * ActionIconButton, so swapping between the two does not shift the row.
 */
@Composable
fun CompletedActionIcon(
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    // 使用一个盒子来保持与按钮相似的占位大小
    Box(
        modifier = modifier.defaultMinSize(minWidth = 35.dp, minHeight = 35.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = MiuixIcons.Ok,
            contentDescription = contentDescription,
            tint = MiuixTheme.colorScheme.primary // 用主题色表示完成
        )
    }
}

/**
 * Generic icon button for info rows.
 */
@Composable
fun ActionIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The semantics block is remembered with contentDescription and enabled as keys, so it is
    // rebuilt only when one of them changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(contentDescription, enabled) {
        {
            this.contentDescription = contentDescription
            role = Role.Button
            // The disabled flag is added only for disabled buttons, letting accessibility services
            // report that the action cannot be used.
            if (!enabled) {
                disabled()
            }
        }
    }
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = true, properties = semantics),
        enabled = enabled,
        backgroundColor = MiuixTheme.colorScheme.secondaryContainer,
        minHeight = 35.dp,
        minWidth = 35.dp,
    ) {
        // The icon's own description is null because the button's merged semantics already supply
        // it, which keeps the merged node from carrying the description twice; the tint switches
        // to the disabled color when enabled is false.
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            tint = if (enabled) MiuixTheme.colorScheme.onBackground else MiuixTheme.colorScheme.disabledOnSecondaryVariant
        )
    }
}

/**
 * Format file size to human-readable string.
 */
@ReadOnlyComposable
@Composable
fun formatFileSize(bytes: Long): String {
    // Reading LocalContext is the only composition access here, which is why the function can be
    // ReadOnlyComposable; units and rounding follow the platform Formatter and the Context's
    // locale.
    val context = LocalContext.current
    return Formatter.formatShortFileSize(context, bytes)
}
