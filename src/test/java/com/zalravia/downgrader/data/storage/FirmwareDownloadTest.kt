/*
 * Runs complete firmware downloads through the view model against a TestUpgradeService and checks
 * the result in the storage root. The download helper queries, starts the download, waits for the
 * given end status, returns the next effect, and closes the service. The tests cover a verified
 * download, a wrong digest or size, and cancelling a download that has stalled.
 */
package com.zalravia.downgrader.data.storage

import android.os.Environment
import com.zalravia.downgrader.TestUpgradeService
import com.zalravia.downgrader.awaitState
import com.zalravia.downgrader.domain.model.FirmwareDownloadStatus
import com.zalravia.downgrader.nextEffect
import com.zalravia.downgrader.presentation.DowngraderUiEffect
import com.zalravia.downgrader.queriedViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads through the view model, the repository, WorkManager and the worker. */
@RunWith(RobolectricTestRunner::class)
class FirmwareDownloadTest {
    /**
     * Byte i is (31 * i) mod 251, so every value falls in 0..250. For example, byte 10 is 310 mod
     * 251 = 59.
     */
    private val firmware = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val storageRoot = Environment.getExternalStorageDirectory().apply { mkdirs() }
    /**
     * This is the file name the download is expected to write for the queried package.
     */
    private val destination = File(storageRoot, "V2241A_A_PD2241_A_13.1.8.2.W10-update-full.zip")

    /**
     * The helper waits for the end status before reading the effect, so the effect it returns is
     * the one for that outcome.
     */
    private fun download(service: TestUpgradeService, end: FirmwareDownloadStatus): DowngraderUiEffect =
        service.use {
            val viewModel = queriedViewModel(service)
            viewModel.downloadFirmware()
            awaitState(viewModel) { it.firmwareDownload.status == end }
            viewModel.nextEffect()
        }

    @Test
    fun downloadWritesTheVerifiedFirmwareIntoTheStorageRoot() {
        val effect = download(TestUpgradeService(firmware), FirmwareDownloadStatus.Completed)
        assertEquals(DowngraderUiEffect.FirmwareDownloadCompleted, effect)
        assertArrayEquals(firmware, destination.readBytes())
    }

    @Test
    fun digestOrSizeMismatchFailsAndLeavesNoFile() {
        // Each service differs from the served bytes in exactly one check. The first declares a
        // digest of 64 zeros. The second declares a size of 300,001 bytes for 300,000 served.
        listOf(
            TestUpgradeService(firmware, sha256 = "0".repeat(64)),
            TestUpgradeService(firmware, fileSizeBytes = firmware.size + 1L),
        ).forEach { service ->
            val effect = download(service, FirmwareDownloadStatus.Failed)
            assertEquals(DowngraderUiEffect.FirmwareDownloadFailed, effect)
            assertFalse(destination.exists())
            // After a failed check, neither the final file nor any .tmp file may remain in the
            // storage root.
            assertEquals(emptyList<String>(), storageRoot.list()!!.filter { it.endsWith(".tmp") })
        }
    }

    @Test
    fun cancelStopsARunningDownload() {
        // stall = true keeps the download from finishing, so it can be cancelled while its status
        // is still Downloading.
        TestUpgradeService(firmware, stall = true).use { service ->
            val viewModel = queriedViewModel(service)
            viewModel.downloadFirmware()
            awaitState(viewModel) { it.firmwareDownload.status == FirmwareDownloadStatus.Downloading }
            viewModel.cancelFirmwareDownload()
            awaitState(viewModel) { it.firmwareDownload.status == FirmwareDownloadStatus.Cancelled }
            assertFalse(destination.exists())
        }
    }
}
