/*
 * Shows the tunnels in the list layout's RecyclerView and handles importing a config file,
 * generating a WARP tunnel and switching tunnels on or off. The binding exists from onCreateView
 * to onDestroyView; showSnackbar and generateWarpTunnel return early when it is null. The row
 * handler gives each row this fragment, so its switch calls setTunnelState. That may detour
 * through the VPN permission activity, holding the tunnel in pendingTunnel, before
 * setTunnelStateWithPermissionsResult changes the state.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.activity.BaseActivity
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.databinding.ObservableKeyedRecyclerViewAdapter
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.databinding.TunnelListItemBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.ErrorMessages

/** The tunnel list, with the buttons that import a config file and generate a WARP tunnel. */
class TunnelListFragment : Fragment() {
    /**
     * Public so RetryingSnackbarTask can anchor its snackbar; null after onDestroyView.
     */
    var binding: TunnelListFragmentBinding? = null
    /**
     * A single slot: a second permission request made before the first result arrives replaces the
     * tunnel waiting here.
     */
    private var pendingTunnel: ObservableTunnel? = null

    /**
     * Registered in a field initializer, before the fragment starts, as registerForActivityResult
     * requires.
     */
    private val pickConfigFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importFile(uri)
    }

    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val tunnel = pendingTunnel ?: return@registerForActivityResult
        pendingTunnel = null
        // RESULT_OK means consent was given, so the state is set directly without asking again.
        if (result.resultCode == Activity.RESULT_OK) setTunnelStateWithPermissionsResult(tunnel, true)
        else showSnackbar(getString(R.string.vpn_not_authorized_error))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = TunnelListFragmentBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.fragment = this
        // Each bound row gets this fragment as its switch target, and a click on the row makes the
        // tunnel BaseActivity's selected tunnel.
        binding.rowConfigurationHandler = ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler { row: TunnelListItemBinding, tunnel: ObservableTunnel, _ ->
            row.fragment = this
            row.root.setOnClickListener { (activity as? BaseActivity)?.selectedTunnel = tunnel }
        }
        binding.createFab.setOnClickListener { pickConfigFile.launch("*/*") }
        binding.warpFab.setOnClickListener { generateWarpTunnel() }
        // Applies the fragment and handler now, before the tunnel list arrives.
        binding.executePendingBindings()
        // Reads binding through the property again, because the view may be destroyed before
        // getTunnels returns; the assignment is then skipped.
        lifecycleScope.launch { this@TunnelListFragment.binding?.tunnels = Application.getTunnelManager().getTunnels() }
        return binding.root
    }

    override fun onDestroyView() {
        // Clearing the binding makes showSnackbar and generateWarpTunnel skip work that finishes
        // after the view is gone.
        binding = null
        super.onDestroyView()
    }

    fun showSnackbar(message: String) {
        val binding = binding ?: return
        // Anchored to createFab so the snackbar sits above the button instead of covering it.
        Snackbar.make(binding.mainContainer, message, Snackbar.LENGTH_LONG).setAnchorView(binding.createFab).show()
    }

    /** Creates a tunnel from config text; the result is the message to show. */
    private suspend fun importTunnel(name: String, configText: String): String {
        // Parsing runs on the Default dispatcher. Parse and create failures propagate to the
        // caller, which turns them into a message.
        val config = withContext(Dispatchers.Default) { Config.parse(configText) }
        Application.getTunnelManager().create(name, config)
        return getString(R.string.tunnel_import_success, name)
    }

    private fun importFile(uri: Uri) {
        lifecycleScope.launch {
            val resolver = requireContext().contentResolver
            // Uses the provider's display name. With no cursor or no row, it falls back to the
            // URI's last segment after its final slash.
            val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
            // Only an exact ".conf" ending is removed: "home.conf" gives "home", but "home.CONF"
            // stays whole.
            val name = fileName.removeSuffix(".conf")
            val message = try {
                // The read runs on the IO dispatcher. A null stream fails the assertion and is
                // caught below like any other read error.
                val text = withContext(Dispatchers.IO) { resolver.openInputStream(uri)!!.bufferedReader().use { it.readText() } }
                importTunnel(name, text)
            } catch (e: Exception) {
                getString(R.string.tunnel_import_error, name, ErrorMessages[e])
            }
            showSnackbar(message)
        }
    }

    fun generateWarpTunnel() {
        val binding = binding ?: return
        // Disabled at once, so taps during generation start no second run.
        binding.warpFab.isEnabled = false
        val snackbar = Snackbar.make(binding.mainContainer, getString(R.string.warp_generating), Snackbar.LENGTH_INDEFINITE)
            .setAnchorView(binding.warpFab).apply { show() }
        lifecycleScope.launch {
            val message = try {
                // Generation and import failures both land in the catch below.
                val (name, configText) = WarpGenerator.generateWarpConfig()
                importTunnel(name, configText)
            } catch (e: Exception) {
                snackbar.dismiss()
                showSnackbar(getString(R.string.warp_error, ErrorMessages[e]))
                // After the retry task's minute, generateWarpTunnel runs again and disables the
                // button anew; this coroutine then ends without the result handler.
                RetryingSnackbarTask(this@TunnelListFragment).run()
                return@launch
            }
            // Reached only on success; the handler gets the progress snackbar, which is still
            // showing.
            WarpImportResultHandler(snackbar, this@TunnelListFragment)(message)
        }
    }

    /** Called by a row's switch: turning a tunnel on first asks for the VPN permission if needed. */
    fun setTunnelState(view: View, checked: Boolean) {
        // findBinding climbs from the switch to the row's binding. A view outside any row, or a
        // row without an item, does nothing.
        val tunnel = DataBindingUtil.findBinding<TunnelListItemBinding>(view)?.item ?: return
        lifecycleScope.launch {
            // Only GoBackend needs VpnService consent, and turning a tunnel off never asks.
            if (checked && Application.getBackend() is GoBackend) {
                // prepare returns null when consent is already in place, and otherwise an intent
                // that opens the consent screen.
                val intent = VpnService.prepare(requireContext())
                if (intent != null) {
                    pendingTunnel = tunnel
                    vpnPermission.launch(intent)
                    return@launch
                }
            }
            setTunnelStateWithPermissionsResult(tunnel, checked)
        }
    }

    private fun setTunnelStateWithPermissionsResult(tunnel: ObservableTunnel, checked: Boolean) {
        lifecycleScope.launch {
            try {
                // Any Throwable from the state change becomes a snackbar naming the error.
                tunnel.setStateAsync(if (checked) Tunnel.State.UP else Tunnel.State.DOWN)
            } catch (e: Throwable) {
                showSnackbar(getString(R.string.error_toggle, ErrorMessages[e]))
            }
        }
    }
}
