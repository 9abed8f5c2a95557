/*
 * Saves a certificate through a view model that has already queried a TestUpgradeService, then
 * checks the state flags and the effect it emits. The success test reads back the file named by
 * the CertificateSaved effect. The failure test replaces the storage root with a plain file so
 * that the write fails, then checks the failure effect and that saving is still offered.
 */
package com.zalravia.downgrader.data.storage

import android.os.Environment
import com.zalravia.downgrader.TestUpgradeService
import com.zalravia.downgrader.awaitState
import com.zalravia.downgrader.nextEffect
import com.zalravia.downgrader.presentation.DowngraderUiEffect
import com.zalravia.downgrader.queriedViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saves the queried package's certificate through the view model and the real saver. */
@RunWith(RobolectricTestRunner::class)
class CertificateSaverTest {
    private val certificate = "-----BEGIN CERTIFICATE-----\nTUlJQ2Vy\n-----END CERTIFICATE-----"
    private val storageRoot = Environment.getExternalStorageDirectory()

    @Test
    fun saveWritesTheCertificateAndMarksItSaved() {
        // The storage root is created first because the certificate is written directly into it,
        // as the parent-directory check below shows.
        storageRoot.mkdirs()
        TestUpgradeService(ByteArray(1), certificate = certificate).use { service ->
            val viewModel = queriedViewModel(service)
            viewModel.saveCertificate()
            // The test waits for the saved flag before taking the effect, so nextEffect runs only
            // after the save has finished.
            awaitState(viewModel) { it.isCertificateSaved }
            val effect = viewModel.nextEffect() as DowngraderUiEffect.CertificateSaved
            assertEquals(certificate, File(effect.location).readText())
            assertEquals(storageRoot, File(effect.location).parentFile)
        }
    }

    @Test
    fun failedWriteReportsTheFailureAndStaysUnsaved() {
        // A plain file where the storage root should be makes the write fail.
        storageRoot.deleteRecursively()
        // This creates an empty file at the path where the storage directory belongs.
        storageRoot.writeText("")
        TestUpgradeService(ByteArray(1), certificate = certificate).use { service ->
            val viewModel = queriedViewModel(service)
            viewModel.saveCertificate()
            awaitState(viewModel) { !it.isSavingCertificate }
            assertEquals(DowngraderUiEffect.CertificateSaveFailed, viewModel.nextEffect())
            // After a failed save, canSaveCertificate is still true, so the save can be tried
            // again.
            assertTrue(viewModel.state.value.canSaveCertificate)
        }
    }
}
