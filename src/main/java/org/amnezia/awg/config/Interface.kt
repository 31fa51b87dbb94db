/*
 * Collects interface settings in a mutable builder and checks them once when built. They are
 * written in two forms: config text with names such as Address and Jc, and the engine's settings
 * with lowercase names and a hex key. The built object copies the builder's lists into sets and
 * wraps each single value in an Optional, so later builder changes never reach it. Builder.parse
 * is the entry point that Config.parse feeds line by line, and it rejects any attribute it does
 * not know.
 */
package org.amnezia.awg.config

import java.net.InetAddress
import java.util.Optional

/** The [Interface] section: this device's addresses, DNS, key, ports and obfuscation values. */
class Interface private constructor(builder: Builder) {
    /**
     * toSet keeps insertion order, so the written text lists entries in the order they were read.
     */
    private val addresses = builder.addresses.toSet()
    private val dnsServers = builder.dnsServers.toSet()
    private val dnsSearchDomains = builder.dnsSearchDomains.toSet()
    private val excludedApplications = builder.excludedApplications.toSet()
    private val includedApplications = builder.includedApplications.toSet()
    /**
     * A missing private key is the only thing that makes build throw.
     */
    private val keyPair = builder.keyPair ?: throw BadConfigException("PrivateKey", null, BadConfigException.Reason.MISSING_ATTRIBUTE)
    /**
     * A value never set stays an empty Optional and is left out of the written text.
     */
    private val listenPort = Optional.ofNullable(builder.listenPort)
    private val mtu = Optional.ofNullable(builder.mtu)
    private val junkPacketCount = Optional.ofNullable(builder.junkPacketCount)
    private val junkPacketMinSize = Optional.ofNullable(builder.junkPacketMinSize)
    private val junkPacketMaxSize = Optional.ofNullable(builder.junkPacketMaxSize)
    private val initPacketJunkSize = Optional.ofNullable(builder.initPacketJunkSize)
    private val responsePacketJunkSize = Optional.ofNullable(builder.responsePacketJunkSize)
    private val initPacketMagicHeader = Optional.ofNullable(builder.initPacketMagicHeader)
    private val responsePacketMagicHeader = Optional.ofNullable(builder.responsePacketMagicHeader)
    private val underloadPacketMagicHeader = Optional.ofNullable(builder.underloadPacketMagicHeader)
    private val transportPacketMagicHeader = Optional.ofNullable(builder.transportPacketMagicHeader)

    fun getAddresses() = addresses
    fun getDnsServers() = dnsServers
    fun getDnsSearchDomains() = dnsSearchDomains
    fun getExcludedApplications() = excludedApplications
    fun getIncludedApplications() = includedApplications
    fun getKeyPair() = keyPair
    fun getListenPort() = listenPort
    fun getMtu() = mtu
    fun getJunkPacketCount() = junkPacketCount
    fun getJunkPacketMinSize() = junkPacketMinSize
    fun getJunkPacketMaxSize() = junkPacketMaxSize
    fun getInitPacketJunkSize() = initPacketJunkSize
    fun getResponsePacketJunkSize() = responsePacketJunkSize
    fun getInitPacketMagicHeader() = initPacketMagicHeader
    fun getResponsePacketMagicHeader() = responsePacketMagicHeader
    fun getUnderloadPacketMagicHeader() = underloadPacketMagicHeader
    fun getTransportPacketMagicHeader() = transportPacketMagicHeader

    private fun numbers() = listOf(
        "Jc" to junkPacketCount, "Jmin" to junkPacketMinSize, "Jmax" to junkPacketMaxSize,
        "S1" to initPacketJunkSize, "S2" to responsePacketJunkSize,
        "H1" to initPacketMagicHeader, "H2" to responsePacketMagicHeader,
        "H3" to underloadPacketMagicHeader, "H4" to transportPacketMagicHeader,
    )

    fun toWgQuickString() = buildString {
        if (addresses.isNotEmpty()) append("Address = ${addresses.joinToString(", ")}\n")
        val dns = dnsServers.map { it.hostAddress } + dnsSearchDomains
        if (dns.isNotEmpty()) append("DNS = ${dns.joinToString(", ")}\n")
        if (excludedApplications.isNotEmpty()) append("ExcludedApplications = ${excludedApplications.joinToString(", ")}\n")
        if (includedApplications.isNotEmpty()) append("IncludedApplications = ${includedApplications.joinToString(", ")}\n")
        listenPort.ifPresent { append("ListenPort = $it\n") }
        mtu.ifPresent { append("MTU = $it\n") }
        // The private key is always written, since build refuses an interface without one.
        append("PrivateKey = ${keyPair.privateKey.toBase64()}\n")
        for ((name, value) in numbers()) value.ifPresent { append("$name = $it\n") }
    }

    /** The engine's settings for this interface: its key as hex, the port and the obfuscation values. */
    fun toAwgUserspaceString() = buildString {
        // Addresses, DNS, MTU and the application lists are not part of the engine settings;
        // GoBackend passes them to the VPN service builder instead.
        append("private_key=${keyPair.privateKey.toHex()}\n")
        listenPort.ifPresent { append("listen_port=$it\n") }
        for ((name, value) in numbers()) value.ifPresent { append("${name.lowercase()}=$it\n") }
    }

    /**
     * Interfaces are equal when their config text matches, so the same addresses in a different
     * order make them unequal.
     */
    override fun equals(other: Any?) = other is Interface && toWgQuickString() == other.toWgQuickString()

    override fun hashCode() = toWgQuickString().hashCode()

    class Builder {
        // Each list is a LinkedHashSet, so a repeated entry is kept once, at its first position.
        internal val addresses = LinkedHashSet<InetNetwork>()
        internal val dnsServers = LinkedHashSet<InetAddress>()
        internal val dnsSearchDomains = LinkedHashSet<String>()
        internal val excludedApplications = LinkedHashSet<String>()
        internal val includedApplications = LinkedHashSet<String>()
        // Single values stay null until set, and setting the same attribute a second time
        // overwrites the first.
        internal var keyPair: KeyPair? = null
        internal var listenPort: Int? = null
        internal var mtu: Int? = null
        internal var junkPacketCount: Int? = null
        internal var junkPacketMinSize: Int? = null
        internal var junkPacketMaxSize: Int? = null
        internal var initPacketJunkSize: Int? = null
        internal var responsePacketJunkSize: Int? = null
        // Headers are Long because their range runs up to 0xFFFFFFFF, past Int's maximum.
        internal var initPacketMagicHeader: Long? = null
        internal var responsePacketMagicHeader: Long? = null
        internal var underloadPacketMagicHeader: Long? = null
        internal var transportPacketMagicHeader: Long? = null

        fun addAddresses(addresses: Collection<InetNetwork>) = apply { this.addresses.addAll(addresses) }
        fun addDnsServers(dnsServers: Collection<InetAddress>) = apply { this.dnsServers.addAll(dnsServers) }
        fun addDnsSearchDomains(domains: Collection<String>) = apply { dnsSearchDomains.addAll(domains) }
        fun excludeApplications(applications: Collection<String>) = apply { excludedApplications.addAll(applications) }
        fun includeApplications(applications: Collection<String>) = apply { includedApplications.addAll(applications) }
        fun setKeyPair(keyPair: KeyPair) = apply { this.keyPair = keyPair }
        fun setListenPort(listenPort: Int) = apply { this.listenPort = listenPort }
        fun setMtu(mtu: Int) = apply { this.mtu = mtu }
        fun setJunkPacketCount(count: Int) = apply { junkPacketCount = count }
        fun setJunkPacketMinSize(size: Int) = apply { junkPacketMinSize = size }
        fun setJunkPacketMaxSize(size: Int) = apply { junkPacketMaxSize = size }
        fun setInitPacketJunkSize(size: Int) = apply { initPacketJunkSize = size }
        fun setResponsePacketJunkSize(size: Int) = apply { responsePacketJunkSize = size }
        fun setInitPacketMagicHeader(header: Long) = apply { initPacketMagicHeader = header }
        fun setResponsePacketMagicHeader(header: Long) = apply { responsePacketMagicHeader = header }
        fun setUnderloadPacketMagicHeader(header: Long) = apply { underloadPacketMagicHeader = header }
        fun setTransportPacketMagicHeader(header: Long) = apply { transportPacketMagicHeader = header }

        /** Adds DNS entries: numeric addresses are servers, anything else is a search domain. */
        fun parseDns(entries: Collection<String>) = apply {
            for (entry in entries)
                // parseAddress gives null for anything not numeric, and the elvis then stores that
                // entry as a search domain; numeric entries go to the servers.
                InetNetwork.parseAddress(entry)?.let { dnsServers.add(it) } ?: dnsSearchDomains.add(entry)
        }

        internal fun parse(attribute: String, value: String) {
            when (attribute.lowercase()) {
                "address" -> addAddresses(splitList(value).map { InetNetwork.parse(attribute, it) })
                "dns" -> parseDns(splitList(value))
                "excludedapplications" -> excludeApplications(splitList(value))
                "includedapplications" -> includeApplications(splitList(value))
                "listenport" -> setListenPort(parseInt(attribute, value))
                "mtu" -> setMtu(parseInt(attribute, value))
                "privatekey" -> setKeyPair(KeyPair(Key.fromBase64(attribute, value)))
                "jc", "junkpacketcount" -> setJunkPacketCount(parseInt(attribute, value))
                "jmin", "junkpacketminsize" -> setJunkPacketMinSize(parseInt(attribute, value))
                "jmax", "junkpacketmaxsize" -> setJunkPacketMaxSize(parseInt(attribute, value))
                "s1" -> setInitPacketJunkSize(parseInt(attribute, value))
                "s2" -> setResponsePacketJunkSize(parseInt(attribute, value))
                "h1" -> setInitPacketMagicHeader(parseHeader(attribute, value))
                "h2" -> setResponsePacketMagicHeader(parseHeader(attribute, value))
                "h3" -> setUnderloadPacketMagicHeader(parseHeader(attribute, value))
                "h4" -> setTransportPacketMagicHeader(parseHeader(attribute, value))
                else -> throw BadConfigException(attribute, null, BadConfigException.Reason.UNKNOWN_ATTRIBUTE)
            }
        }

        fun build() = Interface(this)
    }

    /**
     * Shared with Peer's parser. parseInt and parseHeader trim first and throw for text outside
     * their ranges: -1, or 3000000000, which is past Int's range, for parseInt, and 4294967296 for
     * parseHeader.
     */
    companion object {
        /**
         * Empty entries are dropped, so "a, ,b," gives [a, b] and an empty value gives an empty
         * list.
         */
        internal fun splitList(value: String) = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /** A count, size or port: a whole number from 0. */
        fun parseInt(attribute: String, value: String): Int =
            value.trim().toIntOrNull()?.takeIf { it >= 0 }
                ?: throw BadConfigException(attribute, value, BadConfigException.Reason.INVALID_VALUE)

        /** A magic header: an unsigned 32-bit value. */
        fun parseHeader(attribute: String, value: String): Long =
            value.trim().toLongOrNull()?.takeIf { it in 0..0xFFFFFFFFL }
                ?: throw BadConfigException(attribute, value, BadConfigException.Reason.INVALID_VALUE)
    }
}
