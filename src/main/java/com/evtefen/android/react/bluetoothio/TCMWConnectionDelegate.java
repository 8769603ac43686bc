package com.evtefen.android.react.bluetoothio;

/**
 * Receives a connection's events: the link coming up, errors, received data and response timeouts.
 */
public interface TCMWConnectionDelegate {
    void connected(TCMWBluetoothDeviceInfo device);

    void error(int errorCode, String errorString);

    void readyRead();

    void receiveTimeout();
}
