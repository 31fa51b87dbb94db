/*
 * Turns imported tunnels up and down through the row switches, with the engine and the VPN builder
 * replaced by shadows that record what they receive. Setup gives alpha an MTU and an excluded app
 * so both reach the builder; alpha sorts to row 0 and beta to row 1. Each toggle is a click
 * followed by settle, so the state change finishes first.
 */
package org.amnezia.awg

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.stubs.ShadowGoBackend
import org.amnezia.awg.stubs.ShadowVpnServiceBuilder
import org.amnezia.awg.util.UserKnobs
import org.amnezia.awg.widget.ToggleSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelStateTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Host.start()
        // The system starts the VPN service when it is asked for; Robolectric doesn't.
        Robolectric.buildService(GoBackend.VpnService::class.java).create()
        // The user has granted the VPN permission before.
        ShadowVpnService.setPrepareResult(null)
        // The extra lines go before DNS in the Interface section.
        Host.import(activity, "alpha.conf", Host.CONFIG.replace("DNS", "MTU = 1420\nExcludedApplications = com.example.one\nDNS"))
        Host.import(activity, "beta.conf")
    }

    private fun row(index: Int) = activity.findViewById<RecyclerView>(R.id.tunnel_list).getChildAt(index)

    private fun toggle(index: Int) {
        // The click goes to the switch's listener rather than flipping the switch itself.
        row(index).findViewById<ToggleSwitch>(R.id.tunnel_switch).performClick()
        Host.settle(300)
    }

    private fun text(index: Int, id: Int) = row(index).findViewById<TextView>(id).text.toString()

    @Test
    fun switchTurnsTheTunnelUpThroughTheEngineAndShowsItsTraffic() {
        toggle(0)
        // Every listed line must appear in the settings the engine got, including all the junk and
        // header values.
        val settings = ShadowGoBackend.runningSettings()
        for (line in listOf(
            "private_key=92818ca30906bb64d605bf1b097ca54339960d55b95de9290c249ce2105d725f", "listen_port=51820",
            "jc=3", "jmin=10", "jmax=50", "s1=20", "s2=30", "h1=1", "h2=2", "h3=3", "h4=4294967295",
            "public_key=b901261c60f55ed76d5a82f20b0edd8c217fd3b21d4b8de4fbea8605bb8bd8f4",
            "endpoint=127.0.0.1:51820", "allowed_ip=0.0.0.0/0",
        )) assertTrue(line, settings.lines().contains(line))
        // The builder is given the settings in this order, with the excluded app passed as a
        // disallowed application.
        assertEquals(
            listOf("session alpha", "disallowed com.example.one", "address 10.8.0.2/32", "dns 1.1.1.1", "route 0.0.0.0/0", "mtu 1420"),
            ShadowVpnServiceBuilder.given,
        )
        assertTrue(row(0).findViewById<ToggleSwitch>(R.id.tunnel_switch).isChecked)

        // 1536 received bytes show as 1.50 KB (1536 / 1024), while 100 sent bytes stay in bytes.
        ShadowGoBackend.moveCounters(1536, 100)
        Host.settle(1500)
        assertEquals("↓ 1.50 KB", text(0, R.id.rx_traffic))
        assertEquals("↑ 100 B", text(0, R.id.tx_traffic))
        val indicator = row(0).findViewById<ImageView>(R.id.status_indicator)
        assertEquals(R.drawable.ic_status_indicator_active, shadowOf(indicator.drawable).createdFromResId)
        // A session start time is stored under the tunnel's name while it is up.
        assertTrue(runBlocking { UserKnobs.getTunnelSessionStartTime("alpha").first() } != null)

        toggle(0)
        // Toggling off stops the engine, blanks the traffic and clears the stored start time.
        assertNull(ShadowGoBackend.runningSettings())
        assertEquals("↓ --", text(0, R.id.rx_traffic))
        assertNull(runBlocking { UserKnobs.getTunnelSessionStartTime("alpha").first() })
    }

    @Test
    fun aSecondTunnelTakesThePlaceOfTheFirst() {
        toggle(0)
        toggle(1)
        assertEquals(false, row(0).findViewById<ToggleSwitch>(R.id.tunnel_switch).isChecked)
        assertEquals(true, row(1).findViewById<ToggleSwitch>(R.id.tunnel_switch).isChecked)
        // The latest session given to the builder is beta's.
        assertEquals("session beta", ShadowVpnServiceBuilder.given[0])
    }

    @Test
    fun aRefusedVpnPermissionLeavesTheTunnelDown() {
        // A non-null prepare result means the permission must be asked for, so the toggle starts
        // that request.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        toggle(0)
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The import's snackbar leaves first, so the refusal message is shown rather than queued.
        Host.waitUntilSnackbarLeaves(activity)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        Host.settle(300)
        assertEquals("The VPN permission was not granted", Host.snackbar(activity))
        assertNull(ShadowGoBackend.runningSettings())
        assertEquals(false, row(0).findViewById<ToggleSwitch>(R.id.tunnel_switch).isChecked)
    }
}
