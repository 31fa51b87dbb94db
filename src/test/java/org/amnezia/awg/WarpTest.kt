/*
 * Robolectric tests of the WARP button. Each test starts the app against a fresh StandInServer
 * with no releases, taps warp_fab, and checks the tunnels added, the snackbar and the button
 * state. Failures are set per host of WarpGenerator.WARP_API_URLS, because the server sees each
 * https request under its host name.
 */
package org.amnezia.awg

import android.view.View
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.config.Config
import org.amnezia.awg.fragment.WarpGenerator
import org.amnezia.awg.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarpTest {
    private lateinit var server: StandInServer
    private lateinit var activity: MainActivity
    private val hosts = WarpGenerator.WARP_API_URLS.map { URL(it).host }

    @Before
    fun start() {
        server = StandInServer.start(null)
        activity = Host.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Waits up to millis for the row count to reach tunnels, then 300 ms more before the rows,
     * snackbar and button are read.
     */
    private fun tapWarp(tunnels: Int, millis: Long = 3000) {
        activity.findViewById<View>(R.id.warp_fab).performClick()
        Host.settle(millis) { Host.rows(activity).size == tunnels }
        Host.settle(300)
    }

    private fun config(index: Int): Config =
        runBlocking { Application.getTunnelManager().getTunnels()[index].getConfigAsync() }

    @Test
    fun warpButtonAddsAGeneratedTunnel() {
        tapWarp(1)
        assertTrue(Host.rows(activity)[0].matches(Regex("""STR\.BYPASS\.\d\d""")))
        val iface = config(0).getInterface()
        // The server sends random junk sizes in each config, so these fixed values can only come
        // from the app.
        assertEquals(listOf(4, 40, 70), listOf(iface.getJunkPacketCount(), iface.getJunkPacketMinSize(), iface.getJunkPacketMaxSize()).map { it.get() })
        assertEquals("WARP tunnel added", Host.snackbar(activity))
        assertTrue(activity.findViewById<View>(R.id.warp_fab).isEnabled)

        // Two names may meet by chance; the retry a minute later then adds the second tunnel.
        tapWarp(2, 65_000)
        // Each server reply carries new keys and the next address, so the two configs must differ
        // in both.
        assertNotEquals(config(0).getInterface().getKeyPair(), config(1).getInterface().getKeyPair())
        assertNotEquals(config(0).getInterface().getAddresses(), config(1).getInterface().getAddresses())
    }

    @Test
    fun failingHostsAreSkippedAndRetriedAMinuteLater() {
        // With only the first host failing, a tunnel must still come from another host.
        server.setFailing(hosts[0], true)
        tapWarp(1)
        assertEquals(1, Host.rows(activity).size)

        hosts.forEach { server.setFailing(it, true) }
        tapWarp(2)
        assertEquals("Retrying in a minute…", Host.snackbar(activity))
        assertEquals(false, activity.findViewById<View>(R.id.warp_fab).isEnabled)
        // Only the third host answers again, so the retry must reach it within 65 000 ms.
        server.setFailing(hosts[2], false)
        Host.settle(65_000) { Host.rows(activity).size == 2 }
        Host.settle(300)
        assertEquals(2, Host.rows(activity).size)
        assertEquals("WARP tunnel added", Host.snackbar(activity))
    }
}
