/*
 * Snapshot of one download's progress; the defaults describe an idle download with zero bytes
 * known.
 */
package com.zalravia.downgrader.domain.model

data class FirmwareDownloadState(
    val status: FirmwareDownloadStatus = FirmwareDownloadStatus.Idle,
    val sha256: String? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
)
