/*
 * Wraps an Interface.Builder as an (Int) -> Unit that sets the junk packet count.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.config.Interface

class SetJunkPacketCount(
    private val builder: Interface.Builder,
) : (Int) -> Unit {
    override fun invoke(int: Int) {
        builder.setJunkPacketCount(int)
    }
}
