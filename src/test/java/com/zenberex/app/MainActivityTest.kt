package com.zenberex.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.backup.DriveAuth
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.settings.ThemeMode
import com.zenberex.app.stubs.DriveServerStandIn
import com.zenberex.app.stubs.SignInStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A phone-sized screen, so that the screens show what a person would see. */
const val PHONE = "w411dp-h891dp"

/** The app as a person uses it: MainActivity over the seeded phone, one short test a screen job. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class MainActivityTest {
    @get:Rule(order = 0) val device = SeededDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The tabs show once the start's gate is known; it waits on DataStore, which reads on its own thread.
    private fun tab(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }
    private fun text(text: String) = compose.onNodeWithText(text, substring = true)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Narrower than PHONE: in a wider window a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun completeSetupOpensOnRecordingsWhichListsFiltersRenamesAndPlays() {
        waitForText("Ada Lovelace")
        text("Ada Lovelace").assertIsDisplayed()
        compose.onNodeWithText("Outgoing").performClick()
        text("Alan Turing").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Rename").performClick()
        val field = compose.onNode(hasSetTextAction() and hasText(".m4a"))
        val name = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        field.performTextReplacement(name.replace("Alan Turing", "Alan Mathison Turing"))
        compose.onNodeWithText("Rename").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Rename recording").fetchSemanticsNodes().isEmpty() }
        text("Alan Mathison Turing").assertIsDisplayed()

        // Last: while a recording plays, the screen animates and Compose does not go idle.
        compose.onNodeWithContentDescription("Play").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun locationShowsACallWithItsDetailAndATextInTextsMode() {
        tab("Location")
        text("Alan Turing").performClick()
        text("Play recording").assertIsDisplayed()
        compose.onNodeWithText("Texts").performClick()
        text("Running ten minutes late").assertIsDisplayed()
    }

    @Test
    fun settingsChangeIsReadBackAndThemesSwitchTheTheme() {
        tab("Settings")
        compose.onNodeWithText("Record incoming calls").performClick()
        assertFalse(SharedPrefsSettingsRepository(device.app).settings.value.recordIncoming)

        tab("Themes")
        compose.onNodeWithText("Light").performClick()
        assertEquals(ThemeMode.Light, SharedPrefsSettingsRepository(device.app).settings.value.themeMode)
        // Light is the Neon style: the pill bottom bar shows the destinations as text.
        compose.onNodeWithText("Recordings").assertIsDisplayed()
    }

    @Test
    fun backupChoosesTheFolderAndBacksUp() {
        // WorkManager runs the backup on the test's thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(device.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        tab("Settings")
        compose.onNodeWithText("Backup").performScrollTo().performClick()
        compose.onNodeWithText("Choose folder").performClick()
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(device.documents.treeUri))
        compose.onNodeWithText("Back up now").performScrollTo().performClick()

        val folder = File(device.documents.root, "Call Recorder Pro")
        compose.waitUntil(15_000) { (folder.list()?.count { it.endsWith(".m4a") } ?: 0) == 3 }
    }

    @Test
    fun googleDriveConnectsOnlyWithAccessGivenAndBacksUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(device.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val drive = DriveServerStandIn()
        System.setProperty("zenberex.drive.url", drive.baseUrl)
        val signIn = SignInStandIn.install()
        try {
            tab("Settings")
            compose.onNodeWithText("Backup").performScrollTo().performClick()
            // Nothing granted: Google asks for consent, and the user declines.
            compose.onNodeWithText("Connect Google Drive").performScrollTo().performClick()
            compose.waitForIdle()
            val consent = shadowOf(compose.activity).lastIntentSenderRequest
            compose.activity.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_CANCELED, null)
            text("Cancelled").assertIsDisplayed()

            signIn.grant("token")
            drive.accepted += "token"
            compose.onNodeWithText("Connect Google Drive").performClick()
            // Connecting backs up, once the network that the backup waits for is there.
            val work = WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("recordings-backup").get().single()
            WorkManagerTestInitHelper.getTestDriver(device.app)!!.setAllConstraintsMet(work.id)
            waitForText("Last backup")
            text("Connected as").assertIsDisplayed()
            assertEquals(3, drive.files(BackupStore(device.app).driveFolderId!!).size)
        } finally {
            drive.close()
            DriveAuth.authorizer = null
            System.clearProperty("zenberex.drive.url")
        }
    }

    @Test
    fun diagnosticsShowsItsStatusAndCopiesTheReport() {
        tab("Settings")
        compose.onNodeWithText("Diagnostics").performScrollTo().performClick()
        text("Auto-record setting").assertIsDisplayed()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Copy diagnostics"))
        compose.onNodeWithText("Copy diagnostics").performClick()
        val clip = device.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("Call Recorder Pro diagnostics"))
    }
}

/** Phones whose setup is not finished. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class MainActivityFirstRunTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun incompleteSetupOpensOnTheSetupChecklistAndRecordingsOnceDone() {
        val device = SeededDevice(setupComplete = false).apply { before() }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The checklist opens on the first step not done yet: the accessibility helper.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Step 5 of 8").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Step 5 of 8").assertIsDisplayed()
            assertTrue(compose.onAllNodesWithText("All set").fetchSemanticsNodes().isEmpty())
            // The user does the rest in the system's screens and comes back: the app moves on to Recordings.
            device.completeSetup()
            it.moveToState(Lifecycle.State.STARTED)
            it.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun onboardingInMissingModeListsOnlyWhatIsMissing() {
        SeededDevice(permissions = SeededDevice.PERMISSIONS.filter { it != Manifest.permission.RECORD_AUDIO }.toTypedArray()).before()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Almost there", substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Microphone").assertIsDisplayed()
            assertTrue(compose.onAllNodesWithText("Phone").fetchSemanticsNodes().isEmpty())
        }
    }
}
