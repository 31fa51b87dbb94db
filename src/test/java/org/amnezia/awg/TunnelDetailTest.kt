/*
 * Opens the imported alpha tunnel in the detail pane and drives the editor through the action bar
 * menu. A valid edit reaches both the file and the detail view, a bad value is reported and saves
 * nothing, and Back or Up close the editor and then the pane. Each menu action is followed by
 * settle so the fragment transaction finishes before pane is read.
 */
package org.amnezia.awg

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.fragment.TunnelDetailFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class TunnelDetailTest {
    private fun pane(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.detail_container)

    private fun menu(activity: MainActivity) = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun field(activity: MainActivity, hint: String): EditText {
        // Assumes the editor's first child is a ViewGroup holding only EditTexts; a field is found
        // by its hint.
        val form = (pane(activity)!!.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until form.childCount).map { form.getChildAt(it) as EditText }.first { it.hint == hint }
    }

    private fun open(): MainActivity {
        val activity = Host.start()
        Host.import(activity, "alpha.conf")
        // Tapping the first row selects alpha, the only tunnel, and opens its detail pane.
        activity.findViewById<RecyclerView>(R.id.tunnel_list).getChildAt(0).performClick()
        Host.settle(300)
        return activity
    }

    @Test
    fun editedSettingsAreSavedAndShown() {
        val activity = open()
        val shown = ((pane(activity) as TunnelDetailFragment).requireView() as ViewGroup).getChildAt(0) as TextView
        assertTrue(shown.text.startsWith("alpha\n"))
        assertTrue(shown.text.contains("Address = 10.8.0.2/32"))
        // The detail text hides the private key while showing the other settings.
        assertFalse(shown.text.contains("koNGAyu5"))
        assertTrue(menu(activity).findItem(R.id.menu_action_edit).isVisible)

        menu(activity).performIdentifierAction(R.id.menu_action_edit, 0)
        Host.settle(300)
        assertTrue(pane(activity) is TunnelEditorFragment)
        assertEquals("51820", field(activity, "ListenPort").text.toString())
        field(activity, "MTU").setText("1280")
        field(activity, "Jc").setText("5")
        menu(activity).performIdentifierAction(R.id.menu_action_save, 0)
        Host.settle(300)

        val file = File(activity.filesDir, "alpha.conf").readText()
        // H4 is checked too, so saving the edited fields keeps the untouched unsigned header at
        // its full value.
        assertTrue(file.contains("MTU = 1280\n") && file.contains("Jc = 5\n") && file.contains("H4 = 4294967295\n"))
        val detail = ((pane(activity) as TunnelDetailFragment).requireView() as ViewGroup).getChildAt(0) as TextView
        assertTrue(detail.text.contains("MTU = 1280") && detail.text.contains("Jc = 5"))
    }

    @Test
    fun badInputIsNamedAndNothingIsSaved() {
        val activity = open()
        val before = File(activity.filesDir, "alpha.conf").readText()
        menu(activity).performIdentifierAction(R.id.menu_action_edit, 0)
        Host.settle(300)
        field(activity, "MTU").setText("abc")
        // The import's snackbar must leave first, or the error message would be queued behind it.
        Host.waitUntilSnackbarLeaves(activity)
        menu(activity).performIdentifierAction(R.id.menu_action_save, 0)
        // The message names the field and quotes the text; the same text is set as the field's
        // error.
        Host.settle(3000) { Host.snackbar(activity) == "Invalid MTU: “abc”" }
        assertEquals("Invalid MTU: “abc”", Host.snackbar(activity))
        assertEquals("Invalid MTU: “abc”", field(activity, "MTU").error)
        // Comparing the whole file shows that the failed save wrote nothing.
        assertEquals(before, File(activity.filesDir, "alpha.conf").readText())
    }

    @Test
    fun backAndUpCloseTheEditorThenTheDetailPane() {
        val activity = open()
        // Both ways of closing run the same steps; each round ends by reopening alpha, so the next
        // round starts from the detail pane.
        for (close in listOf<() -> Unit>(
            { activity.onBackPressedDispatcher.onBackPressed() },
            { activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) },
        )) {
            menu(activity).performIdentifierAction(R.id.menu_action_edit, 0)
            Host.settle(300)
            close()
            Host.settle(300)
            assertTrue(pane(activity) is TunnelDetailFragment)
            // The first close only leaves the editor, so alpha stays selected.
            assertEquals("alpha", activity.selectedTunnel?.name)
            close()
            Host.settle(300)
            assertNull(activity.selectedTunnel)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tunnel_list).visibility)
            assertTrue(pane(activity) !is TunnelDetailFragment)
            // Back on the list, the edit action is hidden again.
            assertFalse(menu(activity).findItem(R.id.menu_action_edit).isVisible)
            activity.findViewById<RecyclerView>(R.id.tunnel_list).getChildAt(0).performClick()
            Host.settle(300)
        }
    }
}
