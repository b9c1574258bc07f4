// Stand-in for sing-box's gomobile library libbox (no registry serves it): only what this app calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);

    int openTun(TunOptions options);

    void writeDebugMessage(String message);

    void sendNotification(Notification notification);

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    boolean includeAllNetworks();

    void clearDNSCache();

    StringIterator systemCertificates();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();
}
