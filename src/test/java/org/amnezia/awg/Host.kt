package org.amnezia.awg

import android.os.Looper
import java.time.Duration
import org.amnezia.awg.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The device's part under Robolectric: a frame every 16 ms, and time that passes. */
object Host {
    fun start(): MainActivity {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /** Lets the main thread and the background work run until [done], or for [millis] at most. */
    fun settle(millis: Long = 1000, done: () -> Boolean = { false }): Boolean {
        var waited = 0L
        while (waited < millis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
            waited += 20
        }
        return done()
    }
}
