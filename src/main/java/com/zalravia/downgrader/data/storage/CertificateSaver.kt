package com.zalravia.downgrader.data.storage

import android.os.Environment
import java.io.File

class CertificateSaver {
    /**
     * Writes the certificate into the external storage root, beside the downloaded firmware, and
     * returns the file's path. An I/O failure throws.
     */
    fun save(certificate: String): String {
        @Suppress("DEPRECATION")
        val file = File(Environment.getExternalStorageDirectory(), CERTIFICATE_FILE_NAME)
        file.writeText(certificate)
        return file.absolutePath
    }

    private companion object {
        const val CERTIFICATE_FILE_NAME = "certificate.txt"
    }
}
