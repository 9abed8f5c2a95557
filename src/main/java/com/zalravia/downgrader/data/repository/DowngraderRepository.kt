/*
 * Wraps device reading, package lookup, certificate saving and firmware download behind one
 * repository. The three suspend methods run the blocking reader, API and saver calls on the
 * injected dispatcher, which defaults to Dispatchers.IO. Downloads are a single unique WorkManager
 * job named "firmware-download": downloadFirmware enqueues it, cancelFirmwareDownload cancels it,
 * and firmwareDownload maps its WorkInfo list into FirmwareDownloadState values. The SHA-256 tag
 * added at enqueue time is read back from the work's tags, so the flow can report which firmware
 * the job belongs to.
 */
package com.zalravia.downgrader.data.repository

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalravia.downgrader.data.device.DevicePropertiesReader
import com.zalravia.downgrader.data.remote.VivoUpgradeApi
import com.zalravia.downgrader.data.storage.CertificateSaver
import com.zalravia.downgrader.data.storage.FirmwareDownloadWorker
import com.zalravia.downgrader.data.storage.firmwareDownloadInputData
import com.zalravia.downgrader.domain.model.DeviceReadResult
import com.zalravia.downgrader.domain.model.FirmwareDownloadState
import com.zalravia.downgrader.domain.model.FirmwareDownloadStatus
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.domain.model.downloadFileName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class DowngraderRepository(
    private val devicePropertiesReader: DevicePropertiesReader,
    private val vivoUpgradeApi: VivoUpgradeApi,
    private val certificateSaver: CertificateSaver,
    private val workManager: WorkManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Emits a new state whenever the unique work's infos change. distinctUntilChanged drops
     * emissions equal to the previous one, so repeated progress updates with the same values reach
     * collectors once.
     */
    val firmwareDownload: Flow<FirmwareDownloadState> = workManager
        .getWorkInfosForUniqueWorkFlow("firmware-download")
        .map { workInfos ->
            // Prefer the most recent unfinished work, otherwise the most recent one.
            val workInfo = workInfos.lastOrNull { !it.state.isFinished } ?: workInfos.lastOrNull()
            // Missing progress keys or no work at all give 0 for both byte counts. Finished work
            // usually carries empty progress, so a Completed state typically reports 0 of 0 bytes.
            FirmwareDownloadState(
                when (workInfo?.state) {
                    // An empty WorkInfo list, meaning the work was never enqueued or has been
                    // pruned, makes workInfo null and maps to Idle.
                    null -> FirmwareDownloadStatus.Idle
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> FirmwareDownloadStatus.Preparing
                    WorkInfo.State.RUNNING -> {
                        // The worker is expected to set the "verifying" progress flag once the
                        // bytes are on disk. It splits RUNNING into Downloading and Verifying.
                        if (workInfo.progress.getBoolean("verifying", false)) {
                            FirmwareDownloadStatus.Verifying
                        } else {
                            FirmwareDownloadStatus.Downloading
                        }
                    }
                    WorkInfo.State.SUCCEEDED -> FirmwareDownloadStatus.Completed
                    WorkInfo.State.FAILED -> FirmwareDownloadStatus.Failed
                    WorkInfo.State.CANCELLED -> FirmwareDownloadStatus.Cancelled
                },
                workInfo?.tags?.firstOrNull { it.startsWith("firmware-sha256:") }
                    ?.removePrefix("firmware-sha256:"),
                workInfo?.progress?.getLong("progress_bytes", 0) ?: 0L,
                workInfo?.progress?.getLong("expected_size_bytes", 0) ?: 0L,
            )
        }
        .distinctUntilChanged()

    suspend fun readDevice(): DeviceReadResult = withContext(ioDispatcher) {
        devicePropertiesReader.read()
    }

    suspend fun queryPackage(credential: String): FirmwarePackage = withContext(ioDispatcher) {
        vivoUpgradeApi.query(credential)
    }

    suspend fun saveCertificate(certificate: String): String = withContext(ioDispatcher) {
        certificateSaver.save(certificate)
    }

    /**
     * The tag stores the hash lowercased, while the input data keeps firmware.sha256 as given.
     */
    fun downloadFirmware(firmware: FirmwarePackage, deviceModel: String) {
        val request = OneTimeWorkRequest.Builder(FirmwareDownloadWorker::class.java)
            .addTag("firmware-sha256:${firmware.sha256.lowercase()}")
            .setInputData(
                firmwareDownloadInputData(
                    firmware.downloadUrl,
                    firmware.downloadFileName(deviceModel),
                    firmware.fileSizeBytes,
                    firmware.sha256,
                ),
            )
            .build()

        // With KEEP, a call made while earlier work is still unfinished is ignored. The earlier
        // firmware and its tag stay in effect.
        workManager.enqueueUniqueWork(
            "firmware-download",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * After cancellation, the flow reports Cancelled for this work until new work is enqueued.
     */
    fun cancelFirmwareDownload() {
        workManager.cancelUniqueWork("firmware-download")
    }
}
