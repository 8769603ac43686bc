/*
 * Tracker models with explicit numbers from -1 to 9, where -1 marks an invalid model; fromValue
 * maps a number back to its constant by linear search.
 */
package com.evtefen.android.react.bluetoothio;

/**
 * Numeric values are explicit. Read them through getValue(), not ordinal().
 */
public enum TCMWTrackerModel {
    /**
     * Invalid lies outside the model numbers 0 to 9, and fromValue also returns it for any other
     * number, for example 10 or -2.
     */
    TCMWTrackerModelInvalid(-1),
    TCMWTrackerModelCommanderIntegrated(0),
    TCMWTrackerModelCommander7(1),
    TCMWTrackerModelTDRecon(2),
    TCMWTrackerModelTD(3),
    TCMWTrackerModelTKQ(4),
    TCMWTrackerModelTKD(5),
    TCMWTrackerModelTK(6),
    TCMWTrackerModelTKRecon4(7),
    TCMWTrackerModelTKRecon2(8),
    TCMWTrackerModelTKRecon1(9);

    private final int value;

    TCMWTrackerModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A number with no constant gives TCMWTrackerModelInvalid.
     */
    public static TCMWTrackerModel fromValue(int value) {
        for (TCMWTrackerModel trackerModel : values()) {
            if (trackerModel.value == value) {
                return trackerModel;
            }
        }
        return TCMWTrackerModelInvalid;
    }
};
