/*
 * Wraps an Interface.Builder as an (Int) -> Unit that sets the MTU.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.config.Interface

class SetMtu(
    private val builder: Interface.Builder,
) : (Int) -> Unit {
    override fun invoke(int: Int) {
        builder.setMtu(int)
    }
}
