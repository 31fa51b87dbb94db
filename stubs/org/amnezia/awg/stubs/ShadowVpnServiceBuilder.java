/*
 * Records each entry without the checks of Android's VpnService.Builder, which throws
 * IllegalArgumentException on a bad address or prefix. establish always returns a descriptor,
 * whereas Android returns null for an app that is not prepared.
 */
package org.amnezia.awg.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the TUN device that VpnService.Builder asks the system for: it records what the
 * builder is given and establishes a plain file in the TUN device's place.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last tunnel's builder was given, one "kind value" entry each. */
    public static final List<String> given = new ArrayList<>();
    private static int devices;
    @RealObject
    private VpnService.Builder builder;

    private VpnService.Builder give(String entry) {
        given.add(entry);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        given.clear();
        return give("session " + session);
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return give("address " + address.getHostAddress() + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return give("dns " + address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return give("route " + address.getHostAddress() + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return give("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return give("allowed " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return give("disallowed " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        int device = ++devices;
        // The engine stand-in takes the descriptor's number only, so that is all it hands on.
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public int detachFd() {
                return device;
            }
        };
    }

    @Resetter
    public static void reset() {
        given.clear();
    }
}
