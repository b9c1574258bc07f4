// Stand-in for sing-box's gomobile library libbox (no registry serves it): only what this app calls.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    private Libbox() {}

    /**
     * Fixed here; real libbox returns its sing-box version.
     */
    public static String version() {
        return "libbox stand-in";
    }

    /** The stand-in keeps no files, so the paths are only taken. */
    public static void setup(SetupOptions options) {
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    /** Throws with the parser's message when the config is not a JSON object. */
    public static void checkConfig(String content) throws Exception {
        parse(content);
    }

    static JSONObject parse(String content) throws Exception {
        return new JSONObject(content);
    }
}
