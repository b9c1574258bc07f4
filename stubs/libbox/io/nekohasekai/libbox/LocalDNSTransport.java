// Stand-in for sing-box's gomobile library libbox (no registry serves it): only what this app calls.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
