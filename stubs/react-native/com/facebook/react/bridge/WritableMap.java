// Stand-in for React Native's WritableMap.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * Unlike React Native's, declares no putNull, putMap, putArray or merge.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, @Nullable String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);
}
