package com.zalravia.downgrader.presentation.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zalravia.downgrader.domain.model.DeviceInfo
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.presentation.DowngraderUiState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DowngraderScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun firmwareSectionShowsItsTitleRowsAndIntegrityNote() {
        // No size and no digest: the download can't be verified, so the integrity row shows.
        val firmware = FirmwarePackage(
            systemVersion = "PD2241_A_13.1.8.2.W10",
            androidVersion = "13",
            romVersion = "OriginOS 3",
            sha256 = "",
            fileSizeBytes = 0,
            releaseTime = "2024-03-18 10:00:00",
            downloadUrl = "http://127.0.0.1/firmware.zip",
            certificate = "CERTIFICATE",
        )
        val state = DowngraderUiState(device = DeviceInfo("V2241A", null, null, null, null), firmware = firmware)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MiuixTheme(ThemeController(ColorSchemeMode.System)) {
                DowngraderScreen(state, {}, {}, {}, {}, {}, {}, onOpenSystemUpdater = null)
            }
        }
        listOf(
            "Firmware package", "PD2241_A_13.1.8.2.W10", "OriginOS 3", "2024-03-18 10:00:00",
            "V2241A_A_PD2241_A_13.1.8.2.W10-update-full.zip", "Download URL", "Certificate",
            "The download needs the package's size and SHA-256 to verify the file.",
        ).forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("SHA-256").assertDoesNotExist()
    }
}
