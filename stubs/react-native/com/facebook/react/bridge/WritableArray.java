// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface WritableArray extends ReadableArray {
    void pushString(@Nullable String value);

    void pushMap(@Nullable ReadableMap map);
}
