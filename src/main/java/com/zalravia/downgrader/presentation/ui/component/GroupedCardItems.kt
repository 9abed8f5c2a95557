/*
 * Renders a list of card rows as separate lazy-list items that look like one rounded card.
 * groupedCardItems gives each row a segment position from its index and emits one keyed item per
 * row. CardSegment turns that position into a background shape that rounds only the card's outer
 * corners. Keys join keyPrefix with each row's key, so the prefix and row keys must keep every key
 * in the list unique.
 */
package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.squircle.squircleSurface
import top.yukonga.miuix.kmp.theme.MiuixTheme

private enum class CardSegmentPosition { Only, First, Middle, Last }

internal fun LazyListScope.groupedCardItems(
    keyPrefix: String,
    items: List<CardItem>,
) {
    items.forEachIndexed { index, rowItem ->
        val position = when {
            // Checked first because a lone row is also index 0; this gives it all four rounded
            // corners.
            items.size == 1 -> CardSegmentPosition.Only
            index == 0 -> CardSegmentPosition.First
            index == items.lastIndex -> CardSegmentPosition.Last
            else -> CardSegmentPosition.Middle
        }
        // For example, prefix "a" and row key "b" give the key "a.b".
        item(
            key = "$keyPrefix.${rowItem.key}",
            contentType = rowItem.contentType,
        ) {
            CardSegment(position = position, content = rowItem.content)
        }
    }
}

@Composable
private fun CardSegment(
    position: CardSegmentPosition,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val backgroundColor = MiuixTheme.colorScheme.surfaceContainer
    // Only the bottom segment gets 12.dp bottom padding, which spaces the card from what follows
    // without leaving gaps between rows.
    val isOuterEnd = position == CardSegmentPosition.Only || position == CardSegmentPosition.Last
    val segmentModifier = when (position) {
        CardSegmentPosition.Only -> Modifier.squircleSurface(
            backgroundColor = backgroundColor,
            topStart = 16.dp,
            topEnd = 16.dp,
            bottomStart = 16.dp,
            bottomEnd = 16.dp,
        )

        CardSegmentPosition.First -> Modifier.squircleSurface(
            backgroundColor = backgroundColor,
            topStart = 16.dp,
            topEnd = 16.dp,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        )

        // A plain rectangle, so the middle rows join the rounded first and last segments with no
        // seam.
        CardSegmentPosition.Middle -> Modifier.background(backgroundColor)
        CardSegmentPosition.Last -> Modifier.squircleSurface(
            backgroundColor = backgroundColor,
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomStart = 16.dp,
            bottomEnd = 16.dp,
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = if (isOuterEnd) 12.dp else 0.dp)
            .then(segmentModifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
