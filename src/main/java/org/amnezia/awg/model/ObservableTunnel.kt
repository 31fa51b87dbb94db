/*
 * Wraps one tunnel for data binding. The state and config it holds are what the manager last
 * applied. Every change request goes through TunnelManager, which then calls onStateChanged or
 * onConfigChanged with the outcome, and only a state change notifies observers.
 */
package org.amnezia.awg.model

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import org.amnezia.awg.BR
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.databinding.Keyed

/** A tunnel that the list binds to: its state is observable, its work goes through the manager. */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    config: Config,
) : BaseObservable(), Keyed<String>, Tunnel {
    override val key
        get() = name

    @get:Bindable
    var state = Tunnel.State.DOWN
        private set

    var config = config
        private set

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    internal fun onStateChanged(state: Tunnel.State): Tunnel.State {
        this.state = state
        // Without this notification, bound views such as the row's switch keep showing the old
        // state.
        notifyPropertyChanged(BR.state)
        return state
    }

    internal fun onConfigChanged(config: Config): Config {
        this.config = config
        return config
    }

    /**
     * Asking for the state the tunnel already has returns at once, without reaching the manager or
     * the backend.
     */
    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State =
        if (state != this.state) manager.setTunnelState(this, state) else this.state

    suspend fun getConfigAsync(): Config = config

    suspend fun setConfigAsync(config: Config): Config =
        if (config != this.config) manager.setTunnelConfig(this, config) else this.config

    suspend fun getStatisticsAsync(): Statistics = manager.getTunnelStatistics(this)
}
