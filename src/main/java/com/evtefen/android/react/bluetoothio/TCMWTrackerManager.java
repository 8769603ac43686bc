/*
 * Exposes one TCMWTrackerConnection to JS as the TCMWTrackerManager module and turns the
 * connection's callbacks into device events. Each ReactMethod forwards to the connection, after at
 * most a lookup: connect picks the protocol string from the device category, and sendCommand maps
 * a number to an IdTrackerCommand. The connection calls the public methods below back, and each
 * one emits a JS event through sendEvent. The connection is made once, in the constructor, and
 * kept for the module's life.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

/**
 * Hands JS the calls of one TCMWTrackerConnection, to a tracker or a UtiliGuard, and sends JS what
 * the connection reports as events.
 */
public class TCMWTrackerManager extends ReactContextBaseJavaModule {
    private static final String TAG = "TCMWTrackerManager";

    private final ReactApplicationContext m_reactContext;
    private final TCMWTrackerConnection m_trackerConnection;

    public TCMWTrackerManager(ReactApplicationContext reactContext) {
        super(reactContext);
        m_reactContext = reactContext;
        // The connection gets this module as its delegate, so its callbacks land in the methods
        // below.
        m_trackerConnection = new TCMWTrackerConnection(reactContext);
        m_trackerConnection.setDelegate(this);
    }

    @Override
    public String getName() {
        return "TCMWTrackerManager";
    }

    /**
     * device is a map as deviceFound gives it; only its address is read.
     */
    @ReactMethod
    public void connect(ReadableMap device) {
        TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(device);
        // A UtiliGuard gets the UtiliGuard protocol string; every other category, including an
        // unknown one, gets the tracker protocol.
        String protocol = TCMWDeviceCategory.TCMWDeviceCategoryUtiliGuard == deviceInfo.getDeviceCategory()
                ? TCMWTrackerConnection.TCMWUtiliGuardProtocolString
                : TCMWTrackerConnection.TCMWTrackerProtocolString;
        m_trackerConnection.connectToService(deviceInfo, protocol);
    }

    @ReactMethod
    public void disconnect() {
        m_trackerConnection.close();
    }

    /**
     * commandId is an IdTrackerCommand's getValue(); an unknown one sends nothing.
     */
    @ReactMethod
    public void sendCommand(int commandId, String arg) {
        // Searches the constants by getValue(), not ordinal(), and sends the first match with arg
        // unchanged.
        for (IdTrackerCommand idTrackerCommand : IdTrackerCommand.values()) {
            if (idTrackerCommand.getValue() == commandId) {
                m_trackerConnection.sendCommand(idTrackerCommand, arg);
                return;
            }
        }
        Log.e(TAG, String.format("sendCommand: unknown commandId %d", commandId));
    }

    @ReactMethod
    public void sendData(String data) {
        m_trackerConnection.sendData(data);
    }

    @ReactMethod
    public void sendFilePut(String fileName, String filePayload, boolean continueCmdSet) {
        m_trackerConnection.sendFilePut(fileName, filePayload, continueCmdSet);
    }

    @ReactMethod
    public void sendFileList(ReadableArray filelist) {
        m_trackerConnection.sendFileList(filelist);
    }

    @ReactMethod
    public void downloadStart() {
        m_trackerConnection.downloadStart();
    }

    @ReactMethod
    public void getFeatures() {
        m_trackerConnection.getFeatures();
    }

    /**********************************************************************
     * Called by the connection
     **********************************************************************/
    public void trackerConfigurationUpdated(TCMWTrackerConfiguration trackerConfig) {
        // Both overloads emit the same trackerConfigurationUpdated event; this one first turns the
        // configuration into its map.
        trackerConfigurationUpdated(trackerConfig.getMap());
    }

    public void trackerConfigurationUpdated(WritableMap map) {
        sendEvent("trackerConfigurationUpdated", map);
    }

    public void responseReceived(WritableMap map) {
        sendEvent("responseReceived", map);
    }

    public void receiveTimeout() {
        // The event carries no payload, since params is null.
        sendEvent("receiveTimeout", null);
    }

    /**
     * continueCmdSet passes on the flag the upload was started with; for a file list it is true
     * for every file but the last.
     */
    public void filePutFinished(String fileName, boolean continueCmdSet) {
        WritableMap params = Arguments.createMap();
        params.putString("fileName", fileName);
        params.putBoolean("continueCmdSet", continueCmdSet);
        sendEvent("filePutFinished", params);
    }

    /**
     * fileName is the file being sent when the transfer ended; message is the tracker's error
     * line, or a read or timeout text.
     */
    public void filePutFailed(String fileName, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("fileName", fileName);
        params.putString("message", message);
        sendEvent("filePutFailed", params);
    }

    /**
     * An event emitted while no Catalyst instance is active is dropped, not held for later;
     * otherwise JS receives it through RCTDeviceEventEmitter under eventName.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if (m_reactContext.hasActiveCatalystInstance()) {
            m_reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
