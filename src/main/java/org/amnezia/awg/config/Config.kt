/*
 * Parses config text line by line into builders for one interface and any number of peers. The
 * result is written back either as sectioned config text or as the engine's flat key=value
 * settings. A peer is closed and added at each new section header and at the end of the text, so
 * peers keep their text order. Equality and hash code compare the written text, so configs that
 * differ only in comments, spacing or attribute-name case are equal.
 */
package org.amnezia.awg.config

import java.io.InputStream

/** A whole tunnel config: one interface and its peers, read from and written as config text. */
class Config private constructor(private val iface: Interface, private val peers: List<Peer>) {
    fun getInterface() = iface
    fun getPeers() = peers

    fun toWgQuickString() = buildString {
        append("[Interface]\n").append(iface.toWgQuickString())
        for (peer in peers) append("\n[Peer]\n").append(peer.toWgQuickString())
    }

    fun toAwgUserspaceString() = buildString {
        append(iface.toAwgUserspaceString()).append("replace_peers=true\n")
        for (peer in peers) append(peer.toAwgUserspaceString())
    }

    override fun equals(other: Any?) = other is Config && toWgQuickString() == other.toWgQuickString()

    override fun hashCode() = toWgQuickString().hashCode()

    class Builder {
        private var iface: Interface? = null
        private val peers = ArrayList<Peer>()

        fun setInterface(iface: Interface) = apply { this.iface = iface }
        fun addPeers(peers: Collection<Peer>) = apply { this.peers.addAll(peers) }
        fun build() = Config(iface ?: throw BadConfigException("[Interface]", null, BadConfigException.Reason.MISSING_ATTRIBUTE), peers)
    }

    companion object {
        fun parse(stream: InputStream) = parse(stream.bufferedReader().use { it.readText() })

        fun parse(text: String): Config {
            val builder = Builder()
            var iface: Interface.Builder? = null
            var peer: Peer.Builder? = null
            for (raw in text.lines()) {
                // Anything from # onward is a comment, and lines left blank are skipped.
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[")) {
                    peer?.let { builder.addPeers(listOf(it.build())) }
                    peer = null
                    // Headers match in any case. A repeated [Interface] keeps filling the same
                    // builder, while each [Peer] starts a new one.
                    when (line.lowercase()) {
                        "[interface]" -> iface = iface ?: Interface.Builder()
                        "[peer]" -> peer = Peer.Builder()
                        else -> throw BadConfigException(line, null, BadConfigException.Reason.UNKNOWN_ATTRIBUTE)
                    }
                    continue
                }
                // A line without = is refused. Otherwise it splits at the first =, so "PublicKey =
                // abc=" keeps the padding in its value "abc=".
                val attribute = line.substringBefore('=').trim()
                val value = line.substringAfter('=', "").trim()
                // After a [Peer] header every line goes to that peer, and lines before any header
                // are refused.
                when {
                    !line.contains('=') -> throw BadConfigException(line, null, BadConfigException.Reason.UNKNOWN_ATTRIBUTE)
                    peer != null -> peer.parse(attribute, value)
                    iface != null -> iface.parse(attribute, value)
                    else -> throw BadConfigException(attribute, null, BadConfigException.Reason.UNKNOWN_ATTRIBUTE)
                }
            }
            peer?.let { builder.addPeers(listOf(it.build())) }
            return builder.setInterface((iface ?: throw BadConfigException("[Interface]", null, BadConfigException.Reason.MISSING_ATTRIBUTE)).build()).build()
        }
    }
}
