/*
 * Keeps the screen's state in one StateFlow and sends one-shot effects through a buffered channel.
 * Creation starts two coroutines: one reads the device once and keeps the credential privately,
 * the other copies every download update from the repository into the state. That second coroutine
 * also turns the end of a download into a completed or failed effect. The public actions first
 * check the matching flag on the current state and return at once when it does not allow them.
 */
package com.zalravia.downgrader.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalravia.downgrader.data.repository.DowngraderRepository
import com.zalravia.downgrader.domain.model.DeviceReadException
import com.zalravia.downgrader.domain.model.FirmwareDownloadStatus
import com.zalravia.downgrader.domain.model.QueryException
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads the device once when created and follows the repository's download; each action runs
 * only while the matching guard in [DowngraderUiState] allows it.
 */
class DowngraderViewModel(
    private val repository: DowngraderRepository,
) : ViewModel() {
    /**
     * The state starts as loading, so the screen can show its loading card before readDevice
     * returns.
     */
    private val mutableState = MutableStateFlow(DowngraderUiState(isLoadingDevice = true))
    internal val state: StateFlow<DowngraderUiState> = mutableState.asStateFlow()

    // A channel hands each effect to one collector, once.
    private val effectChannel = Channel<DowngraderUiEffect>(Channel.BUFFERED)
    val effects: Flow<DowngraderUiEffect> = effectChannel.receiveAsFlow()

    // Kept for the query; the screen only shows whether it exists.
    private var credential = ""

    // Set by a download started or seen running here, so old work found finished at start is not
    // announced.
    private var downloadUnderWay = false

    init {
        viewModelScope.launch {
            try {
                val result = repository.readDevice()
                credential = result.credential
                mutableState.update {
                    it.copy(
                        isLoadingDevice = false,
                        device = result.info,
                        credentialAvailable = result.credential.isNotEmpty(),
                    )
                }
            } catch (error: DeviceReadException) {
                // On failure only the error kind is kept; credential stays empty, so the query has
                // nothing to send.
                mutableState.update { it.copy(isLoadingDevice = false, deviceError = error.error) }
            }
        }
        viewModelScope.launch {
            repository.firmwareDownload.collect { download ->
                mutableState.update { it.copy(firmwareDownload = download) }
                when {
                    // Trace: with no download started here, old work found Completed is ignored.
                    // Running then sets the flag, and Completed clears it and sends one effect. A
                    // repeated Completed finds the flag false and is skipped.
                    download.status.isActive -> downloadUnderWay = true
                    // Idle is skipped without clearing the flag, so a download just enqueued by
                    // downloadFirmware is still announced when it ends.
                    !downloadUnderWay || download.status == FirmwareDownloadStatus.Idle -> Unit
                    else -> {
                        // The flag is cleared before sending, so a second terminal update sends
                        // nothing; any other inactive status clears it without an effect.
                        downloadUnderWay = false
                        when (download.status) {
                            FirmwareDownloadStatus.Completed ->
                                effectChannel.send(DowngraderUiEffect.FirmwareDownloadCompleted)
                            FirmwareDownloadStatus.Failed ->
                                effectChannel.send(DowngraderUiEffect.FirmwareDownloadFailed)
                            else -> Unit
                        }
                    }
                }
            }
        }
    }

    fun queryPackage() {
        if (!mutableState.value.canQueryPackage) return
        // The old error is cleared as the query starts, so a retry does not keep showing the
        // previous failure.
        mutableState.update { it.copy(isQuerying = true, queryError = null) }
        viewModelScope.launch {
            try {
                val firmware = repository.queryPackage(credential)
                mutableState.update { it.copy(isQuerying = false, firmware = firmware) }
            } catch (error: QueryException) {
                mutableState.update { it.copy(isQuerying = false, queryError = error.error) }
            }
        }
    }

    fun saveCertificate() {
        // The certificate is taken only when the guard allows saving and a package is loaded;
        // otherwise the call does nothing.
        val certificate = mutableState.value.takeIf { it.canSaveCertificate }?.firmware?.certificate ?: return
        mutableState.update { it.copy(isSavingCertificate = true) }
        viewModelScope.launch {
            try {
                val location = repository.saveCertificate(certificate)
                mutableState.update { it.copy(isSavingCertificate = false, savedCertificate = certificate) }
                effectChannel.send(DowngraderUiEffect.CertificateSaved(location))
            } catch (error: IOException) {
                mutableState.update { it.copy(isSavingCertificate = false) }
                effectChannel.send(DowngraderUiEffect.CertificateSaveFailed)
            }
        }
    }

    fun downloadFirmware() {
        val state = mutableState.value.takeIf { it.canDownloadFirmware } ?: return
        val firmware = state.firmware ?: return
        val deviceModel = state.device?.model ?: return
        repository.downloadFirmware(firmware, deviceModel)
        // The flag is set right after enqueueing, so this download's end is announced even if a
        // Running update is never seen.
        downloadUnderWay = true
    }

    fun cancelFirmwareDownload() {
        repository.cancelFirmwareDownload()
    }
}
