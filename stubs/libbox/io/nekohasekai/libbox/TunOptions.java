// Stand-in for sing-box's gomobile library libbox (no registry serves it): only what this app calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The options of one "tun" inbound, as the platform's openTun reads them. */
public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMtu() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return addresses(false);
    }

    public RoutePrefixIterator getInet6Address() {
        return addresses(true);
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    private RoutePrefixIterator addresses(boolean inet6) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String text : list("address")) {
            String[] parts = text.split("/");
            if (parts[0].contains(":") == inet6) {
                prefixes.add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
            }
        }
        Iterator<RoutePrefix> iterator = prefixes.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public RoutePrefix next() { return iterator.next(); }
        };
    }

    private StringIterator strings(String key) {
        List<String> values = list(key);
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            public int len() { return values.size(); }
            public boolean hasNext() { return iterator.hasNext(); }
            public String next() { return iterator.next(); }
        };
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }
}
