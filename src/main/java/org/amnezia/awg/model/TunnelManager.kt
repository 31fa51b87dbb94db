/*
 * Loads, creates and updates tunnels, each kept as wg-quick text in a file under the app's files
 * dir and held in one list sorted by name. onCreate must run first: it parses the files off the
 * main thread, fills the list and then completes the deferred, so getTunnels and create suspend
 * until loading ends. State and config changes go to the backend on Dispatchers.IO, and the result
 * is then pushed back into the ObservableTunnel.
 */
package org.amnezia.awg.model

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.databinding.ObservableKeyedArrayList

/** Keeps the tunnels, each stored as `<name>.conf` in the app's files dir, sorted by name. */
class TunnelManager(private val context: Context) {
    private val tunnels = CompletableDeferred<ObservableKeyedArrayList<String, ObservableTunnel>>()
    private val tunnelMap = ObservableKeyedArrayList<String, ObservableTunnel>()

    private fun file(name: String) = File(context.filesDir, "$name.conf")

    private fun addToList(name: String, config: Config): ObservableTunnel {
        val tunnel = ObservableTunnel(this, name, config)
        // Inserts before the first name that sorts after the new one, or appends if there is none:
        // adding beta to [alpha, gamma] gives index 1. Names compare by character code, so
        // uppercase names sort before lowercase ones.
        val index = tunnelMap.indexOfFirst { it.name > name }
        tunnelMap.add(if (index < 0) tunnelMap.size else index, tunnel)
        return tunnel
    }

    /** Reads the stored tunnels once; [getTunnels] waits for it. */
    suspend fun onCreate() {
        val loaded = withContext(Dispatchers.IO) {
            // A file that fails to parse is logged and skipped, so one bad file never stops the
            // others from loading.
            context.fileList().filter { it.endsWith(".conf") }.mapNotNull { fileName ->
                val name = fileName.removeSuffix(".conf")
                try {
                    name to Config.parse(file(name).inputStream())
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to load $fileName", e)
                    null
                }
            }
        }
        for ((name, config) in loaded) addToList(name, config)
        tunnels.complete(tunnelMap)
    }

    suspend fun getTunnels() = tunnels.await()

    suspend fun create(name: String, config: Config): ObservableTunnel {
        if (!NAME.matches(name)) throw IllegalArgumentException(context.getString(R.string.tunnel_error_invalid_name, name))
        if (getTunnels().containsKey(name)) throw IllegalArgumentException(context.getString(R.string.tunnel_error_already_exists, name))
        // The file is written before the tunnel joins the list, so a failed write leaves no listed
        // tunnel.
        withContext(Dispatchers.IO) { file(name).writeText(config.toWgQuickString()) }
        return addToList(name, config)
    }

    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        withContext(Dispatchers.IO) {
            // A running tunnel gets the new config first; if the backend throws, the file and the
            // held config stay as they were.
            if (tunnel.state == Tunnel.State.UP) Application.getBackend().setState(tunnel, Tunnel.State.UP, config)
            file(tunnel.name).writeText(config.toWgQuickString())
        }
        return tunnel.onConfigChanged(config)
    }

    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        val backend = Application.getBackend()
        // The tunnel takes the state the backend returns, not the one requested.
        val newState = withContext(Dispatchers.IO) { backend.setState(tunnel, state, tunnel.config) }
        return tunnel.onStateChanged(newState)
    }

    suspend fun getTunnelStatistics(tunnel: ObservableTunnel): Statistics {
        val backend = Application.getBackend()
        return withContext(Dispatchers.IO) { backend.getStatistics(tunnel) }
    }

    companion object {
        private const val TAG = "AmneziaWG/TunnelManager"

        // A tunnel's name is also its file's and its network interface's name.
        private val NAME = Regex("[a-zA-Z0-9_=+.-]{1,15}")
    }
}
