/*
 * Stages of a firmware download, from Idle through work stages to an end state.
 */
package com.zalravia.downgrader.domain.model

enum class FirmwareDownloadStatus {
    Idle,
    Preparing,
    Downloading,
    Verifying,
    Completed,
    Failed,
    Cancelled,
    ;

    /**
     * True only for Preparing, Downloading and Verifying.
     */
    val isActive: Boolean
        get() = this == Preparing || this == Downloading || this == Verifying
}
