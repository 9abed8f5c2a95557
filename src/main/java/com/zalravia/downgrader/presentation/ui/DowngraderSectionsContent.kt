/*
 * Holds shared Compose content for the firmware section, kept as lambdas in a singleton object.
 * The title takes a LazyItemScope receiver, so it fits as a lazy list item.
 */
package com.zalravia.downgrader.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.zalravia.downgrader.R

import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.SmallTitle

@Suppress("ktlint:standard:function-naming")
internal object DowngraderSectionsContent {
    /**
     * Uses a ColumnScope receiver, so it belongs inside a Column rather than a lazy list. It pairs
     * the download title with a summary that says download integrity is required.
     */
    internal val downloadIntegrityUnavailable: @Composable (ColumnScope.() -> Unit) = {
        BasicComponent(
            title = stringResource(R.string.download_firmware),
            summary = stringResource(R.string.firmware_download_integrity_required),
        )
    }

    /**
     * Marked as a heading like the device section title, so assistive navigation treats both
     * alike.
     */
    internal val firmwareSectionTitle: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.firmware_section_title),
            modifier = Modifier.semantics { heading() },
        )
    }
}
