/*
 * Immutable screen state whose derived flags decide which actions are enabled. Querying needs a
 * credential and no device load, query or active download. Saving needs a non-empty certificate
 * that has not yet been saved. Downloading needs a device model and complete, well-formed firmware
 * metadata.
 */
package com.zalravia.downgrader.presentation

import com.zalravia.downgrader.domain.model.DeviceInfo
import com.zalravia.downgrader.domain.model.DeviceReadError
import com.zalravia.downgrader.domain.model.FirmwareDownloadState
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.domain.model.QueryError
import com.zalravia.downgrader.domain.model.isSha256Digest

internal data class DowngraderUiState(
    val isLoadingDevice: Boolean = false,
    val device: DeviceInfo? = null,
    val deviceError: DeviceReadError? = null,
    val credentialAvailable: Boolean = false,
    val isQuerying: Boolean = false,
    val isSavingCertificate: Boolean = false,
    val savedCertificate: String? = null,
    val firmwareDownload: FirmwareDownloadState = FirmwareDownloadState(),
    val firmware: FirmwarePackage? = null,
    val queryError: QueryError? = null,
) {
    /**
     * Reads the download status, so an active download blocks both querying and starting another
     * download.
     */
    val isDownloadingFirmware: Boolean get() = firmwareDownload.status.isActive

    val canQueryPackage: Boolean
        get() = credentialAvailable && !isLoadingDevice && !isQuerying && !isDownloadingFirmware

    val canSaveCertificate: Boolean
        get() = !firmware?.certificate.isNullOrEmpty() &&
            !isSavingCertificate &&
            !isCertificateSaved

    /**
     * Fetching a different certificate makes this false again, which re-enables saving.
     */
    val isCertificateSaved: Boolean
        get() = !firmware?.certificate.isNullOrEmpty() &&
            firmware?.certificate == savedCertificate

    /**
     * The null-safe downloadUrl check smart-casts firmware to non-null for the reads after it, and
     * a size of zero keeps downloading disabled.
     */
    val canDownloadFirmware: Boolean
        get() = !isDownloadingFirmware &&
            !device?.model.isNullOrBlank() &&
            firmware?.downloadUrl?.isNotBlank() == true &&
            firmware.systemVersion.isNotBlank() &&
            firmware.fileSizeBytes > 0 &&
            firmware.sha256.isSha256Digest()
}
