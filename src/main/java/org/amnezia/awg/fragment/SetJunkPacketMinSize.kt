/*
 * Wraps an Interface.Builder as an (Int) -> Unit that sets the junk packet minimum size.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.config.Interface

class SetJunkPacketMinSize(
    private val builder: Interface.Builder,
) : (Int) -> Unit {
    override fun invoke(int: Int) {
        builder.setJunkPacketMinSize(int)
    }
}
