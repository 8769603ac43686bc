/*
 * Category codes 0 to 3, read via getValue. TCMWBluetoothDeviceInfo derives one from the device
 * name and turns it into the "category" string of its map.
 */
package com.evtefen.android.react.bluetoothio;

public enum TCMWDeviceCategory {
    TCMWDeviceCategoryUnsupported(0),
    TCMWDeviceCategoryGps(1),
    TCMWDeviceCategoryTracker(2),
    TCMWDeviceCategoryUtiliGuard(3);

    private final int value;

    TCMWDeviceCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
};
