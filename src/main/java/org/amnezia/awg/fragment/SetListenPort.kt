/*
 * Wraps an Interface.Builder as an (Int) -> Unit that sets the listen port.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.config.Interface

class SetListenPort(
    private val builder: Interface.Builder,
) : (Int) -> Unit {
    override fun invoke(int: Int) {
        builder.setListenPort(int)
    }
}
