/*
 * GoBackend calls onStateChange on a tunnel it displaces to bring up another.
 */
package org.amnezia.awg.backend

/** A tunnel as a backend sees it: a name, and a callback for state changes it makes itself. */
interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
