/*
 * Carries a DeviceReadError inside an IOException, keeping any underlying cause.
 */
package com.zalravia.downgrader.domain.model

import java.io.IOException

class DeviceReadException(val error: DeviceReadError, cause: Throwable? = null) : IOException(cause)
