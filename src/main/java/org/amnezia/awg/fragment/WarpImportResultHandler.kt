/*
 * Handles an import result by logging the message, dismissing the given snackbar, showing a fixed
 * success message whatever the message says, and re-enabling the fab. It then records the
 * generation time and reloads the tunnel list into the binding inside the fragment's lifecycle
 * coroutine.
 */
package org.amnezia.awg.fragment

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.util.UserKnobs

private const val TAG = "AmneziaWG/TunnelListFragment"

class WarpImportResultHandler(
    private val snackbar: Snackbar,
    private val fragment: TunnelListFragment,
) : (CharSequence) -> Unit {
    override fun invoke(message: CharSequence) {
        Log.d(TAG, "Tunnel import result: $message")
        snackbar.dismiss()
        fragment.showSnackbar(fragment.getString(R.string.warp_success))
        // Binding can be null once the view is gone, so each access uses null-safe calls.
        fragment.binding?.warpFab?.isEnabled = true
        fragment.lifecycleScope.launch {
            UserKnobs.setLastWarpGenerationTime(System.currentTimeMillis())
            Log.d(TAG, "Refreshing tunnel list...")
            val tunnels = Application.getTunnelManager().getTunnels()
            Log.d(TAG, "Current tunnels: ${tunnels.map { it.name }}")
            fragment.binding?.tunnels = tunnels
            // The adapter must be told to redraw because the binding received a new list.
            fragment.binding?.tunnelList?.adapter?.notifyDataSetChanged()
            Log.d(TAG, "Tunnel list refreshed")
        }
    }
}
