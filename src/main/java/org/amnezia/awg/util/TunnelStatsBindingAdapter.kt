/*
 * Binds live tunnel traffic and session-time readouts to a view through a three-attribute
 * data-binding adapter. While the tunnel is UP, a coroutine in the view's lifecycle scope polls
 * statistics once a second and writes the received and sent totals and the elapsed time into child
 * TextViews. The running Job is kept in the view's tag, so each rebind cancels the previous
 * poller. The session start time is persisted through UserKnobs so the clock keeps running across
 * rebinds, and it is cleared only on an explicit DOWN.
 */
package org.amnezia.awg.util

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel

object TunnelStatsBindingAdapter {
    private const val TAG = "TunnelStatsBinding"

    /**
     * Uses binary 1024 steps with two decimals, so 1536 becomes 1.50 KB and 1023 stays 1023 B;
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format("%.2f KB", bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    private fun formatDuration(millis: Long): String {
        // Hours don't wrap at 24: 90061000 ms (25 h 1 min 1 s) shows as "25:01:01".
        val hours = millis / (1000 * 60 * 60)
        val minutes = (millis / (1000 * 60)) % 60
        val seconds = (millis / 1000) % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Data binding calls this whenever any of the three bound values changes, and all three arrive
     * together, so this one method decides between starting a poller and resetting the readouts.
     */
    @JvmStatic
    @BindingAdapter("tunnelKeyForStats", "tunnelForStats", "tunnelStateForStats")
    fun updateTunnelStats(
        view: View,
        tunnelKey: String?,
        tunnel: ObservableTunnel?,
        tunnelState: Tunnel.State?
    ) {
        Log.d(TAG, "updateTunnelStats called for key: $tunnelKey, state: $tunnelState")

        // The layout must contain all three text views or the call does nothing; the status
        // indicator is optional and is null-checked where it is used.
        val rxText = view.findViewById<TextView>(R.id.rx_traffic) ?: return
        val txText = view.findViewById<TextView>(R.id.tx_traffic) ?: return
        val durationText = view.findViewById<TextView>(R.id.connection_time) ?: return
        val statusIndicator = view.findViewById<ImageView>(R.id.status_indicator)

        // Without a lifecycle owner there is no scope to host the poller, so the texts are left
        // untouched.
        val lifecycleOwner = ViewTreeLifecycleOwner.get(view) ?: return

        // Get current job from tag
        var statsJob = view.getTag(R.id.rx_traffic) as? Job

        // Any earlier poller is cancelled first, so repeated UP bindings never leave two loops
        // writing to the same views.
        if (tunnelKey != null && tunnel != null && tunnelState == Tunnel.State.UP) {
            statsJob?.cancel()

            statsJob = lifecycleOwner.lifecycleScope.launch {
                val currentSessionStartTime: Long
                // Reads the stored value once. A stored start means the session is already
                // running, so a rebind or a recreated view keeps counting from it instead of
                // restarting at zero.
                val storedStartTime = UserKnobs.getTunnelSessionStartTime(tunnelKey).first()

                if (storedStartTime != null) {
                    currentSessionStartTime = storedStartTime
                    Log.d(TAG, "Found start time for $tunnelKey: $currentSessionStartTime")
                } else {
                    currentSessionStartTime = System.currentTimeMillis()
                    UserKnobs.setTunnelSessionStartTime(tunnelKey, currentSessionStartTime)
                    Log.d(TAG, "No start time found for $tunnelKey, set new to: $currentSessionStartTime")
                }

                while (isActive) {
                    try {
                        val stats = tunnel.getStatisticsAsync()
                        rxText.text = rxText.context.getString(
                            R.string.rx_traffic_label,
                            formatBytes(stats.totalRx())
                        )
                        txText.text = txText.context.getString(
                            R.string.tx_traffic_label,
                            formatBytes(stats.totalTx())
                        )
                        // Elapsed time is the wall-clock difference, so a start stored 65000 ms
                        // ago shows 00:01:05.
                        val elapsedTime = System.currentTimeMillis() - currentSessionStartTime
                        durationText.text = durationText.context.getString(
                            R.string.connection_time_label,
                            formatDuration(elapsedTime)
                        )
                        Log.d(TAG, "Loop for $tunnelKey: currentSessionStartTime=$currentSessionStartTime, elapsed=$elapsedTime")

                        statusIndicator?.let {
                            // Uses the cumulative received total, so once any byte has arrived the
                            // indicator stays active for the rest of the session.
                            if (stats.totalRx() > 0) {
                                it.setImageResource(R.drawable.ic_status_indicator_active)
                            } else {
                                it.setImageResource(R.drawable.ic_status_indicator_inactive)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed read is logged, and the loop moves on to the next tick rather
                        // than ending the poller.
                        Log.e(TAG, "Error in stats loop for $tunnelKey", e)
                    }
                    // Sets the one-second poll period. It sits outside the try, so a cancellation
                    // thrown here ends the loop.
                    delay(1000)
                }
            }
            // Stores the job under the rx_traffic id as the tag key, which is how the next call on
            // this view finds and cancels it.
            view.setTag(R.id.rx_traffic, statsJob)
            statsJob.start()
        } else {
            // Tunnel is not UP, or the key or tunnel is missing.
            statsJob?.cancel()
            view.setTag(R.id.rx_traffic, null)

            // Clear the session start time only when the tunnel state is DOWN
            // and we have a tunnel key to clear.
            if (tunnelKey != null && tunnelState == Tunnel.State.DOWN) {
                Log.d(TAG, "Tunnel $tunnelKey is explicitly DOWN. Clearing start time.")
                lifecycleOwner.lifecycleScope.launch {
                    UserKnobs.clearTunnelSessionStartTime(tunnelKey)
                }
            } else {
                // For any other state, including null, the stored start is kept so that a later UP
                // resumes the same session clock.
                Log.d(TAG, "Tunnel $tunnelKey (state: $tunnelState) is not UP or not explicitly DOWN. Not clearing start time from UserKnobs.")
            }

            // Placeholders replace stale numbers whenever no poller is running.
            rxText.text = rxText.context.getString(R.string.rx_traffic_label, "--")
            txText.text = txText.context.getString(R.string.tx_traffic_label, "--")
            durationText.text = durationText.context.getString(R.string.connection_time_label, "--")
            statusIndicator?.setImageResource(R.drawable.ic_status_indicator_inactive)
        }
    }
}
