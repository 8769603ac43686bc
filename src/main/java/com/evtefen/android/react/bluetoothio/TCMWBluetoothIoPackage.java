/*
 * Registers the package's two native modules, a TCMWBluetoothIoModule and a TCMWTrackerManager,
 * both built on the host's context, and no view managers.
 */
package com.evtefen.android.react.bluetoothio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Add this to the app's package list to give JS the TCMWBluetoothIo and TCMWTrackerManager modules.
 */
public class TCMWBluetoothIoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds fresh modules on every call; the explicit type argument makes asList return a
        // List<NativeModule> rather than a list typed by the first argument's class.
        return Arrays.<NativeModule>asList(
                new TCMWBluetoothIoModule(reactContext),
                new TCMWTrackerManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
