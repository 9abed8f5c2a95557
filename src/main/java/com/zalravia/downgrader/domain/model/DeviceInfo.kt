/*
 * Holds device properties, each nullable so an unread field can stay absent.
 */
package com.zalravia.downgrader.domain.model

data class DeviceInfo(
    val model: String?,
    val softwareVersion: String?,
    val productName: String?,
    val serial: String?,
    val androidVersion: String?,
)
