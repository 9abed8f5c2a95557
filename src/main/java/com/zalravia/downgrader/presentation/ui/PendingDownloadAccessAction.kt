/*
 * Names the two actions, saving the certificate and downloading the firmware, that can be pending.
 */
package com.zalravia.downgrader.presentation.ui

internal enum class PendingDownloadAccessAction {
    SaveCertificate,
    DownloadFirmware,
}
