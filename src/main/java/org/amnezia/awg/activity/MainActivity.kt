/*
 * Main screen that keeps a stack of detail and editor fragments in step with the selected tunnel
 * and applies one global app include or exclude list to every tunnel. The back stack depth is the
 * shared state. onBackStackChanged uses it to switch the back callback and up arrow,
 * handleBackPressed pops the stack and clears the selection, and onSelectedTunnelChanged adds or
 * pops fragments to match the selection. The select-apps menu item opens a dialog whose answer
 * comes back to the "request_selection" listener set in onCreate, which stores it in UserKnobs and
 * rewrites each tunnel's config.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface
import org.amnezia.awg.fragment.AppListDialogFragment
import org.amnezia.awg.fragment.TunnelDetailFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.UserKnobs

class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private var actionBar: ActionBar? = null
    /**
     * Enabled only while the back stack has at least one entry, so that back with an empty stack
     * falls through to the default handling.
     */
    private var backPressedCallback: OnBackPressedCallback? = null

    /**
     * Runs only while the callback is enabled, that is with one or more entries.
     */
    private fun handleBackPressed() {
        // Read before popping, since popBackStack is not immediate. A value of 1 means only the
        // detail was shown, so after the pop nothing is shown and the selection is cleared. A
        // value of 2 means the editor sat over the detail, so the pop returns to the detail and
        // keeps the tunnel selected.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount

        if (backStackEntryCount >= 1)
            supportFragmentManager.popBackStack()

        // Deselect the current tunnel for one fragment case
        if (backStackEntryCount == 1)
            selectedTunnel = null
    }

    override fun onBackStackChanged() {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        // Both the callback and the up arrow follow the same rule: on with one or more entries,
        // off with zero.
        backPressedCallback?.isEnabled = backStackEntryCount >= 1
        actionBar?.setDisplayHomeAsUpEnabled(backStackEntryCount >= 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)


        actionBar = supportActionBar
        supportFragmentManager.addOnBackStackChangedListener(this)
        // Registered disabled, then set once by the call below, because the listener does not fire
        // for a back stack restored at creation.
        backPressedCallback = onBackPressedDispatcher.addCallback(this, enabled = false) {
            handleBackPressed()
        }
        onBackStackChanged()

        // Receives the dialog's answer. requireNotNull throws if the bundle lacks "selected_apps".
        supportFragmentManager.setFragmentResultListener("request_selection", this) { _, bundle ->
            val selectedApps = requireNotNull(bundle.getStringArray("selected_apps"))
            val isExcluded = bundle.getBoolean("is_excluded")
            Log.d(TAG, "MainActivity received app selection: isExcluded=$isExcluded, appsSize=${selectedApps.size}, apps=${selectedApps.toList()}")
            // This launch and the next are separate coroutines, so rewriting the tunnels does not
            // wait for these knob writes.
            lifecycleScope.launch {
                // Only the list for the chosen mode is kept and the other is emptied. For example,
                // excluding {a, b} stores excluded {a, b} and included {}.
                if (isExcluded) {
                    UserKnobs.setGlobalExcludedApplications(selectedApps.toSet())
                    UserKnobs.setGlobalIncludedApplications(emptySet())
                } else {
                    UserKnobs.setGlobalIncludedApplications(selectedApps.toSet())
                    UserKnobs.setGlobalExcludedApplications(emptySet())
                }
                UserKnobs.setGlobalApplicationsAreExcluded(isExcluded)
            }
            lifecycleScope.launch {
                try {
                    // Apply app list to all tunnels regardless of active/inactive state
                    val tunnels = Application.getTunnelManager().getTunnels()
                    for (tunnel in tunnels) {
                        val config = tunnel.getConfigAsync()
                        // Builds a fresh interface from the old one. Optional values are copied
                        // only when present, so unset values stay unset, and the new interface
                        // carries only the fields copied here.
                        val interfaceBuilder = Interface.Builder()
                        interfaceBuilder.addAddresses(config.getInterface().getAddresses())
                        interfaceBuilder.addDnsServers(config.getInterface().getDnsServers())
                        interfaceBuilder.addDnsSearchDomains(config.getInterface().getDnsSearchDomains())
                        interfaceBuilder.setKeyPair(config.getInterface().getKeyPair())
                        config.getInterface().getListenPort().ifPresent { interfaceBuilder.setListenPort(it) }
                        config.getInterface().getMtu().ifPresent { interfaceBuilder.setMtu(it) }
                        config.getInterface().getJunkPacketCount().ifPresent { interfaceBuilder.setJunkPacketCount(it) }
                        config.getInterface().getJunkPacketMinSize().ifPresent { interfaceBuilder.setJunkPacketMinSize(it) }
                        config.getInterface().getJunkPacketMaxSize().ifPresent { interfaceBuilder.setJunkPacketMaxSize(it) }
                        config.getInterface().getInitPacketJunkSize().ifPresent { interfaceBuilder.setInitPacketJunkSize(it) }
                        config.getInterface().getResponsePacketJunkSize().ifPresent { interfaceBuilder.setResponsePacketJunkSize(it) }
                        config.getInterface().getInitPacketMagicHeader().ifPresent { interfaceBuilder.setInitPacketMagicHeader(it) }
                        config.getInterface().getResponsePacketMagicHeader().ifPresent { interfaceBuilder.setResponsePacketMagicHeader(it) }
                        config.getInterface().getUnderloadPacketMagicHeader().ifPresent { interfaceBuilder.setUnderloadPacketMagicHeader(it) }
                        config.getInterface().getTransportPacketMagicHeader().ifPresent { interfaceBuilder.setTransportPacketMagicHeader(it) }
                        // Both app lists are emptied first, then only the one for the chosen mode
                        // is filled, so the old selection never carries over.
                        interfaceBuilder.excludeApplications(emptyList<String>())
                        interfaceBuilder.includeApplications(emptyList<String>())
                        if (isExcluded) {
                            interfaceBuilder.excludeApplications(selectedApps.toList())
                            Log.d(TAG, "Added to excluded list for ${tunnel.name}: ${selectedApps.toList()}")
                        } else {
                            interfaceBuilder.includeApplications(selectedApps.toList())
                            Log.d(TAG, "Added to included list for ${tunnel.name}: ${selectedApps.toList()}")
                        }

                        // Peers carry over unchanged; only the interface differs.
                        val newConfig = Config.Builder()
                            .setInterface(interfaceBuilder.build())
                            .addPeers(config.getPeers())
                            .build()
                        // Tunnels are updated one after another. An exception stops the loop,
                        // leaves earlier tunnels with the new config and shows the error snackbar
                        // instead of the success one.
                        tunnel.setConfigAsync(newConfig)
                    }
                    val message = getString(if (isExcluded) R.string.apps_excluded else R.string.apps_included)
                    showSnackbar(message)
                } catch (e: Exception) {
                    Log.e(TAG, "Error applying app selection", e)
                    showSnackbar(getString(R.string.error_applying_apps))
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Sends up through the dispatcher, so it takes the same path as the back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.menu_action_edit -> {
                // The editor replaces the detail in the same container and is added to the stack,
                // which gives depth 2.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.detail_container, TunnelEditorFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
                return true
            }
            R.id.menu_action_select_apps -> {
                Log.d(TAG, "MainActivity menu_action_select_apps clicked")
                lifecycleScope.launch {
                    // Reads the stored knobs once, so the dialog opens with the list that matches
                    // the current mode.
                    val isExcluded = UserKnobs.globalApplicationsAreExcluded.first()
                    val selectedApps = if (!isExcluded) UserKnobs.globalIncludedApplications.first() else UserKnobs.globalExcludedApplications.first()
                    Log.d(TAG, "MainActivity menu_action_select_apps: globalAreExcluded=$isExcluded, globalAppsSize=${selectedApps.size}, apps=$selectedApps")
                    AppListDialogFragment.newInstance(ArrayList(selectedApps), isExcluded).apply {
                        setGlobalEditMode(true)
                        show(supportFragmentManager, null)
                    }
                }
                return true
            }
            R.id.menu_action_save -> {
                // Returning false leaves the item unhandled by the activity.
                return false
            }
            R.id.menu_action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?): Boolean {
        // Fragment transactions committed after the state is saved would throw, so the change is
        // reported as not handled.
        if (supportFragmentManager.isStateSaved)
            return false

        val backStackEntryCount = supportFragmentManager.backStackEntryCount

        if (newTunnel == null) {
            // No tunnel is selected, so the stack is popped at once, inclusive of the entry with
            // id 0.
            supportFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }

        // Depth 0 adds the detail; depth 1 already shows a detail and is left alone; depth 2 pops
        // the editor back to the detail. Any other depth changes nothing but still returns true.
        when (backStackEntryCount) {
            0 -> {
                supportFragmentManager.beginTransaction()
                    .add(R.id.detail_container, TunnelDetailFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
            }
            1 -> {
                // Do nothing
            }
            2 -> {
                supportFragmentManager.popBackStackImmediate()
            }
        }
        return true
    }

    fun showSnackbar(message: String) {
        // Anchored on the content root, so it shows whichever fragment is on screen.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "MainActivity"
    }

}
