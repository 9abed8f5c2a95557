/*
 * Downloads a firmware file over HTTP(S) into the external storage root and accepts it only if its
 * byte count and SHA-256 digest match the expected values. The file is streamed once into a
 * temporary file, and the digest is computed during that same copy. Progress is reported while
 * copying, then a verifying notice is sent before the size and hash are checked. If the file
 * matches, it is moved over any existing file of the same name; otherwise the temporary file is
 * deleted and an IOException propagates.
 */
package com.zalravia.downgrader.data.storage

import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import com.zalravia.downgrader.domain.model.isSha256Digest
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.text.toHexString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

class FirmwareDownloader(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    @OptIn(InternalCoroutinesApi::class)
    suspend fun download(
        downloadUrl: String,
        fileName: String,
        expectedSizeBytes: Long,
        expectedSha256: String,
        onProgress: suspend (downloadedBytes: Long) -> Unit,
        onVerifying: suspend (sizeBytes: Long) -> Unit
    ) = withContext(ioDispatcher) {
        // A bare name is required: "dir/fw.bin" fails because File reports its name as "fw.bin".
        require(fileName.isNotBlank() && File(fileName).name == fileName)
        require(expectedSizeBytes > 0L)
        require(expectedSha256.isSha256Digest())
        val downloadUri = Uri.parse(downloadUrl)
        // Only absolute http or https URLs with a host pass; others fail with
        // IllegalArgumentException before any connection opens.
        require(downloadUri.host != null && downloadUri.scheme in setOf("http", "https"))
        val url = URL(downloadUrl)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECTION_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
        }
        // With onCancelling set, disconnect runs as soon as the job starts cancelling. This aborts
        // a read blocked on the socket, which ensureActive alone cannot interrupt.
        val disconnectOnCancel = coroutineContext.job.invokeOnCompletion(
            onCancelling = true
        ) { cause ->
            if (cause != null) {
                connection.disconnect()
            }
        }
        try {
            // Reading responseCode performs the request, so connect and timeout errors surface
            // here inside the try.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IOException("Firmware download returned HTTP $responseCode")
            }
            connection.inputStream.use { input ->
                saveToStorageRoot(
                    fileName = fileName,
                    expectedSizeBytes = expectedSizeBytes,
                    expectedSha256 = expectedSha256,
                    input = input,
                    onProgress = onProgress,
                    onVerifying = onVerifying
                )
            }
        } finally {
            // The handler is disposed before the unconditional disconnect, so a normal finish
            // leaves no callback attached to the job.
            disconnectOnCancel.dispose()
            connection.disconnect()
        }
    }

    private suspend fun saveToStorageRoot(
        fileName: String,
        expectedSizeBytes: Long,
        expectedSha256: String,
        input: InputStream,
        onProgress: suspend (Long) -> Unit,
        onVerifying: suspend (Long) -> Unit
    ) {
        @Suppress("DEPRECATION")
        val storageRoot = Environment.getExternalStorageDirectory()
        val destination = File(storageRoot, fileName)
        val temporaryFile = File.createTempFile("firmware", ".tmp", storageRoot)
        try {
            val result = temporaryFile.outputStream().use { output ->
                copyDownload(input, output, onProgress)
            }
            onVerifying(result.sizeBytes)
            verifyDownload(result, expectedSizeBytes, expectedSha256)
            // Cancellation is rechecked after hashing, so a cancelled download never replaces the
            // destination file.
            currentCoroutineContext().ensureActive()
            Files.move(
                temporaryFile.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move, the temporary path no longer exists and this delete does
            // nothing. On any failure, it removes the partial file.
            temporaryFile.delete()
        }
    }

    private suspend fun copyDownload(
        input: InputStream,
        output: OutputStream,
        onProgress: suspend (Long) -> Unit
    ): DownloadResult {
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        val digest = MessageDigest.getInstance("SHA-256")
        var downloadedBytes = 0L
        var lastProgressUpdate = SystemClock.elapsedRealtime()
        val coroutineContext = currentCoroutineContext()
        while (true) {
            // Cancellation is checked once per buffer, at most every 128 KiB read.
            coroutineContext.ensureActive()
            val byteCount = input.read(buffer)
            if (byteCount < 0) break
            output.write(buffer, 0, byteCount)
            digest.update(buffer, 0, byteCount)
            downloadedBytes += byteCount
            val now = SystemClock.elapsedRealtime()
            // Updates are throttled by elapsed time. For example, if chunks finish at 300 ms and
            // 520 ms after the last update, only the second triggers onProgress.
            if (now - lastProgressUpdate >= PROGRESS_UPDATE_INTERVAL_MILLIS) {
                onProgress(downloadedBytes)
                lastProgressUpdate = now
            }
        }
        output.flush()
        // A final report always follows, even for an empty body (onProgress(0)) or a copy shorter
        // than the interval.
        onProgress(downloadedBytes)
        return DownloadResult(downloadedBytes, digest.digest().toHexString())
    }

    private fun verifyDownload(
        result: DownloadResult,
        expectedSizeBytes: Long,
        expectedSha256: String
    ) {
        if (result.sizeBytes != expectedSizeBytes) {
            throw IOException("Firmware size does not match the service response")
        }
        // The computed hex string is compared case-insensitively, so an uppercase expected digest
        // still matches.
        if (!result.sha256.equals(expectedSha256, ignoreCase = true)) {
            throw IOException("Firmware SHA-256 does not match the service response")
        }
    }

    private data class DownloadResult(
        val sizeBytes: Long,
        val sha256: String
    )

    private companion object {
        /**
         * Both timeouts are 30 seconds: one for connecting, one for each blocking read.
         */
        const val CONNECTION_TIMEOUT_MILLIS = 30_000
        const val READ_TIMEOUT_MILLIS = 30_000
        const val COPY_BUFFER_SIZE = 128 * 1024
        const val PROGRESS_UPDATE_INTERVAL_MILLIS = 500L
    }
}
