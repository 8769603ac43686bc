/*
 * Integer codes for the fields of a get-info reply, 0 through 15, read via getValue. The codes
 * follow declaration order, so ordinal() and getValue() currently agree, but only getValue is the
 * stated code.
 */
package com.evtefen.android.react.bluetoothio;

enum LocatorGetInfoField{
    GetInfoModelName(0), GetInfoSubModelName(1), GetInfoModelNumber(2), GetInfoSerialNumber(3), GetInfoVersionSoftware(4), GetInfoVersionBootLoader(5),
    GetInfoHourCount(6), GetInfoManufactureDate(7), GetInfoCalibrationDate(8),
    GetInfoDigitalPcbVersion(9), GetInfoVersionPcbInterface(10), GetInfoVersionPcbAnalogUpper(11),
    GetInfoVersionPcbAnalogLower(12), GetInfoVersionLogRecordSchema(13), GetInfoVersionMcu(14),
    GetSysHourCount(15);

    private final int value;

    LocatorGetInfoField(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
