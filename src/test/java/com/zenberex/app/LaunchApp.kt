package com.zenberex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.service.RecordingServiceDriver
import com.zenberex.app.stubs.DriveServerStandIn
import com.zenberex.app.stubs.SignInStandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Not a test (surefire's name patterns skip it): the Robolectric "phone" that [main] drives. It
 * seeds the stand-ins ([SeededDevice]), starts CallRecorderApp and MainActivity, takes a call
 * (recorded with the phone's position from the fused location stand-in), goes to each
 * top-level screen and sub-screen, connects Google Drive (the Drive and sign-in stand-ins) and
 * backs up, and for each screen writes target/screens/<name>.png and prints the text it shows.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class LaunchSession {
    @get:Rule(order = 0) val device = SeededDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Google Drive's stand-in, where the app's DriveClient goes; the user gave the app access to it. */
    private val drive = DriveServerStandIn()

    @Before
    fun connectDrive() {
        System.setProperty("zenberex.drive.url", drive.baseUrl)
        SignInStandIn.install().grant("drive-token")
        drive.accepted += "drive-token"
    }

    @After
    fun closeDrive() = drive.close()

    private fun show(name: String) {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val out = File(System.getProperty("launch.out", "target/screens"), "$name.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = Regex("""(?:Text|ContentDescription) = '\[(.*?)\]'""").findAll(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            .map { it.groupValues[1] }.distinct().joinToString(" | ")
        println("== $name (${out.path}): $texts")
    }

    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()

    /** A call from [number] is answered and hung up, and recorded with where the phone is. */
    private fun call(number: String) {
        val phone = RecordingServiceDriver(device.app)
        val located = CallLocationStore(device.app).all.value.size
        phone.toneMicrophone()
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone.waitFor("audio") { phone.reads.get() >= 12 }
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        phone.waitFor("the call location") { CallLocationStore(device.app).all.value.size > located }
        phone.release()
    }

    @Test
    fun launch() {
        call("+442079460958")
        show("recordings")
        for (screen in listOf("Location", "Setup", "Settings", "Themes")) {
            tab(screen)
            show(screen.lowercase())
        }
        tab("Location")
        compose.onNodeWithText("+442079460958").performClick()
        show("location-call")
        compose.onNodeWithText("Texts").performClick()
        show("location-texts")
        tab("Settings")
        compose.onNodeWithText("Backup").performScrollTo().performClick()
        compose.onNodeWithText("Connect Google Drive").performScrollTo().performClick()
        compose.onNodeWithText("Back up now").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Last backup", substring = true).fetchSemanticsNodes().isNotEmpty() }
        show("backup")
        println("Drive stand-in, folder Call Recorder Pro: ${drive.files(BackupStore(device.app).driveFolderId!!).map { it.name }}")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Diagnostics").performScrollTo().performClick()
        show("diagnostics")
    }
}

/** Starts the app as its host does here: java -cp <test classpath> com.zenberex.app.LaunchAppKt */
fun main() {
    val result = JUnitCore.runClasses(LaunchSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
