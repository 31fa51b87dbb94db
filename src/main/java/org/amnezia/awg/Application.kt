/*
 * Holds the app-wide objects and hands them out through static getters, which reach the single
 * instance through a weak reference set at construction. onCreate opens the settings preference
 * store, makes the tunnel manager and starts its setup on the main thread. It then probes for a
 * backend on an IO thread. The backend is a deferred value, so getBackend callers suspend until
 * the probe ends; the other getters assume onCreate has already run.
 */
package org.amnezia.awg

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.AwgQuickBackend
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.util.UpdateChecker

class Application : android.app.Application() {
    private val futureBackend = CompletableDeferred<Backend>()
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var tunnelManager: TunnelManager
    private lateinit var preferencesDataStore: DataStore<Preferences>

    init {
        weakSelf = WeakReference(this)
    }

    override fun onCreate() {
        super.onCreate()
        preferencesDataStore = PreferenceDataStoreFactory.create { preferencesDataStoreFile("settings") }
        tunnelManager = TunnelManager(this)
        coroutineScope.launch { tunnelManager.onCreate() }
        // Completing the deferred resumes every getBackend caller that suspended before the probe
        // finished.
        coroutineScope.launch(Dispatchers.IO) { futureBackend.complete(determineBackend()) }
        UpdateChecker.schedule(this)
    }

    // The kernel module's backend needs both the module and root; otherwise the userspace one runs.
    private fun determineBackend(): Backend {
        if (File("/sys/module/amneziawg").exists()) {
            try {
                val process = ProcessBuilder("su", "-c", "id -u").start()
                // Only an id of 0 printed through su counts as root. Any other output, or an su
                // that cannot be started, falls through to the userspace backend.
                if (process.inputStream.bufferedReader().readText().trim() == "0") return AwgQuickBackend(this)
            } catch (e: Exception) {
                Log.i(TAG, "No root, so the userspace backend runs", e)
            }
        }
        return GoBackend(this)
    }

    companion object {
        private const val TAG = "AmneziaWG/Application"
        private lateinit var weakSelf: WeakReference<Application>

        fun get(): Application = weakSelf.get()!!

        fun getTunnelManager() = get().tunnelManager

        suspend fun getBackend() = get().futureBackend.await()

        fun getPreferencesDataStore() = get().preferencesDataStore
    }
}
