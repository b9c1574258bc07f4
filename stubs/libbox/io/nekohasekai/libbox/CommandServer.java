// Stand-in for sing-box's gomobile library libbox (no registry serves it): only what this app calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs a config: each inbound of type "tun" is opened through the platform's openTun. */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void checkConfig(String content) throws Exception {
        Libbox.checkConfig(content);
    }

    /**
     * Only opens tun inbounds; real libbox starts the whole configured service.
     */
    public void startOrReloadService(String content, OverrideOptions options) throws Exception {
        JSONArray inbounds = Libbox.parse(content).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type")) && platform.openTun(new TunOptions(inbound)) < 0) {
                throw new Exception("open tun: invalid file descriptor");
            }
        }
    }

    public void start() {
    }

    public void closeService() {
    }

    public void close() {
    }
}
