// Stand-in for the JavaScript side of a React Native promise: PromiseImpl's reject builds a native
// (JNI) map, so this one records and prints how the call ended instead.
package com.prirebex.android.stubs;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

public class RecordingPromise extends PromiseImpl {
    private final String call;
    /** "resolved: value" or "rejected: code message"; null while the promise is pending. */
    public String outcome;
    /** The value it was resolved with. */
    public Object value;

    public RecordingPromise(String call) {
        super(null, null);
        this.call = call;
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        report("resolved: " + value);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        // The throwable and userInfo are dropped here, while PromiseImpl hands them to JavaScript.
        report("rejected: " + code + " " + message);
    }

    private void report(String text) {
        outcome = text;
        System.out.println(call + " " + text);
    }
}
