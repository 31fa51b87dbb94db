/*
 * Runs tunnels through shell commands under su. setState writes the config to a per-tunnel file in
 * the cache directory and runs awg-quick on it, and getStatistics sums the transfer counters that
 * awg prints. The running set records which tunnel names were brought up, so the next setState
 * knows to take them down first. It changes only under the object's lock.
 */
package org.amnezia.awg.backend

import android.content.Context
import java.io.File
import org.amnezia.awg.config.Config

/**
 * The kernel-module backend: tunnels are brought up and down by awg-quick run as root, from the
 * config written to a file of the app's own.
 */
class AwgQuickBackend(private val context: Context) : Backend {
    private val running = HashSet<String>()

    override val version: String
        get() = File("/sys/module/amneziawg/version").readText().trim()

    override fun getStatistics(tunnel: Tunnel): Statistics {
        var rx = 0L
        var tx = 0L
        // Each line is "<peer key>\t<received>\t<sent>".
        for (line in root("awg show ${tunnel.name} transfer").lines()) {
            val fields = line.split('\t')
            if (fields.size == 3) {
                rx += fields[1].toLong()
                tx += fields[2].toLong()
            }
        }
        return Statistics(rx, tx)
    }

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val file = File(context.cacheDir, "${tunnel.name}.conf")
        // A tunnel that is already up is always taken down first, so asking for UP again restarts
        // it with the new config.
        if (tunnel.name in running) {
            root("awg-quick down '${file.absolutePath}'")
            running.remove(tunnel.name)
        }
        if (state == Tunnel.State.UP) {
            file.writeText((config ?: throw IllegalArgumentException("No config for ${tunnel.name}")).toWgQuickString())
            root("awg-quick up '${file.absolutePath}'")
            running.add(tunnel.name)
        }
        return if (tunnel.name in running) Tunnel.State.UP else Tunnel.State.DOWN
    }

    private fun root(command: String): String {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // A nonzero exit throws, with the merged output and error text as the message.
        if (process.waitFor() != 0) throw IllegalStateException("$command failed: $output")
        return output
    }
}
