/*
 * Two connection states, unconnected or connected, with nothing in between.
 */
package com.evtefen.android.react.bluetoothio;

public enum TCMWBluetoothState {
    TCMWBluetoothStateUnconnected,
    TCMWBluetoothStateConnected
};
