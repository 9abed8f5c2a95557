package com.zalravia.downgrader.data.device

import com.zalravia.downgrader.domain.model.DeviceInfo
import com.zalravia.downgrader.domain.model.DeviceReadError
import com.zalravia.downgrader.domain.model.DeviceReadException
import com.zalravia.downgrader.domain.model.DeviceReadResult
import java.io.IOException

class DevicePropertiesReader {

    fun read(): DeviceReadResult {
        val process = try {
            // Merging stderr into stdout leaves a single stream to drain, so the child never
            // stalls on an unread error pipe.
            ProcessBuilder("getprop")
                .redirectErrorStream(true)
                .start()
        } catch (error: IOException) {
            throw DeviceReadException(DeviceReadError.Unavailable, error)
        } catch (error: SecurityException) {
            throw DeviceReadException(DeviceReadError.Unavailable, error)
        }

        val properties = try {
            process.inputStream.bufferedReader().use { reader ->
                buildMap<String, String> {
                    // Output is read to the end before waitFor, otherwise a full pipe could keep
                    // getprop from exiting.
                    while (true) {
                        val line = reader.readLine() ?: break
                        val match = PROPERTY_LINE.matchEntire(line) ?: continue
                        val key = match.groupValues[1]
                        if (key in REQUIRED_PROPERTIES) {
                            put(key, match.groupValues[2])
                        }
                    }
                }
            }
        } catch (error: IOException) {
            process.destroyForcibly()
            throw DeviceReadException(DeviceReadError.Unavailable, error)
        }

        val exitCode = try {
            process.waitFor()
        } catch (error: InterruptedException) {
            process.destroyForcibly()
            // Restore the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt()
            throw DeviceReadException(DeviceReadError.Interrupted, error)
        }

        // A non-zero exit is fatal even when some properties were already parsed.
        if (exitCode != 0) {
            throw DeviceReadException(DeviceReadError.Failed(exitCode))
        }

        // Joins dota_info0 to dota_info5 in index order, skipping absent or empty parts: "ab",
        // missing, "cd" gives "abcd". None present yields an empty string.
        val signatureSource = buildString {
            for (index in 0..5) {
                val value = properties["sys.vivo.dota_info$index"]
                if (!value.isNullOrEmpty()) append(value)
            }
        }

        val deviceInfo = DeviceInfo(
            model = properties["ro.product.model.bbk"],
            softwareVersion = properties["ro.vivo.product.version"],
            productName = properties["ro.vivo.market.name"],
            serial = properties["ro.boot.serialno"],
            androidVersion = properties["ro.build.version.release"],
        )

        return DeviceReadResult(
            info = deviceInfo,
            credential = signatureSource,
        )
    }

    private companion object {
        // Matches getprop output lines of the form "[key]: [value]"
        val PROPERTY_LINE = Regex("""^\[([^\]]+)]\s*:\s*\[(.*)]$""")
        val REQUIRED_PROPERTIES = setOf(
            "ro.product.model.bbk",
            "ro.vivo.product.version",
            "ro.vivo.market.name",
            "ro.boot.serialno",
            "ro.build.version.release",
        ) + (0..5).map { "sys.vivo.dota_info$it" }
    }
}
