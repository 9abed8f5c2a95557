/*
 * Pairs the device info that was read with a credential string.
 */
package com.zalravia.downgrader.domain.model

data class DeviceReadResult(
    val info: DeviceInfo,
    val credential: String,
)
