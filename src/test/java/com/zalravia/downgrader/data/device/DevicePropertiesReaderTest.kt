/*
 * Each test overwrites the properties file and then builds a fresh reader, so every read() sees
 * only the lines written just before it.
 */
package com.zalravia.downgrader.data.device

import com.zalravia.downgrader.domain.model.DeviceReadError
import com.zalravia.downgrader.domain.model.DeviceReadException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs the real reader against the getprop stand-in, which prints the file GETPROP_FILE names. */
class DevicePropertiesReaderTest {
    /**
     * GETPROP_FILE must be set in the environment. Otherwise getenv gives null and File(null)
     * throws NullPointerException while the test class is being built.
     */
    private val propertiesFile = File(System.getenv("GETPROP_FILE"))

    @Test
    fun credentialJoinsPartsByIndexSkippingAbsentAndEmptyOnes() {
        // The parts are written out of index order (3, 0, 1, 2), and index 1 is empty. Joining
        // them by index gives a + c + d = "acd", which shows the reader sorts by index rather than
        // by line order.
        propertiesFile.writeText(
            "sys.vivo.dota_info3=d\nsys.vivo.dota_info0=a\nsys.vivo.dota_info1=\n" +
                "sys.vivo.dota_info2=c\nro.product.model.bbk=V2241A\n",
        )
        val result = DevicePropertiesReader().read()
        assertEquals("acd", result.credential)
        assertEquals("V2241A", result.info.model)

        // When there are no dota_info lines at all, the credential comes back as the empty string,
        // not as an error.
        propertiesFile.writeText("ro.product.model.bbk=V2241A\n")
        assertEquals("", DevicePropertiesReader().read().credential)
    }

    @Test
    fun nonZeroExitIsAFailure() {
        // With the file removed, read() must throw a DeviceReadException whose error is Failed. It
        // must not return empty values.
        propertiesFile.delete()
        val error = assertThrows(DeviceReadException::class.java) { DevicePropertiesReader().read() }
        assertTrue(error.error is DeviceReadError.Failed)
    }
}
