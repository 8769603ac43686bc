package com.evtefen.android.react.bluetoothio;

/**
 * The radio region code that GETINFO reports. Only Unknown is named: any other code is kept as
 * the tracker sent it.
 */
public final class TCMWTrackerRadioRegion {
    public static final TCMWTrackerRadioRegion TCMWTrackerRadioRegionUnknown = new TCMWTrackerRadioRegion(-1);

    private final int value;

    private TCMWTrackerRadioRegion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TCMWTrackerRadioRegion fromValue(int value) {
        return new TCMWTrackerRadioRegion(value);
    }
}
