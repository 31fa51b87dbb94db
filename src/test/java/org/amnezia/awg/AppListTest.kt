/*
 * Drives the select-apps dialog against three launchable packages and two imported tunnels,
 * checking that one choice is written into every tunnel's config. The helpers run in a fixed
 * order: openDialog taps the menu action, choose ticks rows, picks a radio button and presses a
 * button, and lists reads each tunnel's excluded and included sets back through the manager.
 */
package org.amnezia.awg

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppListTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Host.start()
        val packages = shadowOf(activity.packageManager)
        // Each package gets a launcher activity as well as a label, and the label becomes the
        // first line of its row's text.
        for ((name, label) in listOf("com.example.one" to "One", "com.example.two" to "Two", "com.example.three" to "Three")) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            val launcher = ComponentName(name, "$name.Main")
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        Host.import(activity, "alpha.conf")
        Host.import(activity, "beta.conf")
    }

    private fun openDialog(): AlertDialog {
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.menu_action_select_apps, 0)
        Host.settle(300)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun checked(dialog: AlertDialog) =
        (0 until dialog.listView.count).filter { dialog.listView.isItemChecked(it) }.map { dialog.listView.getItemAtPosition(it).toString() }

    private fun lists() = runBlocking {
        Application.getTunnelManager().getTunnels().map {
            val iface = it.getConfigAsync().getInterface()
            iface.getExcludedApplications() to iface.getIncludedApplications()
        }
    }

    private fun choose(dialog: AlertDialog, positions: List<Int>, choice: Int, button: Int) {
        for (position in positions) dialog.listView.performItemClick(null, position, position.toLong())
        dialog.findViewById<RadioButton>(choice)!!.performClick()
        // Waits out the previous snackbar so the one this choice shows is not queued behind it.
        Host.waitUntilSnackbarLeaves(activity)
        dialog.getButton(button).performClick()
        Host.settle(500)
    }

    @Test
    fun selectedAppsAreExcludedOrIncludedInEveryTunnel() {
        var dialog = openDialog()
        // Rows are ordered by label, so Three comes before Two; each row reads label, newline,
        // package name.
        assertEquals(listOf("One\ncom.example.one", "Three\ncom.example.three", "Two\ncom.example.two"),
            (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() })
        // Positions 0 and 2 are One and Two, so both tunnels then exclude those two and include
        // nothing.
        choose(dialog, listOf(0, 2), R.id.app_list_exclude, AlertDialog.BUTTON_POSITIVE)
        assertEquals("The selected applications are excluded from all tunnels", Host.snackbar(activity))
        val excluded = setOf("com.example.one", "com.example.two")
        assertEquals(List(2) { excluded to emptySet<String>() }, lists())

        dialog = openDialog()
        // Reopened, the dialog shows the stored choice: both packages ticked and Exclude selected.
        assertEquals(listOf("One\ncom.example.one", "Two\ncom.example.two"), checked(dialog))
        assertEquals(true, dialog.findViewById<RadioButton>(R.id.app_list_exclude)!!.isChecked)
        // Clicking position 0 unticks One, leaving Two; switching to Include moves Two to the
        // included set and empties the excluded one in both tunnels.
        choose(dialog, listOf(0), R.id.app_list_include, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Only the selected applications use the tunnels", Host.snackbar(activity))
        assertEquals(List(2) { emptySet<String>() to setOf("com.example.two") }, lists())

        // Changes made before the negative button are dropped, so the stored lists stay as the
        // last positive choice left them.
        choose(openDialog(), listOf(1), R.id.app_list_exclude, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(List(2) { emptySet<String>() to setOf("com.example.two") }, lists())
    }
}
