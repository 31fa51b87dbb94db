/*
 * Shows a preference screen, inflated from an XML resource, in a fragment placed straight into the
 * activity's content view.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import org.amnezia.awg.R

/** The version and update-check preferences. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a configuration change the fragment manager restores the earlier fragment, so a
        // new one is added only on first creation.
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The preferences get the activity itself as their context: their dialogs and
            // coroutines belong to it.
            preferenceScreen = preferenceManager.inflateFromResource(requireActivity(), R.xml.preferences, null)
        }
    }
}
