/*
 * Wraps an Interface.Builder as a (Long) -> Unit that sets the underload packet magic header.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.config.Interface

class SetUnderloadPacketMagicHeader(
    private val builder: Interface.Builder,
) : (Long) -> Unit {
    override fun invoke(long: Long) {
        builder.setUnderloadPacketMagicHeader(long)
    }
}
