package com.zalravia.downgrader

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand: WorkManager.getInstance(context) asks the application for
 * its configuration, so the manifest needs no androidx.startup provider.
 */
class DowngraderApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
