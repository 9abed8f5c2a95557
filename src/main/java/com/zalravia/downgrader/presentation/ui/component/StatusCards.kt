/*
 * Builds the stacked status cards for a screen: a collapsible download-instruction card, a loading
 * card, a credential status card and an error card. It also holds two functions that turn
 * device-read and query error values into localized text. Every card fills the width and uses 12dp
 * horizontal and bottom padding, so the cards line up in a column. Expansion state is not kept
 * here: the caller owns `expanded` and must flip it in `onToggle`. The two message functions are
 * composable only because they read string resources, and the strings they return fit
 * `ErrorCard`'s `message`.
 */
package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalravia.downgrader.R
import com.zalravia.downgrader.domain.model.DeviceReadError
import com.zalravia.downgrader.domain.model.QueryError
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.BasicComponentDefaults
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.ExpandLess
import top.yukonga.miuix.kmp.icon.extended.ExpandMore
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Stateless card: clicking the header only calls `onToggle`, so nothing changes on screen unless
 * the caller updates `expanded` in response.
 */
@Composable
internal fun DownloadInstructionCard(
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenSystemUpdater: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
        colors = CardDefaults.defaultColors(
            color = MiuixTheme.colorScheme.primaryContainer,
        ),
    ) {
        // The whole header row is the click target. Both icons have a null `contentDescription`,
        // so accessibility relies on `Role.Button` and on `onClickLabel`, which switches between
        // the expand and collapse wording to match the current state.
        BasicComponent(
            title = stringResource(R.string.download_instructions_title),
            titleColor = BasicComponentDefaults.titleColor(
                color = MiuixTheme.colorScheme.onPrimaryContainer,
            ),
            startAction = {
                Icon(
                    imageVector = MiuixIcons.Info,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp),
                    tint = MiuixTheme.colorScheme.onPrimaryContainer,
                )
            },
            onClick = onToggle,
            endActions = {
                Icon(
                    imageVector = if (expanded) MiuixIcons.ExpandLess else MiuixIcons.ExpandMore,
                    contentDescription = null,
                    tint = MiuixTheme.colorScheme.onPrimaryContainer,
                )
            },
            onClickLabel = stringResource(
                if (expanded) R.string.collapse_download_instructions
                else R.string.expand_download_instructions,
            ),
            role = Role.Button,
        )
        // The instruction body animates in and out with AnimatedVisibility's default transition,
        // and it is removed from composition once the collapse animation ends.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.download_instructions),
                    color = MiuixTheme.colorScheme.onPrimaryContainer,
                    style = MiuixTheme.textStyles.body2,
                )
                // The updater button appears only when a callback is supplied; passing null hides
                // it and leaves just the instruction text.
                if (onOpenSystemUpdater != null) {
                    TextButton(
                        text = stringResource(R.string.open_system_updater),
                        onClick = onOpenSystemUpdater,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        colors = ButtonDefaults.textButtonColorsPrimary(),
                    )
                }
            }
        }
    }
}

/**
 * Static loading card with no click handling: a spinner beside a fixed title, inside a 16dp inner
 * margin.
 */
@Composable
internal fun DeviceLoadingCard(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
        insideMargin = PaddingValues(16.dp),
    ) {
        BasicComponent(
            title = stringResource(R.string.loading_device_info),
            startAction = {
                CircularProgressIndicator(
                    modifier = Modifier.padding(start = 8.dp, end = 16.dp),
                )
            },
        )
    }
}

@Composable
internal fun CredentialStatusCard(
    credentialAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // A ready credential gets the primary color. A missing one gets the muted summary color
    // instead of the error color, so it reads as a note rather than a failure.
    val titleColor = if (credentialAvailable) {
        MiuixTheme.colorScheme.primary
    } else {
        MiuixTheme.colorScheme.onSurfaceVariantSummary
    }
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
    ) {
        BasicComponent(
            title = if (credentialAvailable) {
                stringResource(R.string.credential_ready)
            } else {
                stringResource(R.string.credential_missing)
            },
            titleColor = BasicComponentDefaults.titleColor(color = titleColor),
            summary = if (credentialAvailable) null else {
                stringResource(R.string.credential_missing_note)
            },
        )
    }
}

@Composable
internal fun ErrorCard(title: String, message: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp)
            // 确保屏幕阅读器朗读错误信息
            .semantics(mergeDescendants = false) {
                // Polite mode queues the announcement after any speech already in progress instead
                // of interrupting it. With `mergeDescendants = false`, the title and summary stay
                // separate accessibility nodes.
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // Title and summary both use the error color, so the card reads as an error as a whole.
        BasicComponent(
            title = title,
            titleColor = BasicComponentDefaults.titleColor(color = MiuixTheme.colorScheme.error),
            summary = message,
            summaryColor = BasicComponentDefaults.summaryColor(color = MiuixTheme.colorScheme.error),
        )
    }
}

/**
 * The `when` has no else branch, so it must cover every `DeviceReadError` case; a new case will
 * not compile until it gets a message here.
 */
@Composable
internal fun deviceErrorMessage(error: DeviceReadError): String {
    return when (error) {
        DeviceReadError.Unavailable -> stringResource(R.string.device_error_unavailable)
        is DeviceReadError.Failed -> stringResource(R.string.device_error_exit, error.exitCode)
        DeviceReadError.Interrupted -> stringResource(R.string.device_error_interrupted)
    }
}

@Composable
internal fun queryErrorMessage(error: QueryError): String {
    return when (error) {
        // Like the device mapping, this `when` must stay exhaustive over `QueryError`; HttpStatus
        // inserts its status code into the formatted string.
        QueryError.Network -> stringResource(R.string.query_error_network)
        is QueryError.HttpStatus -> stringResource(R.string.query_error_http, error.code)
        is QueryError.ServerRejected -> {
            // `isBlank` treats both empty and whitespace-only messages as absent. For example,
            // code 403 with `serverMessage` "  " uses the short form with only the code, while a
            // real message uses the detail form with both code and text.
            if (error.serverMessage.isBlank()) {
                stringResource(R.string.query_error_rejected, error.code)
            } else {
                stringResource(
                    R.string.query_error_rejected_detail,
                    error.code,
                    error.serverMessage,
                )
            }
        }

        // These two cases carry no data, so each maps to a fixed string.
        QueryError.InvalidResponse -> stringResource(R.string.query_error_invalid_response)
        QueryError.Unexpected -> stringResource(R.string.query_error_unexpected)
    }
}
