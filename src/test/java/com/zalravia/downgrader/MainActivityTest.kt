/*
 * Launches MainActivity under Robolectric with a device properties file at the path in the
 * GETPROP_FILE environment variable, then checks what the screen shows. Each test writes that file
 * before launching and waits up to ten seconds for a text that appears once the device has been
 * read.
 */
package com.zalravia.downgrader

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app reads the device through the getprop stand-in when it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val propertiesFile = File(System.getenv("GETPROP_FILE"))

    /**
     * The scenario is returned so that use closes the activity when the test body ends.
     */
    private fun startAndWaitFor(text: String) = ActivityScenario.launch(MainActivity::class.java).also {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun startShowsTheSampleDeviceWithItsCredential() {
        File("stubs/device.prop").copyTo(propertiesFile, overwrite = true)
        startAndWaitFor("V2241A").use {
            rule.onNodeWithText("Sample Phone 5").assertExists()
            rule.onNodeWithText("PD2241_A_14.0.12.5.W10").assertExists()
            // The credential is shown masked, with only its last four characters visible.
            rule.onNodeWithText("••••••••••••6789").assertExists()
            rule.onNodeWithText("Update credential found").assertExists()
            rule.onNodeWithText("Query firmware package").assertIsEnabled()
        }
    }

    @Test
    fun deviceWithoutCredentialCannotQuery() {
        // The file holds only the model property and no credential, so the query button must stay
        // disabled.
        propertiesFile.writeText("ro.product.model.bbk=V2241A\n")
        startAndWaitFor("Update credential missing").use {
            rule.onNodeWithText("Query firmware package").assertIsNotEnabled()
        }
    }

    @Test
    fun aboutShowsNameAndVersionAcrossRecreationUntilClosed() {
        File("stubs/device.prop").copyTo(propertiesFile, overwrite = true)
        startAndWaitFor("V2241A").use { scenario ->
            rule.onNodeWithContentDescription("About").performClick()
            // Restricting the match to nodes inside a dialog keeps other nodes with the same text
            // from matching.
            rule.onNode(hasText("Downgrader") and hasAnyAncestor(isDialog())).assertExists()
            rule.onNodeWithText("Version 1.0").assertExists()
            // After the activity is rebuilt the dialog must still be showing, and it must go away
            // only when Close is pressed.
            scenario.recreate()
            rule.onNodeWithText("Version 1.0").assertExists()
            rule.onNodeWithText("Close").performClick()
            rule.onNodeWithText("Version 1.0").assertDoesNotExist()
        }
    }
}
