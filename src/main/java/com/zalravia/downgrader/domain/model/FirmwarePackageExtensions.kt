/*
 * Builds a package's download file name and checks whether a string has SHA-256 digest form.
 */
package com.zalravia.downgrader.domain.model

/**
 * For example, model "X1" and system version "2.0" give "X1_A_2.0-update-full.zip".
 */
fun FirmwarePackage.downloadFileName(deviceModel: String): String =
    "${deviceModel}_A_${systemVersion}-update-full.zip"

/**
 * Needs exactly 64 hex characters in either case, so a 63-character string fails.
 */
fun String.isSha256Digest(): Boolean =
    length == 64 && all { character ->
        character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F'
    }
