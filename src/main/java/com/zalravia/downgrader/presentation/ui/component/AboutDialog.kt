/*
 * Provides the About feature as two composables: an icon button that only reports clicks, and a
 * dialog that shows the app name and installed version. The caller owns a single showing flag and
 * passes it to both. As a result the button is disabled while the dialog is up, and both
 * dismissing the dialog and pressing Close go through the caller's onDismissRequest.
 */
package com.zalravia.downgrader.presentation.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zalravia.downgrader.R
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Info

/**
 * Top bar action that opens the About dialog; disabled while the dialog is shown.
 */
@Composable
internal fun AboutAction(
    showingAbout: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The end padding is added after the caller's modifier, so it applies on top of whatever the
    // caller passed.
    ActionIconButton(
        imageVector = MiuixIcons.Info,
        contentDescription = stringResource(R.string.about),
        onClick = onClick,
        modifier = modifier.padding(end = 12.dp),
        enabled = !showingAbout,
    )
}

/**
 * The app's name and version; composes nothing unless showDialog is true.
 */
@Composable
internal fun AboutDialog(
    showDialog: Boolean,
    onDismissRequest: () -> Unit,
) {
    if (!showDialog) return
    val context = LocalContext.current
    // The version is read from the package manager on each composition while the dialog shows; a
    // null versionName becomes empty text in the version line.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    Dialog(onDismissRequest = onDismissRequest) {
        Card(modifier = Modifier.fillMaxWidth()) {
            BasicComponent(
                title = stringResource(R.string.app_name),
                summary = stringResource(R.string.about_version, versionName),
            )
            // Close calls the same onDismissRequest as a tap outside, so the caller has one place
            // that hides the dialog.
            TextButton(
                text = stringResource(R.string.close),
                onClick = onDismissRequest,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}
