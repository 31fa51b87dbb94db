/*
 * Holds one peer's settings and writes them as config text or as the engine's settings. Build
 * fails without a public key, and every other value may be absent. The endpoint is kept as the
 * text given, checked only against the host:port pattern. The engine form turns its host into a
 * numeric address.
 */
package org.amnezia.awg.config

import java.net.InetAddress
import java.util.Optional

/** A [Peer] section: the remote end's key, the networks routed to it and where it is reached. */
class Peer private constructor(builder: Builder) {
    private val publicKey = builder.publicKey ?: throw BadConfigException("PublicKey", null, BadConfigException.Reason.MISSING_ATTRIBUTE)
    private val presharedKey = Optional.ofNullable(builder.presharedKey)
    private val allowedIps = builder.allowedIps.toSet()
    private val endpoint = Optional.ofNullable(builder.endpoint)
    private val persistentKeepalive = Optional.ofNullable(builder.persistentKeepalive)

    fun getAllowedIps() = allowedIps

    fun toWgQuickString() = buildString {
        if (allowedIps.isNotEmpty()) append("AllowedIPs = ${allowedIps.joinToString(", ")}\n")
        endpoint.ifPresent { append("Endpoint = $it\n") }
        persistentKeepalive.ifPresent { append("PersistentKeepalive = $it\n") }
        presharedKey.ifPresent { append("PresharedKey = ${it.toBase64()}\n") }
        append("PublicKey = ${publicKey.toBase64()}\n")
    }

    /** The engine's settings for this peer; a named endpoint is resolved to its address here. */
    fun toAwgUserspaceString() = buildString {
        append("public_key=${publicKey.toHex()}\n")
        presharedKey.ifPresent { append("preshared_key=${it.toHex()}\n") }
        endpoint.ifPresent {
            // parse stores only an endpoint that matches ENDPOINT, so this match is expected to
            // succeed.
            val match = ENDPOINT.matchEntire(it)!!
            // For a host name, getByName can do a DNS lookup, so writing this form may block, and
            // it throws UnknownHostException for a name that does not resolve.
            val address = InetAddress.getByName(match.groupValues[1].removePrefix("[").removeSuffix("]"))
            // IPv6 addresses go back into brackets so the port stays separable, as in
            // [fd00::1]:51820.
            val host = address.hostAddress.let { a -> if (a.contains(':')) "[$a]" else a }
            append("endpoint=$host:${match.groupValues[2]}\n")
        }
        persistentKeepalive.ifPresent { append("persistent_keepalive_interval=$it\n") }
        append("replace_allowed_ips=true\n")
        for (ip in allowedIps) append("allowed_ip=$ip\n")
    }

    override fun equals(other: Any?) = other is Peer && toWgQuickString() == other.toWgQuickString()

    override fun hashCode() = toWgQuickString().hashCode()

    class Builder {
        internal var publicKey: Key? = null
        internal var presharedKey: Key? = null
        internal val allowedIps = LinkedHashSet<InetNetwork>()
        internal var endpoint: String? = null
        internal var persistentKeepalive: Int? = null

        internal fun parse(attribute: String, value: String) {
            when (attribute.lowercase()) {
                "publickey" -> publicKey = Key.fromBase64(attribute, value)
                "presharedkey" -> presharedKey = Key.fromBase64(attribute, value)
                "allowedips" -> Interface.splitList(value).mapTo(allowedIps) { InetNetwork.parse(attribute, it) }
                "endpoint" -> endpoint = value.takeIf { ENDPOINT.matchEntire(it)?.groupValues?.get(2)?.toInt() in 0..65535 }
                    ?: throw BadConfigException(attribute, value, BadConfigException.Reason.INVALID_VALUE)
                "persistentkeepalive" -> persistentKeepalive = Interface.parseInt(attribute, value)
                else -> throw BadConfigException(attribute, null, BadConfigException.Reason.UNKNOWN_ATTRIBUTE)
            }
        }

        fun build() = Peer(this)
    }

    companion object {
        /**
         * The host is a bracketed IPv6 address or text without colons, brackets or spaces.
         * "[fd00::1]:51820" and "vpn.example:51820" match, but a bare IPv6 address does not.
         */
        private val ENDPOINT = Regex("""(\[[^\]]+]|[^:\[\]\s]+):(\d{1,5})""")
    }
}
