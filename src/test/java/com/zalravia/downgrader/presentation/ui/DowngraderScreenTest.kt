/*
 * Renders the downgrader screen under Robolectric and checks it through Compose semantics finders.
 * One test passes a fixed DowngraderUiState straight to DowngraderScreen with no-op callbacks and
 * checks which rows appear. The other tests use showRoute, which wires DowngraderRoute to a view
 * model that has queried a TestUpgradeService. They then click actions and inspect the clipboard,
 * the latest toast and the activity that was started. createEmptyComposeRule lets each test build
 * its own activity and set its content itself.
 */
package com.zalravia.downgrader.presentation.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalravia.downgrader.TestUpgradeService
import com.zalravia.downgrader.domain.model.DeviceInfo
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.presentation.DowngraderUiState
import com.zalravia.downgrader.queriedViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

/**
 * The 2400dp-tall window keeps most rows laid out at once. The clicks still scroll their node into
 * view first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DowngraderScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A size of 0 and an empty sha256 should show the integrity note in place of a SHA-256 row.
     */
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
        // Only the model is given. Both the model and the system version appear in the expected
        // file name below.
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
        // Because the digest is empty, the SHA-256 row must be absent.
        rule.onNodeWithText("SHA-256").assertDoesNotExist()
    }

    /** The screen as MainActivity joins it: the route over a view model that has queried the service. */
    private fun showRoute(service: TestUpgradeService): ComponentActivity {
        // The view model has finished its query before the activity is created, so the route's
        // first frame already shows the package.
        val viewModel = queriedViewModel(service)
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { MiuixTheme(ThemeController(ColorSchemeMode.System)) { DowngraderRoute(viewModel) } }
        }
    }

    @Test
    fun copyPutsTheUrlOrCertificateOnTheClipboard() {
        TestUpgradeService(ByteArray(1)).use { service ->
            val clipboard = showRoute(service).getSystemService(ClipboardManager::class.java)!!
            listOf(
                Triple("Copy download URL", "${service.url}files/firmware.zip", "Download URL copied"),
                Triple(
                    "Copy certificate",
                    "-----BEGIN CERTIFICATE-----\nTUlJQ2Vy\n-----END CERTIFICATE-----",
                    "Certificate copied",
                ),
            ).forEach { (action, text, message) ->
                rule.onNodeWithContentDescription(action).performScrollTo().performClick()
                // Only the first item of the current primary clip is checked after each click, so
                // the certificate copy has to replace the copied URL.
                assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text)
                // Each copy must be confirmed by its own toast text.
                assertEquals(message, ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun instructionsShowTheStepsAndOpenTheSystemUpdater() {
        val action = "com.bbk.updater.action.START_UPDATERACTIVITY"
        val updater = ComponentName("com.bbk.updater", "com.bbk.updater.UpdaterActivity")
        // resolveActivity matches default activities only.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
            // This registers the updater activity and a default-category filter for the action in
            // Robolectric's package manager, so an intent for that action resolves to it.
            addActivityIfNotPresent(updater)
            addIntentFilterForActivity(updater, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        TestUpgradeService(ByteArray(1)).use { service ->
            val activity = showRoute(service)
            // Clicking the heading has to show the steps, which are matched by a substring of
            // their text.
            rule.onNodeWithText("How to install the package").performScrollTo().performClick()
            rule.onNodeWithText("Once the download is verified", substring = true).assertExists()
            rule.onNodeWithText("Open system updater").performScrollTo().performClick()
            // The intent the activity started has to carry both the updater action and the updater
            // package.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals("com.bbk.updater", started.`package`)
        }
    }
}
