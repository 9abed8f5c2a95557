/*
 * Lays out the downgrader's main screen from a DowngraderUiState and a set of callbacks, and keeps
 * only two UI flags of its own: whether the instructions are expanded and whether the About dialog
 * is open. The screen measures its width once and uses that width for two things: choosing the top
 * bar variant, and computing the side padding that centers the cards. A Scaffold places a blurred
 * top bar over a LazyColumn, and the list appends its items in a fixed order. Most items appear
 * only when particular state fields are set, and every user action is forwarded to the caller's
 * callbacks.
 */
package com.zalravia.downgrader.presentation.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalravia.downgrader.R
import com.zalravia.downgrader.presentation.DowngraderUiState
import com.zalravia.downgrader.presentation.ui.component.AboutAction
import com.zalravia.downgrader.presentation.ui.component.AboutDialog
import com.zalravia.downgrader.presentation.ui.component.BlurredBar
import com.zalravia.downgrader.presentation.ui.component.CardItem
import com.zalravia.downgrader.presentation.ui.component.FirmwareDownloadRow
import com.zalravia.downgrader.presentation.ui.component.groupedCardItems
import com.zalravia.downgrader.presentation.ui.component.DownloadInstructionCard
import com.zalravia.downgrader.presentation.ui.component.CredentialStatusCard
import com.zalravia.downgrader.presentation.ui.component.ErrorCard
import com.zalravia.downgrader.presentation.ui.component.deviceErrorMessage
import com.zalravia.downgrader.presentation.ui.component.queryErrorMessage
import com.zalravia.downgrader.presentation.ui.component.rememberBlurBackdrop
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.ProgressIndicatorDefaults
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/** Content width cap used by the wide (tablet) layout. */
private val WideContentMaxWidth = 800.dp

/** Width at or above which the wide layout takes over. */
private val WideScreenMinWidth = 600.dp

/**
 * Root screen for the downgrade flow.
 *
 * Renders the top bar and a single scrolling list of device, credential, query and firmware
 * sections from [DowngraderUiState], wiring the screen-level callbacks to them.
 *
 * Content wider than 800dp is centered with side padding, while the blurred bar and scroll
 * container still extend edge-to-edge. At 600dp and above a small top bar is used.
 */
@Composable
internal fun DowngraderScreen(
    state: DowngraderUiState,
    onQueryPackage: () -> Unit,
    onSaveCertificate: () -> Unit,
    onDownloadFirmware: () -> Unit,
    onCancelFirmwareDownload: () -> Unit,
    onCopyFirmwareUrl: (String) -> Unit,
    onCopyCertificate: (String) -> Unit,
    onOpenSystemUpdater: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    /** Whether the firmware download instructions are expanded. */
    var showFirmwareInstructions by rememberSaveable { mutableStateOf(false) }

    /** Drives the About dialog. */
    var showAbout by rememberSaveable { mutableStateOf(false) }

    // BoxWithConstraints supplies maxWidth. Both isWide and cardHorizontalPadding read it, so they
    // are recomputed whenever the available width changes, such as on rotation or a window resize.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The comparison is inclusive, so a width of exactly 600dp already counts as wide.
        val isWide = maxWidth >= WideScreenMinWidth
        // Only the horizontal sides are kept. The top inset is covered by the Scaffold's
        // innerPadding, and the list deliberately gets zero bottom padding (see contentPadding
        // below).
        val insets = WindowInsets.displayCutout.union(WindowInsets.navigationBars)
            .only(WindowInsetsSides.Horizontal)
        // Start and end padding map to left or right depending on the layout direction. The
        // direction is therefore read once here and passed to both calculate calls below.
        val layoutDirection = LocalLayoutDirection.current
        // Horizontal cutout / nav-bar insets, subtracted from the available width before
        // centering the content.
        val insetPadding = insets.asPaddingValues()
        // The insets are subtracted because windowInsetsPadding has already removed them from the
        // list's width. For example, at 1000dp with a 24dp start inset and no end inset, the
        // result is (1000 - 24 - 0 - 800) / 2 = 88dp per side. At 700dp the raw value is negative,
        // so the coercion clamps it to 0.
        val cardHorizontalPadding: Dp =
            ((maxWidth -
                insetPadding.calculateStartPadding(layoutDirection) -
                insetPadding.calculateEndPadding(layoutDirection) -
                WideContentMaxWidth) / 2).coerceAtLeast(0.dp)
        // The top bar does not collapse on wide screens.
        val canScroll = remember(isWide) { { !isWide } }
        // Collapses the top bar while the list scrolls on compact layouts.
        val scrollBehavior = MiuixScrollBehavior(rememberTopAppBarState(), canScroll = canScroll)
        /**
         * Null when blur is unavailable; the top bar then uses the opaque surface color instead
         * of a transparent one.
         */
        val backdrop = rememberBlurBackdrop()
        // A transparent bar only makes sense when blurred content can show through it. This color
        // is passed to both top bar variants.
        val topBarContainerColor =
            if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface

        // The Scaffold's innerPadding reports the top bar's height. The list uses that value only
        // as its top content padding, so list items scroll underneath the bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                BlurredBar(backdrop = backdrop) {
                    // The actions lambda is built once, so both bar variants show the same About
                    // button. Tapping the button sets showAbout, which opens the dialog composed
                    // at the end of the screen.
                    val topBarActions: @Composable () -> Unit = {
                        AboutAction(showAbout, onClick = { showAbout = true })
                    }
                    // Both branches receive the same scrollBehavior. On wide screens its canScroll
                    // returns false, so the small bar stays fixed.
                    if (isWide) {
                        SmallTopAppBar(
                            title = stringResource(R.string.app_name),
                            color = topBarContainerColor,
                            scrollBehavior = scrollBehavior,
                            actions = topBarActions,
                        )
                    } else {
                        TopAppBar(
                            title = stringResource(R.string.app_name),
                            color = topBarContainerColor,
                            scrollBehavior = scrollBehavior,
                            actions = topBarActions,
                        )
                    }
                }
            },
        ) { innerPadding ->
            val listContainerModifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(insets)
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(scrollBehavior.nestedScrollConnection)
                .then(
                    if (backdrop != null) {
                        // The list is given the same backdrop object that BlurredBar receives.
                        // This links the list's drawn content to the bar drawn above it.
                        Modifier.layerBackdrop(backdrop)
                    } else {
                        // An empty Modifier leaves the then() chain unchanged when blur is
                        // unavailable.
                        Modifier
                    },
                )

            // The horizontal padding is the centering value computed above, not innerPadding. The
            // bottom padding is zero, so the last item in the list is the screen.bottom entry.
            val contentPadding = PaddingValues(
                start = cardHorizontalPadding,
                top = innerPadding.calculateTopPadding(),
                end = cardHorizontalPadding,
                bottom = 0.dp,
            )

            // Every item uses a fixed string key, and these keys must stay unique within this
            // list. Items with a shared contentType, such as the two error cards, can reuse each
            // other's compositions.
            LazyColumn(
                modifier = listContainerModifier,
                contentPadding = contentPadding,
            ) {
                // This item has no condition, so the device section title is always the first
                // entry.
                item(key = "device.section", contentType = "sectionTitle") {
                    DowngraderScreenContent.deviceSectionTitle(this)
                }

                // Both conditions are required. During a reload that already has a device
                // snapshot, the existing cards stay visible and no placeholder is added.
                if (state.isLoadingDevice && state.device == null) {
                    /** Placeholder card while the device is loading and no reading exists yet. */
                    item(key = "device.loading", contentType = "loadingCard") {
                        DowngraderScreenContent.deviceLoadingCard(this)
                    }
                }

                // The device cards depend only on the snapshot being non-null. They can therefore
                // appear together with the loading flag or with a device error.
                state.device?.let { snapshot ->
                    deviceInfoCards(snapshot)
                }

                // The error card does not replace the device cards. If both device and deviceError
                // are set, both are listed.
                state.deviceError?.let { error ->
                    item(key = "device.error", contentType = "errorCard") {
                        ErrorCard(
                            stringResource(R.string.device_section_title),
                            deviceErrorMessage(error),
                        )
                    }
                }

                /**
                 * The credential card is shown when a credential is available, or once the device
                 * has loaded without an error.
                 */
                if (state.credentialAvailable || (!state.isLoadingDevice && state.deviceError == null)) {
                    // For example, while the device is still loading with no credential, the card
                    // is hidden. Once loading ends without an error, the card appears and reports
                    // credentialAvailable as false.
                    item(key = "credential.status", contentType = "credentialCard") {
                        CredentialStatusCard(credentialAvailable = state.credentialAvailable)
                    }
                }

                // The query button is always listed. Whether it can be pressed comes entirely from
                // canQueryPackage, and this screen does not check isQuerying for that.
                item(key = "query.action", contentType = "queryButton") {
                    Button(
                        onClick = onQueryPackage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 12.dp),
                        enabled = state.canQueryPackage,
                        colors = ButtonDefaults.buttonColorsPrimary(),
                    ) {
                        // The spinner takes LocalContentColor, so it matches the button's text
                        // color in both the enabled and disabled states.
                        if (state.isQuerying) {
                            CircularProgressIndicator(
                                colors = ProgressIndicatorDefaults.progressIndicatorColors(
                                    color = LocalContentColor.current,
                                ),
                                strokeWidth = 2.dp,
                                size = 18.dp,
                                modifier = Modifier.padding(end = 10.dp),
                            )
                        }
                        // The label switches on the same isQuerying flag as the spinner, so the
                        // two always change together.
                        Text(
                            text = stringResource(
                                if (state.isQuerying) {
                                    R.string.query_in_progress
                                } else {
                                    R.string.query_action
                                },
                            ),
                            style = MiuixTheme.textStyles.button,
                        )
                    }
                }

                // The query error card sits directly below the button that triggered the query.
                state.queryError?.let { error ->
                    item(key = "query.error", contentType = "errorCard") {
                        ErrorCard(
                            stringResource(R.string.query_error_title),
                            queryErrorMessage(error),
                        )
                    }
                }

                // This section is passed every callback except onQueryPackage and
                // onOpenSystemUpdater. It is emitted after the query error and before the download
                // progress row.
                firmwareSection(
                    state = state,
                    onSaveCertificate = onSaveCertificate,
                    onDownloadFirmware = onDownloadFirmware,
                    onCancelFirmwareDownload = onCancelFirmwareDownload,
                    onCopyFirmwareUrl = onCopyFirmwareUrl,
                    onCopyCertificate = onCopyCertificate,
                )

                // The row is built with downloadEnabled false and onCopy null. During this phase
                // it can therefore only report progress and offer cancellation, and the same row
                // type is reused.
                if (state.isDownloadingFirmware && state.firmware == null) {
                    /** Progress row shown while a download runs and no firmware result exists yet. */
                    groupedCardItems(
                        keyPrefix = "firmware.download",
                        items = listOf(
                            CardItem(key = "progress", contentType = "downloadRow") {
                                // Status, byte counts and total are all read from
                                // state.firmwareDownload. How a missing or zero total is displayed
                                // is left to FirmwareDownloadRow.
                                FirmwareDownloadRow(
                                    title = stringResource(R.string.download_firmware),
                                    status = state.firmwareDownload.status,
                                    downloadedBytes = state.firmwareDownload.downloadedBytes,
                                    totalBytes = state.firmwareDownload.totalBytes,
                                    downloadEnabled = false,
                                    onCopy = null,
                                    onDownload = onDownloadFirmware,
                                    onCancel = onCancelFirmwareDownload,
                                )
                            },
                        ),
                    )
                }

                // The instructions card depends only on a firmware result being present. Its
                // expanded flag comes from rememberSaveable, so it survives configuration changes.
                if (state.firmware != null) {
                    item(key = "firmware.download.instructions", contentType = "instructionCard") {
                        DownloadInstructionCard(
                            expanded = showFirmwareInstructions,
                            onToggle = { showFirmwareInstructions = !showFirmwareInstructions },
                            onOpenSystemUpdater = onOpenSystemUpdater,
                        )
                    }
                }

                // This is the last entry in the list, placed after every conditional item.
                item(key = "screen.bottom", contentType = "spacer") {
                    DowngraderScreenContent.bottomSpacer(this)
                }
            }
        }
    }

    // The dialog is composed outside BoxWithConstraints and on every pass. Its visibility comes
    // only from showAbout, and dismissing it resets the flag so the About button can open it
    // again.
    AboutDialog(showDialog = showAbout, onDismissRequest = { showAbout = false })
}
