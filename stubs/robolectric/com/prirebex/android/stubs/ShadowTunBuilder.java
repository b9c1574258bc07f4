// Stand-in for the TUN device under Robolectric: a shadow of VpnService.Builder. Its String overloads
// call the InetAddress ones (Robolectric lacks Android's numeric address parser) and are recorded;
// the per-app lists check the package with the app's PackageManager (Robolectric has no package
// service), and addAllowedApplication refuses once apps were disallowed, as Android does;
// establish() hands out one end of a pipe instead of a TUN descriptor.
package com.prirebex.android.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builder whose TUN was established last; null until one is. */
    public static ShadowTunBuilder lastEstablished;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        addresses.add(address + "/" + prefixLength);
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        routes.add(address + "/" + prefixLength);
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        dnsServers.add(address);
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        // Unlike Android, this does not refuse once addAllowedApplication was called.
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApplications.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here, unlike Android, which returns null without VPN consent.
        lastEstablished = this;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads see end of stream at once.
        pipe[1].close();
        return pipe[0];
    }
}
