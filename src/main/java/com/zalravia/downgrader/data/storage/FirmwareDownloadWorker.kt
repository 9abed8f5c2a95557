/*
 * Runs a firmware download as foreground WorkManager work. Callers build the input with
 * firmwareDownloadInputData, and doWork reads the same four keys back. doWork then hands the URL,
 * file name, expected size and digest to FirmwareDownloader. Each onProgress callback publishes a
 * progress Data and refreshes the notification, while onVerifying publishes progress only. The
 * result is success, or failure when input is missing or the download throws an IOException or
 * IllegalArgumentException.
 */
package com.zalravia.downgrader.data.storage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zalravia.downgrader.R
import java.io.IOException

/**
 * firmwareDownloadInputData and doWork share these keys; renaming one on only one side makes
 * doWork read null or 0 for it.
 */
private const val KEY_DOWNLOAD_URL = "download_url"
private const val KEY_FILE_NAME = "file_name"
private const val KEY_EXPECTED_SIZE_BYTES = "expected_size_bytes"
private const val KEY_SHA256 = "sha256"

/**
 * The size goes in as a Long, so doWork's getLong reads it back; a missing size key falls back to
 * 0 there.
 */
fun firmwareDownloadInputData(
    downloadUrl: String,
    fileName: String,
    expectedSizeBytes: Long,
    sha256: String,
): Data = workDataOf(
    KEY_DOWNLOAD_URL to downloadUrl,
    KEY_FILE_NAME to fileName,
    KEY_EXPECTED_SIZE_BYTES to expectedSizeBytes,
    KEY_SHA256 to sha256,
)

/**
 * Downloads the firmware into the storage root as foreground work. Progress goes out under the
 * keys DowngraderRepository reads: progress_bytes, expected_size_bytes and verifying.
 */
class FirmwareDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val downloadUrl = inputData.getString(KEY_DOWNLOAD_URL) ?: return Result.failure()
        val fileName = inputData.getString(KEY_FILE_NAME) ?: return Result.failure()
        val sha256 = inputData.getString(KEY_SHA256) ?: return Result.failure()
        // A size of 0 reaches foregroundInfo, which then shows an indeterminate bar instead of a
        // percentage.
        val expectedSizeBytes = inputData.getLong(KEY_EXPECTED_SIZE_BYTES, 0L)
        return try {
            // The work is promoted to foreground before the first byte is fetched, reporting 0
            // bytes, so its notification exists for the whole download.
            setForeground(foregroundInfo(fileName, 0L, expectedSizeBytes))
            FirmwareDownloader().download(
                downloadUrl = downloadUrl,
                fileName = fileName,
                expectedSizeBytes = expectedSizeBytes,
                expectedSha256 = sha256,
                onProgress = { downloadedBytes ->
                    setProgress(progressData(downloadedBytes, expectedSizeBytes, verifying = false))
                    setForeground(foregroundInfo(fileName, downloadedBytes, expectedSizeBytes))
                },
                onVerifying = { sizeBytes ->
                    setProgress(progressData(sizeBytes, expectedSizeBytes, verifying = true))
                },
            )
            Result.success()
        } catch (error: IOException) {
            // Result.failure ends this work without a retry; the failed state is what observers of
            // the work see.
            Result.failure()
        } catch (error: IllegalArgumentException) {
            // Bad input data fails the download's own checks.
            Result.failure()
        }
    }

    // verifying is true only for updates sent from onVerifying; both kinds repeat
    // expected_size_bytes so each update can be read on its own.
    private fun progressData(downloadedBytes: Long, expectedSizeBytes: Long, verifying: Boolean) =
        workDataOf(
            "progress_bytes" to downloadedBytes,
            "expected_size_bytes" to expectedSizeBytes,
            "verifying" to verifying,
        )

    // This is called on every progress update; creating a channel whose ID already exists is
    // allowed and does not add a second channel.
    private fun foregroundInfo(fileName: String, downloadedBytes: Long, totalBytes: Long): ForegroundInfo {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                applicationContext.getString(R.string.firmware_download_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The multiplication happens in Long before the division, for example 50_000_000 of
        // 200_000_000 bytes gives 5_000_000_000 / 200_000_000 = 25. A total of 0 or less gives 0
        // and an indeterminate bar.
        val percent = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(applicationContext.getString(R.string.firmware_download_running))
            .setContentText(fileName)
            .setProgress(100, percent, totalBytes <= 0)
            .setOngoing(true)
            .build()
        // From Android 10 (Q) the foreground info carries the data sync service type; older
        // versions use the constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private companion object {
        const val NOTIFICATION_CHANNEL_ID = "firmware_download"
        /**
         * Every foregroundInfo call uses this one ID, so each update replaces the same
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1
    }
}
