/*
 * Holds reusable Compose content for the device section of a lazy list: a heading, a loading card
 * and a closing spacer. Each is a lambda stored once in a singleton object, so every read returns
 * the same instance. Its receiver type matches the content parameter of LazyListScope.item.
 */
package com.zalravia.downgrader.presentation.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zalravia.downgrader.R
import com.zalravia.downgrader.presentation.ui.component.DeviceLoadingCard

import top.yukonga.miuix.kmp.basic.SmallTitle

@Suppress("ktlint:standard:function-naming")
internal object DowngraderScreenContent {
    /**
     * Heading semantics let screen readers jump between section titles.
     */
    internal val deviceSectionTitle: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.device_section_title),
            modifier = Modifier.semantics { heading() },
        )
    }

    internal val deviceLoadingCard: @Composable (LazyItemScope.() -> Unit) = {
        DeviceLoadingCard()
    }

    /**
     * Placed last, it combines a fixed 24dp height with the navigation bar inset padding.
     */
    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp).navigationBarsPadding())
    }
}
