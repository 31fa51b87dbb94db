/*
 * Starts MainActivity with no tunnels and checks the empty screen: the logo, subtitle, empty-list
 * message and both buttons are shown, while the tunnel list is GONE.
 */
package org.amnezia.awg

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheEmptyTunnelList() {
        val activity = Host.start()
        fun shown(id: Int) = activity.findViewById<View>(id).isShown
        for (id in listOf(R.id.logo_text_view, R.id.logo_subtitle_text_view, R.id.empty_tunnel_list_message_textview, R.id.create_fab, R.id.warp_fab))
            assertEquals(true, shown(id))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tunnel_list).visibility)
    }
}
