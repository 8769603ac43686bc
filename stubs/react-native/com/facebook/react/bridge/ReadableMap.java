// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * Unlike React Native's, declares no isNull, getMap or getArray.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    @Nullable
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);
}
