/*
 * Connects the downgrader view model to its screen, and puts storage access in front of
 * certificate saving and firmware download. Downloads also need notification permission first. A
 * tapped action goes to ensureDownloadStorageAccess. If access is missing, it stores the action in
 * pendingAction and launches a request. That request's result callback clears pendingAction and,
 * if access was granted, passes the action to launchWithNotificationPermission. That lambda may
 * first ask for POST_NOTIFICATIONS and then calls the view model. View model effects are collected
 * while the lifecycle is STARTED and shown as toasts. The copy callbacks put text on the
 * clipboard.
 */
package com.zalravia.downgrader.presentation.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalravia.downgrader.R
import com.zalravia.downgrader.presentation.DowngraderUiEffect
import com.zalravia.downgrader.presentation.DowngraderViewModel

/**
 * Passes state and callbacks to DowngraderScreen. Every save or download request goes through the
 * permission chain below before the view model is called.
 */
@Composable
internal fun DowngraderRoute(
    viewModel: DowngraderViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val intent = remember {
        // The explicit package limits resolution to that single updater app, so the activity only
        // resolves on devices where that app is installed.
        Intent("com.bbk.updater.action.START_UPDATERACTIVITY").setPackage("com.bbk.updater")
    }
    // Keyed on context. When nothing resolves, onOpenSystemUpdater is passed as null, so the
    // screen gets no launcher.
    val stockUpdaterAvailable = remember(context) {
        intent.resolveActivity(context.packageManager) != null
    }
    // Action to resume once the requested permission result arrives.
    var pendingAction by rememberSaveable { mutableStateOf<PendingDownloadAccessAction?>(null) }
    // The last step of every chain, mapping each action to its view model call. It is remembered
    // per view model so that the lambdas keyed on it keep the same instance across recompositions.
    val launchPendingAction = remember(viewModel) {
        { action: PendingDownloadAccessAction ->
            when (action) {
                PendingDownloadAccessAction.SaveCertificate -> viewModel.saveCertificate()
                PendingDownloadAccessAction.DownloadFirmware -> viewModel.downloadFirmware()
            }
        }
    }
    // Recomputed on every recomposition, so a grant made elsewhere is picked up on the next
    // recomposition. Below API 33 it is false and downloads skip the prompt.
    val notificationPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    // The pending action runs whether or not notifications were allowed.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        remember(launchPendingAction, pendingAction) {
            { _: Boolean ->
                val action = pendingAction
                // Cleared before resuming, so a later result for which nothing was stored finds
                // null and does nothing.
                pendingAction = null
                if (action != null) launchPendingAction(action)
            }
        },
    )
    val launchWithNotificationPermission = remember(
        notificationPermissionRequired,
        pendingAction,
        notificationPermissionLauncher,
        launchPendingAction,
    ) {
        { action: PendingDownloadAccessAction ->
            if (
                action == PendingDownloadAccessAction.DownloadFirmware &&
                notificationPermissionRequired
            ) {
                // Stored so the permission callback knows which action to resume. Only downloads
                // wait for this prompt; saving a certificate goes straight to the view model.
                pendingAction = action
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                launchPendingAction(action)
            }
        }
    }
    val legacyStoragePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        remember(pendingAction, launchWithNotificationPermission, context) {
            { granted: Boolean ->
                val action = pendingAction
                // Cleared whether or not permission was granted, so a denial drops the action and
                // the user must tap again.
                pendingAction = null
                if (granted) {
                    // A granted action continues to the notification step rather than straight to
                    // the view model, so a download can still prompt for notifications.
                    action?.let(launchWithNotificationPermission)
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.download_storage_permission_denied),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        },
    )
    val allFilesPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        remember(pendingAction, launchWithNotificationPermission, context) {
            { _: ActivityResult ->
                val action = pendingAction
                pendingAction = null
                // The settings screen's result code is ignored and access is checked directly. The
                // SDK check also guards isExternalStorageManager, which only exists from API 30.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    Environment.isExternalStorageManager()
                ) {
                    action?.let(launchWithNotificationPermission)
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.download_storage_permission_denied),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        },
    )
    // API 30+ needs all-files access; older versions use WRITE_EXTERNAL_STORAGE.
    val ensureDownloadStorageAccess = remember(
        launchWithNotificationPermission,
        allFilesPermissionLauncher,
        context,
        legacyStoragePermissionLauncher,
        pendingAction,
    ) {
        { action: PendingDownloadAccessAction ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // If access is already granted, no request is launched and pendingAction stays
                // untouched.
                if (Environment.isExternalStorageManager()) {
                    launchWithNotificationPermission(action)
                } else {
                    // Opens this app's all-files access page in system settings. The action is
                    // resumed from allFilesPermissionLauncher's callback when the user returns.
                    pendingAction = action
                    allFilesPermissionLauncher.launch(Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + context.packageName),
                    ))
                }
            } else if (
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            ) {
                launchWithNotificationPermission(action)
            } else {
                pendingAction = action
                // Before API 30 this is an ordinary runtime permission dialog. Its result goes to
                // legacyStoragePermissionLauncher.
                legacyStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    // Restarts collection each time the lifecycle reaches STARTED and cancels it when the
    // lifecycle drops below STARTED. Toasts are therefore only shown while the screen is visible.
    LaunchedEffect(viewModel, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.effects.collect { effect ->
                val message = when (effect) {
                    is DowngraderUiEffect.CertificateSaved -> context.getString(
                        R.string.certificate_saved,
                        effect.location,
                    )

                    DowngraderUiEffect.CertificateSaveFailed -> context.getString(
                        R.string.certificate_save_failed,
                    )

                    DowngraderUiEffect.FirmwareDownloadCompleted -> context.getString(
                        R.string.firmware_download_completed,
                    )

                    DowngraderUiEffect.FirmwareDownloadFailed -> context.getString(
                        R.string.firmware_download_failed,
                    )
                }
                // Every effect, success or failure, produces one long toast with its message.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    DowngraderScreen(
        state = state,
        onQueryPackage = viewModel::queryPackage,
        onSaveCertificate = remember(ensureDownloadStorageAccess) {
            {
                // The screen never calls the view model directly for saving. Storage access is
                // checked first.
                ensureDownloadStorageAccess(PendingDownloadAccessAction.SaveCertificate)
            }
        },
        onDownloadFirmware = remember(ensureDownloadStorageAccess) {
            {
                // A download may be delayed by up to two permission requests: storage first, then
                // notifications.
                ensureDownloadStorageAccess(PendingDownloadAccessAction.DownloadFirmware)
            }
        },
        onCancelFirmwareDownload = viewModel::cancelFirmwareDownload,
        onCopyFirmwareUrl = remember(context) {
            { url ->
                val label = context.getString(R.string.firmware_download_url)
                val copiedMessage = context.getString(R.string.firmware_url_copied)
                copyText(context, url, label, copiedMessage)
            }
        },
        onCopyCertificate = remember(context) {
            { certificate ->
                val label = context.getString(R.string.certificate_section_title)
                val copiedMessage = context.getString(R.string.certificate_copied)
                copyText(context, certificate, label, copiedMessage)
            }
        },
        onOpenSystemUpdater = if (stockUpdaterAvailable) {
            // Only reached when the updater resolved. Because availability is remembered per
            // context, this branch does not switch between recompositions for the same context.
            remember(context, intent) { { context.startActivity(intent) } }
        } else {
            null
        },
        modifier = modifier,
    )
}

/**
 * Copies text as a plain-text clip labelled with label, then confirms with copiedMessage in a
 * short toast.
 */
private fun copyText(
    context: Context,
    text: String,
    label: String,
    copiedMessage: String,
) {
    // The safe cast returns null when the service is missing or is not a ClipboardManager. In that
    // case the user gets a short toast and nothing is copied.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboard == null) {
        Toast.makeText(
            context,
            context.getString(R.string.clipboard_unavailable),
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    // Replaces any current primary clip. The confirmation toast follows only after the clip is
    // set.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
}
