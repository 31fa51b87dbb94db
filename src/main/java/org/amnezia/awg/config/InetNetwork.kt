/*
 * Holds an address and prefix length parsed from text and prints them back in the same form;
 * equality compares that printed form.
 */
package org.amnezia.awg.config

import java.net.Inet4Address
import java.net.InetAddress

/** An address with its prefix length, as in Address and AllowedIPs ("10.0.0.2/32"). */
class InetNetwork(val address: InetAddress, val mask: Int) {
    override fun toString() = "${address.hostAddress}/$mask"

    override fun equals(other: Any?) = other is InetNetwork && toString() == other.toString()

    override fun hashCode() = toString().hashCode()

    companion object {
        private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        /** Parses a numeric address only, so no name is ever looked up; null when it is not one. */
        fun parseAddress(text: String): InetAddress? {
            val bare = text.removePrefix("[").removeSuffix("]")
            // Only dotted IPv4 text, or text with a colon and nothing but letters, digits, colons,
            // dots and percent signs, reaches getByName. A host name is refused here instead of
            // being resolved.
            if (!IPV4.matches(bare) && !(bare.contains(':') && bare.all { it.isLetterOrDigit() || it in ":.%" }))
                return null
            return try {
                InetAddress.getByName(bare)
            } catch (e: Exception) {
                null
            }
        }

        fun parse(attribute: String, text: String): InetNetwork {
            val slash = text.lastIndexOf('/')
            val address = parseAddress(if (slash < 0) text else text.substring(0, slash))
            val max = if (address is Inet4Address) 32 else 128
            val mask = if (slash < 0) max else text.substring(slash + 1).toIntOrNull() ?: -1
            if (address == null || mask !in 0..max)
                throw BadConfigException(attribute, text, BadConfigException.Reason.INVALID_VALUE)
            return InetNetwork(address, mask)
        }
    }
}
