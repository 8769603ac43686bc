/*
 * Gives names to the tracker control numbers 0, 1 and 2, and turns a received number back into its
 * constant by searching values().
 */
package com.evtefen.android.react.bluetoothio;

public enum TCMWTrackerControl {
    TCMWTrackerControlInvalid(0),
    TCMWTrackerControlDrillLok(1),
    TCMWTrackerControlClassic(2);

    private final int value;

    TCMWTrackerControl(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A number with no constant gives TCMWTrackerControlInvalid.
     */
    public static TCMWTrackerControl fromValue(int value) {
        // fromValue(2) gives TCMWTrackerControlClassic, while fromValue(7) matches no constant and
        // falls through.
        for (TCMWTrackerControl trackerControl : values()) {
            if (trackerControl.value == value) {
                return trackerControl;
            }
        }
        return TCMWTrackerControlInvalid;
    }
};
