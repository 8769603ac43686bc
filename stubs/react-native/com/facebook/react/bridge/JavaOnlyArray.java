// Stand-in for React Native's JavaOnlyArray: an array held in plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes only strings and maps; React Native's JavaOnlyArray also takes numbers, booleans and
 * arrays.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mBackingList.get(index);
    }

    @Override
    public void pushString(String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
