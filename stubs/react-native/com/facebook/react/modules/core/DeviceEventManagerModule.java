// Stand-in for React Native's DeviceEventManagerModule: the event emitter interface that the
// host part implements and hands to ReactApplicationContext.setJSModule.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
