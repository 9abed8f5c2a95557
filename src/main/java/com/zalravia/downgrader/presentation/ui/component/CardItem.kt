/*
 * Bundles a card's key, content-type label and column-scoped composable content into one value.
 */
package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

data class CardItem(
    val key: String,
    val contentType: String = "infoRow",
    val content: @Composable ColumnScope.() -> Unit
)
