package com.evtefen.android.react.bluetoothio;

/**
 * Field indexes of a GETINFO reply run 0 to 12 in declaration order. Read them through getValue(),
 * not ordinal(), so that reordering constants leaves the indexes unchanged.
 */
enum GetInfoField {
    GetInfoFieldType(0), GetInfoFieldVersion(1), GetInfoFieldVersionDsp(2), GetInfoFieldOnTimeMinutes(3),
    GetInfoFieldSerialNumber(4), GetInfoFieldTrackerModel(5), GetInfoFieldRadioRegionCode(6),
    GetInfoFieldBluetoothName(7), GetInfoFieldBluetoothAddress(8), GetInfoFieldDateTimeCurrent(9),
    GetInfoFieldDateTimeManufacture(10), GetInfoFieldDateTimeWarranty(11), GetInfoFieldTrackerControl(12);

    private final int value;

    GetInfoField(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
