// Stand-in for React Native's bridge: a React context whose device-event emitter records and
// prints what the native modules emit, instead of handing it to JavaScript.
package com.prirebex.android.stubs;

import android.content.Context;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;

public class RecordingReactContext extends BridgeReactContext {
    /** Each event as "name: data", in the order emitted. */
    public final List<String> events = new ArrayList<>();

    public RecordingReactContext(Context base) {
        super(base);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            events.add(name + ": " + data);
            System.out.println("event " + name + ": " + data);
        };
        // Other interfaces fail this cast, while BridgeReactContext serves any module.
        return jsInterface.cast(emitter);
    }
}
