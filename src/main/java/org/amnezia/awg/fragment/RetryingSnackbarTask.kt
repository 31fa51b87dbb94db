/*
 * Pauses WARP generation for one minute behind a snackbar on the tunnel list, then calls
 * TunnelListFragment.generateWarpTunnel again.
 */
package org.amnezia.awg.fragment

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay
import org.amnezia.awg.R

class RetryingSnackbarTask(
    private val fragment: TunnelListFragment,
) {
    /**
     * Shows an indefinite snackbar for 60 seconds, dismisses it, then retries generation. The
     * binding must be non-null on entry.
     */
    suspend fun run() {
        val retryingSnackbar =
            Snackbar
                .make(
                    fragment.binding!!.mainContainer,
                    fragment.getString(R.string.retrying_in_a_minute),
                    Snackbar.LENGTH_INDEFINITE,
                ).setAnchorView(fragment.binding!!.warpFab)
                .apply { show() }
        // If the calling coroutine is cancelled during the delay, the snackbar is not dismissed
        // and generation is not retried.
        delay(60_000L)
        retryingSnackbar.dismiss()
        // generateWarpTunnel returns early if the view has been destroyed by now.
        fragment.generateWarpTunnel()
    }
}
