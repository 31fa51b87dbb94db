/*
 * Runs at most one tunnel in the native engine. setState tears down whatever runs, then turnUp has
 * the VPN service build a TUN device from the config. Its descriptor and the settings text go to
 * the engine, which returns a handle. The current tunnel and handle, with -1 meaning none, change
 * only under the object's lock. The service comes through a static future that its onCreate
 * completes and its onDestroy replaces, so a backend can wait for it.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.amnezia.awg.config.Config

/**
 * The userspace backend: the VPN service gives a TUN device, and the native engine runs the
 * tunnel over it with the config given as its key=value settings text.
 */
class GoBackend(private val context: Context) : Backend {
    private var currentTunnel: Tunnel? = null
    private var currentTunnelHandle = -1

    override val version: String
        get() = awgVersion()

    override fun getStatistics(tunnel: Tunnel): Statistics {
        // Any tunnel other than the running one reads as zero traffic instead of failing.
        if (tunnel != currentTunnel || currentTunnelHandle == -1) return Statistics(0, 0)
        var rx = 0L
        var tx = 0L
        // Every rx_bytes and tx_bytes line in the engine's dump is added up; a null dump gives
        // zeros.
        for (line in awgGetConfig(currentTunnelHandle).orEmpty().lines()) {
            if (line.startsWith("rx_bytes=")) rx += line.substringAfter('=').toLong()
            if (line.startsWith("tx_bytes=")) tx += line.substringAfter('=').toLong()
        }
        return Statistics(rx, tx)
    }

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = currentTunnel
        if (state == Tunnel.State.UP) {
            // Only one tunnel runs at a time: a new one takes the place of the running one.
            if (current != null && current != tunnel) {
                turnDown()
                // The displaced tunnel is told it went down, since no setState call was made for
                // it.
                current.onStateChange(Tunnel.State.DOWN)
            } else if (current == tunnel) {
                turnDown()
            }
            turnUp(tunnel, config ?: throw IllegalArgumentException("No config for ${tunnel.name}"))
        } else if (current == tunnel) {
            turnDown()
        }
        return if (currentTunnel == tunnel) Tunnel.State.UP else Tunnel.State.DOWN
    }

    private fun turnUp(tunnel: Tunnel, config: Config) {
        // The service is started only while no instance has completed the future. get then waits
        // at most two seconds and throws a TimeoutException after that.
        if (!vpnService.isDone) context.startService(Intent(context, VpnService::class.java))
        val service = vpnService.get(2, TimeUnit.SECONDS)
        val iface = config.getInterface()
        val builder = service.Builder().setSession(tunnel.name)
        for (application in iface.getExcludedApplications()) builder.addDisallowedApplication(application)
        for (application in iface.getIncludedApplications()) builder.addAllowedApplication(application)
        for (address in iface.getAddresses()) builder.addAddress(address.address, address.mask)
        for (dns in iface.getDnsServers()) builder.addDnsServer(dns)
        for (domain in iface.getDnsSearchDomains()) builder.addSearchDomain(domain)
        for (peer in config.getPeers())
            for (network in peer.getAllowedIps()) builder.addRoute(network.address, network.mask)
        builder.setMtu(iface.getMtu().orElse(1280))
        builder.setBlocking(true)
        val tun = builder.establish() ?: throw IllegalStateException("The VPN service gave no TUN device")
        // detachFd hands the descriptor over to the engine, so the builder's wrapper no longer
        // closes it.
        val handle = awgTurnOn(tunnel.name, tun.detachFd(), config.toAwgUserspaceString())
        if (handle < 0) throw IllegalStateException("The engine refused ${tunnel.name} ($handle)")
        currentTunnel = tunnel
        currentTunnelHandle = handle
    }

    private fun turnDown() {
        if (currentTunnelHandle != -1) awgTurnOff(currentTunnelHandle)
        currentTunnel = null
        currentTunnelHandle = -1
    }

    private external fun awgTurnOn(ifName: String, tunFd: Int, settings: String): Int

    private external fun awgTurnOff(handle: Int)

    private external fun awgGetConfig(handle: Int): String?

    private external fun awgVersion(): String

    /** The service that owns the VPN; the backend waits for it to be created. */
    class VpnService : android.net.VpnService() {
        override fun onCreate() {
            super.onCreate()
            vpnService.complete(this)
        }

        override fun onDestroy() {
            // A fresh future makes the next turnUp start a new service and wait for it, instead of
            // using this destroyed one.
            vpnService = CompletableFuture()
            super.onDestroy()
        }
    }

    companion object {
        private var vpnService = CompletableFuture<VpnService>()

        init {
            System.loadLibrary("am-go")
        }
    }
}
