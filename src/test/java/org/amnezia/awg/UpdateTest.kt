/*
 * Robolectric tests of the update flow run against a StandInServer that the companion starts
 * before the app. The server serves v2.1.1 and v2.2.0, while the app reports v2.1.1. The tests
 * cover the notification posted at start, the version and check_update preferences, the replies
 * when no update exists or the server is down, and UpdateDownloadActivity driven through the
 * shadow DownloadManager. All tests share one server field, which the check test replaces with a
 * new server.
 */
package org.amnezia.awg

import android.app.DownloadManager
import android.app.NotificationManager
import android.os.Environment
import android.widget.TextView
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.amnezia.awg.activity.SettingsActivity
import org.amnezia.awg.activity.UpdateDownloadActivity
import org.amnezia.awg.stubs.ShadowGoBackend
import org.amnezia.awg.stubs.StandInServer
import org.amnezia.awg.util.UpdateChecker
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        private lateinit var server: StandInServer

        /** A folder of releases, one folder per tag holding one .apk. */
        fun releases(vararg tags: String): File = Files.createTempDirectory("releases").toFile().apply {
            // Each tag becomes a folder holding app.apk, which the server serves as
            // /files/TAG/app.apk and lists as that release's only asset.
            for (tag in tags) File(this, tag).apply { mkdir() }.resolve("app.apk").writeText("not a real apk")
        }

        // Started before the app, whose start asks for the latest release.
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The server compares tags as numbers, so v2.2.0 is the latest release and the update
            // every test expects.
            server = StandInServer.start(releases("v2.1.1", "v2.2.0"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun settings(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        Host.start()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    }

    @Test
    fun startNotifiesOfANewReleaseUntilLaterIsChosen() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Exactly one notification must appear within 10 000 ms, posted by the check the app made
        // at start against this server.
        assertTrue(Host.settle(10_000) { notifications.allNotifications.size == 1 })
        val actions = notifications.allNotifications[0].actions
        assertEquals(listOf("Update now", "Later"), actions.map { it.title.toString() })

        // actions[1] is Later, as asserted above; sending its intent must clear the notification
        // and store v2.2.0 as ignored_version in the updates preferences.
        actions[1].actionIntent.send()
        Host.settle(100)
        assertEquals(0, notifications.allNotifications.size)
        assertEquals("v2.2.0", context.getSharedPreferences("updates", 0).getString("ignored_version", null))
        // A new check finds v2.2.0 again, which now equals the ignored version, so no notification
        // may come back.
        UpdateChecker.schedule(context)
        Host.settle(2000)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun settingsShowTheVersionAndOfferTheUpdate() {
        val (activity, fragment) = settings()
        val version = fragment.findPreference<Preference>("version")!!
        assertEquals("STR BYPASS v2.1.1", version.title)
        // The server's v2.2.0 is newer than the installed v2.1.1, so the summary switches to the
        // update once the check returns.
        assertTrue(Host.settle(10_000) { version.summary == "Update available: v2.2.0" })
        version.performClick()
        // Intent does not override equals, so the toUri strings are compared, which match on
        // action and data.
        assertEquals(Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://bypass-app.example/")).toUri(0),
            shadowOf(activity).nextStartedActivity.toUri(0))

        fragment.findPreference<Preference>("check_update")!!.performClick()
        Host.settle(10_000) { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(100)
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateDownloadActivity::class.java.name, download.component!!.className)
        // The server builds asset URLs from the host the request named, so the download URL keeps
        // api.github.com.
        assertEquals("https://api.github.com/files/v2.2.0/app.apk", download.getStringExtra("url"))
        assertEquals("v2.2.0", download.getStringExtra("version"))
    }

    @Test
    fun checkUpdateSaysUpToDateOrThatTheCheckFailed() {
        // With only v2.1.1 served, the latest release equals the installed version.
        server.releases = releases("v2.1.1")
        val (_, fragment) = settings()
        val version = fragment.findPreference<Preference>("version")!!
        assertTrue(Host.settle(10_000) { version.summary == "Go userspace backend ${ShadowGoBackend.VERSION}" })
        val checkUpdate = fragment.findPreference<Preference>("check_update")!!
        checkUpdate.performClick()
        assertTrue(Host.settle(10_000) { ShadowToast.getTextOfLatestToast() == "You have the latest version" })
        // The port property still names the stopped server, so the next check cannot connect.
        server.stop()
        checkUpdate.performClick()
        assertTrue(Host.settle(10_000) { ShadowToast.getTextOfLatestToast() == "Unable to check for updates" })
        // A new server with both releases takes over the https redirect and restores the state the
        // class started with.
        server = StandInServer.start(releases("v2.1.1", "v2.2.0"))
        // Once 2.2.0 is installed, the latest release v2.2.0 is no update.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "2.2.0"
        checkUpdate.performClick()
        assertTrue(Host.settle(10_000) { ShadowToast.getTextOfLatestToast() == "You have the latest version" })
    }

    @Test
    fun downloadIsEnqueuedShownAndDeletedWhenItsSignerDiffers() {
        Host.start()
        val intent = Intent(context, UpdateDownloadActivity::class.java)
        // Without url and version extras, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(UpdateDownloadActivity::class.java, intent).setup().get().isFinishing)

        intent.putExtra("url", "https://api.github.com/files/v2.2.0/app.apk").putExtra("version", "v2.2.0")
        val activity = Robolectric.buildActivity(UpdateDownloadActivity::class.java, intent).setup().get()
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // The request id is not known in advance, so ids 0 to 9 are tried and the first recorded
        // request is taken; if none exists, this throws.
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "STR_BYPASS_2.2.0.apk")
        assertEquals(file.path, request.destination.path)
        // 3 000 000 of 12 000 000 bytes is 25 %, the progress text awaited below.
        request.totalSize = 12_000_000
        request.bytesSoFar = 3_000_000
        request.status = DownloadManager.STATUS_RUNNING
        val status = activity.findViewById<TextView>(R.id.update_status)
        assertTrue(Host.settle(10_000) { status.text == "Downloading: 25%" })

        // The file is not an APK signed like the installed app, so on success the activity must
        // delete it, show the failure toast and finish.
        file.writeText("not signed like the installed app")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        assertTrue(Host.settle(10_000) { activity.isFinishing })
        assertEquals(false, file.exists())
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }
}
