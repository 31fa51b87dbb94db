/*
 * Never fails to turn a tunnel on, unlike the real engine, which returns a negative handle on
 * error. The dump returns the exact text it was given plus counters, rather than reading the
 * tunnel's live state.
 */
package org.amnezia.awg.stubs;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.backend.GoBackend;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native tunnel engine that GoBackend loads through JNI. Turning a tunnel on
 * keeps its settings text under a new handle; the settings dump adds transfer counters that only
 * {@link #moveCounters} moves.
 */
@Implements(GoBackend.class)
public class ShadowGoBackend {
    public static final String VERSION = "stand-in engine 1.0";
    private static final Map<Integer, String> settings = new HashMap<>();
    private static final Map<Integer, long[]> counters = new HashMap<>();
    private static int lastHandle;

    @Implementation
    protected int awgTurnOn(String ifName, int tunFd, String settingsText) {
        settings.put(++lastHandle, settingsText);
        counters.put(lastHandle, new long[2]);
        return lastHandle;
    }

    @Implementation
    protected void awgTurnOff(int handle) {
        settings.remove(handle);
        counters.remove(handle);
    }

    @Implementation
    protected String awgGetConfig(int handle) {
        String text = settings.get(handle);
        if (text == null) return null;
        long[] count = counters.get(handle);
        return text + "rx_bytes=" + count[0] + "\ntx_bytes=" + count[1] + "\n";
    }

    @Implementation
    protected String awgVersion() {
        return VERSION;
    }

    /** The settings text of the tunnel that runs, or null when none does. */
    public static String runningSettings() {
        return settings.get(lastHandle);
    }

    /** Moves the running tunnel's transfer counters to the given byte counts. */
    public static void moveCounters(long rx, long tx) {
        counters.get(lastHandle)[0] = rx;
        counters.get(lastHandle)[1] = tx;
    }

    @Resetter
    public static void reset() {
        settings.clear();
        counters.clear();
    }
}
