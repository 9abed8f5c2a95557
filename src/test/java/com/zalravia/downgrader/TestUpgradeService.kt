package com.zalravia.downgrader

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.zalravia.downgrader.data.device.DevicePropertiesReader
import com.zalravia.downgrader.data.remote.VivoUpgradeApi
import com.zalravia.downgrader.data.repository.DowngraderRepository
import com.zalravia.downgrader.data.storage.CertificateSaver
import com.zalravia.downgrader.presentation.DowngraderUiEffect
import com.zalravia.downgrader.presentation.DowngraderUiState
import com.zalravia.downgrader.presentation.DowngraderViewModel
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * A local upgrade service for tests: answers every query with one package and serves its file.
 * With stall, the file stops after its first bytes until the service is closed.
 */
class TestUpgradeService(
    private val firmware: ByteArray,
    sha256: String = MessageDigest.getInstance("SHA-256").digest(firmware).toHexString(),
    fileSizeBytes: Long = firmware.size.toLong(),
    certificate: String = "-----BEGIN CERTIFICATE-----\nTUlJQ2Vy\n-----END CERTIFICATE-----",
    stall: Boolean = false,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val closed = CountDownLatch(1)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        val data = JSONObject()
            .put("systemVersion", "PD2241_A_13.1.8.2.W10").put("androidVersion", "13")
            .put("romVersion", "3.0").put("sha256", sha256).put("fileSize", fileSizeBytes)
            .put("releaseTime", "2024-03-18 10:00:00").put("downloadUrl", "${url}files/firmware.zip")
            .put("certificate", certificate)
        val answer = JSONObject().put("code", 0).put("msg", "ok").put("data", data).toString().toByteArray()
        server.createContext("/query") { exchange ->
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.createContext("/files/firmware.zip") { exchange ->
            exchange.sendResponseHeaders(200, firmware.size.toLong())
            exchange.responseBody.use { body ->
                if (stall) {
                    body.write(firmware, 0, 1)
                    body.flush()
                    closed.await()
                } else {
                    body.write(firmware)
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() {
        closed.countDown()
        server.stop(0)
    }
}

/** The app's view model on its real parts, with the sample device read and the package queried. */
fun queriedViewModel(service: TestUpgradeService): DowngraderViewModel {
    File("stubs/device.prop").copyTo(File(System.getenv("GETPROP_FILE")), overwrite = true)
    // WorkManager outlives a test: finished work of earlier tests goes first.
    val workManager = WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>())
    workManager.pruneWork().result.get()
    val viewModel = DowngraderViewModel(
        DowngraderRepository(
            DevicePropertiesReader(),
            VivoUpgradeApi(service.url),
            CertificateSaver(),
            workManager,
        ),
    )
    awaitState(viewModel) { it.canQueryPackage }
    viewModel.queryPackage()
    awaitState(viewModel) { it.firmware != null }
    return viewModel
}

/** The next one-shot effect, which the view model has already sent. */
fun DowngraderViewModel.nextEffect(): DowngraderUiEffect = runBlocking { withTimeout(5_000) { effects.first() } }

/** Runs the main looper, where the view model and WorkManager post their steps, until the state fits. */
internal fun awaitState(viewModel: DowngraderViewModel, condition: (DowngraderUiState) -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition(viewModel.state.value) && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("state: ${viewModel.state.value}", condition(viewModel.state.value))
}
