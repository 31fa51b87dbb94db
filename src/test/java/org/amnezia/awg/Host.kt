/*
 * Shared Robolectric helpers. start builds MainActivity with frames paused, settle advances the
 * fake clock, and import, rows and snackbar act on and read the screen. Every step that posts work
 * is followed by settle, which also gives background threads real time to run.
 */
package org.amnezia.awg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.amnezia.awg.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The device's part under Robolectric: a frame every 16 ms, and time that passes. */
object Host {
    fun start(): MainActivity {
        // With the choreographer paused, frames only come from idleFor in settle, one per 16 ms of
        // fake time.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /**
     * H4 is the largest unsigned 32-bit value, so tests can check that headers survive reading and
     * writing.
     */
    const val CONFIG = """
[Interface]
PrivateKey = koNGAyu5RryWOPYli1NOhXZkeD9To+1trjttJWxUygc=
Address = 10.8.0.2/32
DNS = 1.1.1.1
ListenPort = 51820
Jc = 3
Jmin = 10
Jmax = 50
S1 = 20
S2 = 30
H1 = 1
H2 = 2
H3 = 3
H4 = 4294967295

[Peer]
PublicKey = uQEmHGD1XtdtWoLyCw7djCF/07IdS43k++qGBbuL2PQ=
AllowedIPs = 0.0.0.0/0
Endpoint = 127.0.0.1:51820
"""

    /** Taps create_fab, picks a file named [fileName] holding [text], and waits for the import's message. */
    fun import(activity: MainActivity, fileName: String, text: String = CONFIG) {
        val file = File(activity.cacheDir, fileName).apply { writeText(text) }
        // Waits for any earlier message first, so the settle below sees this import's own
        // snackbar.
        waitUntilSnackbarLeaves(activity)
        activity.findViewById<View>(R.id.create_fab).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Answers the file picker the activity launched, as if the user chose the file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle(3000) { snackbar(activity) != null }
    }

    /** The tunnel names that the list shows, top to bottom. */
    fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.tunnel_list)
        // Only rows the RecyclerView has laid out are children, so this covers the visible part of
        // the list.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tunnel_name).text.toString() }
    }

    fun snackbar(activity: MainActivity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Before a step whose snackbar is asserted: Material queues a snackbar behind the one on screen
     * and holds it only weakly meanwhile, so a garbage collection could drop it.
     */
    fun waitUntilSnackbarLeaves(activity: MainActivity) = settle(4000) { snackbar(activity) == null }

    /** Lets the main thread and the background work run until [done], or for [millis] at most. */
    fun settle(millis: Long = 1000, done: () -> Boolean = { false }): Boolean {
        var waited = 0L
        while (waited < millis) {
            // Each step moves the main looper 20 ms of fake time and sleeps 5 ms of real time for
            // work on other threads; settle(300) makes 15 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
            waited += 20
        }
        return done()
    }
}
