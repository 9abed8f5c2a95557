/*
 * Builds the lazy-list rows of the downgrader screen's device and firmware cards from
 * DowngraderUiState and DeviceInfo. firmwareSection first assembles the download,
 * integrity-warning and certificate rows, wiring in the caller's callbacks. It then hands them to
 * firmwareInfoCards, which emits a section title, prepends the non-blank firmware fields, and
 * passes the combined list to groupedCardItems. deviceInfoCards follows the same build-then-group
 * pattern for the device, filling missing values with a localized unknown label and masking the
 * serial. Each row is a CardItem with a fixed string key and is added only when its data is
 * present.
 */
package com.zalravia.downgrader.presentation.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zalravia.downgrader.R
import com.zalravia.downgrader.domain.model.DeviceInfo
import com.zalravia.downgrader.domain.model.FirmwareDownloadStatus
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.domain.model.downloadFileName
import com.zalravia.downgrader.domain.model.isSha256Digest
import com.zalravia.downgrader.presentation.DowngraderUiState
import com.zalravia.downgrader.presentation.ui.component.ActionInfoRow
import com.zalravia.downgrader.presentation.ui.component.CardItem
import com.zalravia.downgrader.presentation.ui.component.FirmwareDownloadRow
import com.zalravia.downgrader.presentation.ui.component.InfoRow
import com.zalravia.downgrader.presentation.ui.component.formatFileSize
import com.zalravia.downgrader.presentation.ui.component.groupedCardItems
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Copy
import top.yukonga.miuix.kmp.icon.extended.Download

/**
 * Emits nothing when state has no firmware. The download and certificate rows are built here but
 * placed after the firmware info rows.
 */
internal fun LazyListScope.firmwareSection(
    state: DowngraderUiState,
    onSaveCertificate: () -> Unit,
    onDownloadFirmware: () -> Unit,
    onCancelFirmwareDownload: () -> Unit,
    onCopyFirmwareUrl: (String) -> Unit,
    onCopyCertificate: (String) -> Unit,
) {
    state.firmware?.let { firmware ->
        val actionRows =
            buildList {
                // Without a download URL, neither the download row nor the integrity warning below
                // is added.
                if (firmware.downloadUrl.isNotBlank()) {
                    add(
                        CardItem(
                            key = "downloadUrl",
                            contentType = "downloadRow",
                        ) {
                            // The sha256 comparison ignores case, so lowercase and uppercase hex
                            // forms of the same digest count as the same package; on a mismatch
                            // the row shows Idle instead of another package's progress.
                            FirmwareDownloadRow(
                                title = stringResource(R.string.firmware_download_url),
                                // Only reflect the download progress when it belongs to this firmware package.
                                status =
                                    if (
                                        firmware.sha256.equals(
                                            state.firmwareDownload.sha256,
                                            ignoreCase = true,
                                        )
                                    ) {
                                        state.firmwareDownload.status
                                    } else {
                                        FirmwareDownloadStatus.Idle
                                    },
                                downloadedBytes = state.firmwareDownload.downloadedBytes,
                                totalBytes = firmware.fileSizeBytes,
                                downloadEnabled = state.canDownloadFirmware,
                                onCopy = remember(onCopyFirmwareUrl, firmware) {
                                    {
                                        // Because the firmware is a remember key, a new package
                                        // produces a new lambda that copies that package's own URL
                                        // instead of a stale one.
                                        onCopyFirmwareUrl(firmware.downloadUrl)
                                    }
                                },
                                onDownload = onDownloadFirmware,
                                onCancel = onCancelFirmwareDownload,
                            )
                        },
                    )
                }
                // Size or digest missing: the download cannot be verified.
                if (
                    firmware.downloadUrl.isNotBlank() &&
                    (firmware.fileSizeBytes <= 0L || !firmware.sha256.isSha256Digest())
                ) {
                    // For example, a fileSizeBytes of 0, or a sha256 that fails isSha256Digest,
                    // adds this message row directly after the download row, while the download
                    // row itself stays.
                    add(
                        CardItem(
                            key = "downloadIntegrityUnavailable",
                            contentType = "messageRow",
                            content = DowngraderSectionsContent.downloadIntegrityUnavailable,
                        ),
                    )
                }
                // This row is added unconditionally, so the list passed to firmwareInfoCards
                // always holds at least one action row.
                add(
                    CardItem(
                        key = "certificate",
                        contentType = "actionRow",
                    ) {
                        // Copy is enabled only for a non-empty certificate. The save button's
                        // enabled state and completed mark come straight from state, and its
                        // content description switches to the done text once isCertificateSaved is
                        // true.
                        ActionInfoRow(
                            title = stringResource(R.string.certificate_section_title),
                            firstIcon = MiuixIcons.Copy,
                            firstContentDescription = stringResource(R.string.certificate_copy),
                            firstEnabled = firmware.certificate.isNotEmpty(),
                            onFirstClick = remember(onCopyCertificate, firmware) {
                                {
                                    onCopyCertificate(firmware.certificate)
                                }
                            },
                            secondIcon = MiuixIcons.Download,
                            secondContentDescription =
                                stringResource(
                                    if (state.isCertificateSaved) {
                                        R.string.certificate_save_done
                                    } else {
                                        R.string.certificate_save
                                    },
                                ),
                            secondEnabled = state.canSaveCertificate,
                            onSecondClick = onSaveCertificate,
                            secondCompleted = state.isCertificateSaved,
                        )
                    },
                )
            }
        // deviceModel is null when the state has no device, and in that case firmwareInfoCards
        // leaves out the file-name row.
        firmwareInfoCards(
            firmware = firmware,
            deviceModel = state.device?.model,
            actionRows = actionRows,
        )
    }
}

/**
 * Lays out the device fields as one grouped card. The product name appears only when it is
 * non-null and non-blank, while model, software version, Android version and serial always get a
 * row, falling back to the unknown label when empty.
 */
fun LazyListScope.deviceInfoCards(device: DeviceInfo) {
    val items = buildList {
        device.productName?.takeIf { it.isNotBlank() }?.let {
            add(
                CardItem(
                    key = "productName",
                ) {
                    InfoRow(
                        labelRes = R.string.device_name,
                        value = it,
                    )
                },
            )
        }
        add(
            CardItem(
                key = "model",
            ) {
                InfoRow(
                    labelRes = R.string.device_model,
                    value = device.model.asDisplayValue(),
                )
            },
        )
        add(
            CardItem(
                key = "productVersion",
            ) {
                InfoRow(
                    labelRes = R.string.device_product_version,
                    value = device.softwareVersion.asDisplayValue(),
                )
            },
        )
        add(
            CardItem(
                key = "androidVersion",
            ) {
                InfoRow(
                    labelRes = R.string.device_android_version,
                    value = device.androidVersion.asDisplayValue(),
                )
            },
        )
        // The serial is always passed through asMaskedSerial, never shown in full.
        add(
            CardItem(
                key = "serial",
            ) {
                InfoRow(
                    labelRes = R.string.device_serial,
                    value = device.serial.asMaskedSerial(),
                )
            },
        )
    }
    // The key androidVersion also occurs in the firmware list; the two lists are grouped under the
    // different prefixes device and firmware.
    groupedCardItems(
        keyPrefix = "device",
        items = items,
    )
}

/**
 * Emits the section title as its own item, then one grouped card in which each info row is skipped
 * when its field is blank, or for the size when it is not positive; the action rows come last.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun LazyListScope.firmwareInfoCards(
    firmware: FirmwarePackage,
    deviceModel: String?,
    actionRows: List<CardItem>,
) {
    item(
        key = "firmware.section",
        contentType = "sectionTitle",
        content = DowngraderSectionsContent.firmwareSectionTitle,
    )
    val items = buildList {
        if (firmware.systemVersion.isNotBlank()) {
            add(
                CardItem(
                    key = "systemVersion",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_system_version,
                        value = firmware.systemVersion,
                    )
                },
            )
        }
        if (firmware.androidVersion.isNotBlank()) {
            add(
                CardItem(
                    key = "androidVersion",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_android_version,
                        value = firmware.androidVersion,
                    )
                },
            )
        }
        // Shown only when a device model is known and the firmware has a system version.
        if (!deviceModel.isNullOrBlank() && firmware.systemVersion.isNotBlank()) {
            add(
                CardItem(
                    key = "downloadFileName",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_file_name,
                        value = firmware.downloadFileName(deviceModel),
                    )
                },
            )
        }
        if (firmware.romVersion.isNotBlank()) {
            add(
                CardItem(
                    key = "romVersion",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_rom_version,
                        value = firmware.romVersion,
                    )
                },
            )
        }
        if (firmware.sha256.isNotBlank()) {
            add(
                CardItem(
                    key = "sha256",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_sha256,
                        value = firmware.sha256,
                    )
                },
            )
        }
        // Zero or negative sizes are left out, consistent with the integrity check in
        // firmwareSection, which treats them as missing.
        if (firmware.fileSizeBytes > 0) {
            add(
                CardItem(
                    key = "fileSize",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_file_size,
                        value = formatFileSize(firmware.fileSizeBytes),
                    )
                },
            )
        }
        if (firmware.releaseTime.isNotBlank()) {
            add(
                CardItem(
                    key = "releaseTime",
                ) {
                    InfoRow(
                        labelRes = R.string.firmware_release_time,
                        value = firmware.releaseTime,
                    )
                },
            )
        }
        // The action rows from firmwareSection go after all the info rows, so the download and
        // certificate controls end the card.
        addAll(actionRows)
    }
    groupedCardItems(
        keyPrefix = "firmware",
        items = items,
    )
}

/**
 * Null, empty and whitespace-only values all render as the localized unknown text; the function
 * must be Composable so it can call stringResource.
 */
@Composable
private fun String?.asDisplayValue(): String =
    if (isNullOrBlank()) {
        stringResource(R.string.value_unknown)
    } else {
        this
    }

// Hides all but the last four characters of the serial.
@Composable
private fun String?.asMaskedSerial(): String =
    when {
        this.isNullOrBlank() -> stringResource(R.string.value_unknown)
        // For example, "AB" becomes "••••", which also hides the real length, while "ABCDEFGH"
        // (length 8) becomes four dots followed by "EFGH".
        length <= 4 -> "••••"
        else -> "•".repeat(length - 4) + takeLast(4)
    }
