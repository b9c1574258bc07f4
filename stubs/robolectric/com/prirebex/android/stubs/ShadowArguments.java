// Stand-in for React Native's JNI maps under Robolectric: Arguments.createMap() answers with React
// Native's own JavaOnlyMap instead of a native WritableNativeMap.
package com.prirebex.android.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
