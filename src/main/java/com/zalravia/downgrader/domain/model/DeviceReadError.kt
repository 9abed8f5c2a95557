/*
 * Names the ways reading a device can fail; only Failed carries an exit code.
 */
package com.zalravia.downgrader.domain.model

sealed interface DeviceReadError {
    data object Unavailable : DeviceReadError

    data object Interrupted : DeviceReadError

    data class Failed(val exitCode: Int) : DeviceReadError
}
