/*
 * Creates DowngraderViewModel on a repository built from the device reader, the upgrade API at the
 * configured service URL, the certificate saver and the WorkManager for the given context.
 * modelClass is never checked, so this factory returns a DowngraderViewModel for every request,
 * and the cast only holds when that class was asked for.
 */
package com.zalravia.downgrader.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.zalravia.downgrader.R
import com.zalravia.downgrader.data.device.DevicePropertiesReader
import com.zalravia.downgrader.data.remote.VivoUpgradeApi
import com.zalravia.downgrader.data.repository.DowngraderRepository
import com.zalravia.downgrader.data.storage.CertificateSaver

/**
 * Builds the real data parts for [DowngraderViewModel]; the upgrade service's address is the
 * upgrade_service_url setting.
 */
class DowngraderViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val repository = DowngraderRepository(
            DevicePropertiesReader(),
            VivoUpgradeApi(context.getString(R.string.upgrade_service_url)),
            CertificateSaver(),
            WorkManager.getInstance(context),
        )
        @Suppress("UNCHECKED_CAST")
        return DowngraderViewModel(repository) as T
    }
}
