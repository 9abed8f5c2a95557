/*
 * Shows one firmware download as a list row whose summary, progress bar and trailing action all
 * follow the given FirmwareDownloadStatus. A progress ratio is worked out once and feeds both the
 * summary and the bottom bar. The statusLabel resource serves as the inline status text and as the
 * action button's accessibility label. The trailing area holds an optional copy button, then
 * either a completed marker or one button that cancels while the status is active and starts a
 * download otherwise.
 */
package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalravia.downgrader.R
import com.zalravia.downgrader.domain.model.FirmwareDownloadStatus

import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close
import top.yukonga.miuix.kmp.icon.extended.Copy
import top.yukonga.miuix.kmp.icon.extended.Download
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun FirmwareDownloadRow(
    title: String,
    status: FirmwareDownloadStatus,
    downloadedBytes: Long,
    totalBytes: Long,
    downloadEnabled: Boolean,
    onCopy: (() -> Unit)?,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Progress is non-null only while Downloading with a positive total, which also avoids
    // dividing by zero. For example, 25 of 100 bytes gives 0.25, and an overshoot such as 150 of
    // 100 is clamped to 1f.
    val progress = if (status == FirmwareDownloadStatus.Downloading && totalBytes > 0) {
        (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
    } else null
    // String resource id describing the current status / action
    val statusLabel = when (status) {
        // Idle and Cancelled share the start label, so a cancelled row offers a fresh download.
        FirmwareDownloadStatus.Idle, FirmwareDownloadStatus.Cancelled -> R.string.download_firmware

        FirmwareDownloadStatus.Preparing -> R.string.firmware_download_preparing
        FirmwareDownloadStatus.Downloading -> R.string.firmware_download_running
        FirmwareDownloadStatus.Verifying -> R.string.firmware_download_verifying
        FirmwareDownloadStatus.Completed -> R.string.firmware_download_done
        // The retry label also becomes the download button's description after a failure.
        FirmwareDownloadStatus.Failed -> R.string.download_retry
    }
    val summary = when (status) {
        // A size is shown only for a positive total; a zero total leaves the row without a
        // summary.
        FirmwareDownloadStatus.Idle, FirmwareDownloadStatus.Preparing, FirmwareDownloadStatus.Verifying, FirmwareDownloadStatus.Completed ->
            totalBytes.takeIf { it > 0 }?.let { formatFileSize(it) }

        // With an unknown total, progress is null, so no size line is shown while downloading.
        FirmwareDownloadStatus.Downloading -> progress?.let {
            stringResource(
                R.string.firmware_download_size,
                formatFileSize(downloadedBytes),
                formatFileSize(totalBytes)
            )
        }

        FirmwareDownloadStatus.Cancelled -> stringResource(R.string.firmware_download_cancelled)
        FirmwareDownloadStatus.Failed -> stringResource(R.string.firmware_download_failed)
    }
    // The bottom bar exists only for active states; other rows show just title and summary.
    val bottomContent: (@Composable () -> Unit)? = if (status.isActive) {
        {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(statusLabel),
                    color = MiuixTheme.colorScheme.onSecondaryVariant,
                    style = MiuixTheme.textStyles.body2
                )
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                )
                // The percentage is truncated, not rounded, so 0.999 shows as 99.
                progress?.let {
                    Text(
                        text = stringResource(R.string.firmware_download_percentage, (it * 100).toInt()),
                        color = MiuixTheme.colorScheme.primary,
                        style = MiuixTheme.textStyles.body2
                    )
                }
            }
        }
    } else null

    BasicComponent(
        title = title,
        summary = summary,
        modifier = modifier,
        bottomContent = bottomContent,
        endActions = {
            onCopy?.let {
                // The copy button and its spacer appear only when a callback is supplied.
                ActionIconButton(MiuixIcons.Copy, stringResource(R.string.firmware_url_copy), it)
                Spacer(Modifier.width(12.dp))
            }
            if (status == FirmwareDownloadStatus.Completed) {
                // Replacing the button here means no new download can start from a completed row.
                CompletedActionIcon(stringResource(statusLabel), Modifier.align(Alignment.CenterVertically))
            } else {
                // Cancel stays enabled throughout an active state; downloadEnabled gates only the
                // start or retry action.
                ActionIconButton(
                    imageVector = if (status.isActive) MiuixIcons.Close else MiuixIcons.Download,
                    contentDescription = stringResource(
                        if (status.isActive) R.string.download_cancel else statusLabel
                    ),
                    onClick = if (status.isActive) onCancel else onDownload,
                    enabled = status.isActive || downloadEnabled
                )
            }
        }
    )
}
