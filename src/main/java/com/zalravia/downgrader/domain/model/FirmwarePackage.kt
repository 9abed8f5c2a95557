/*
 * Describes one firmware release: its versions, digest, size in bytes, release time, download URL
 * and certificate.
 */
package com.zalravia.downgrader.domain.model

data class FirmwarePackage(
    val systemVersion: String,
    val androidVersion: String,
    val romVersion: String,
    val sha256: String,
    val fileSizeBytes: Long,
    val releaseTime: String,
    val downloadUrl: String,
    val certificate: String,
)
