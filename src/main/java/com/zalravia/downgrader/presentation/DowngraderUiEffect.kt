/*
 * The closed set of outcomes for firmware downloads and certificate saves; a successful save
 * carries its location string.
 */
package com.zalravia.downgrader.presentation

sealed interface DowngraderUiEffect {
    data object FirmwareDownloadCompleted : DowngraderUiEffect
    data object FirmwareDownloadFailed : DowngraderUiEffect
    data class CertificateSaved(val location: String) : DowngraderUiEffect
    data object CertificateSaveFailed : DowngraderUiEffect
}
