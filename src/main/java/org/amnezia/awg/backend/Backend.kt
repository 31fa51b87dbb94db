/*
 * The contract both backends meet; Application picks one at startup, and every tunnel change goes
 * through its setState.
 */
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

/** What turns tunnels up and down and reads their traffic counters. */
interface Backend {
    val version: String

    fun getStatistics(tunnel: Tunnel): Statistics

    /** Brings [tunnel] to [state] with [config] and returns the state it is in afterwards. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
}
