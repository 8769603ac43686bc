/*
 * Turns one comma-separated GETINFO reply line into typed tracker settings and serves them through
 * getters and as a React Native WritableMap. parseGetInfoString first resets every field with
 * clear and splits the line. It then checks each field against the regex at the same position in
 * FieldValidationPattern and passes each matching field to setProperty, which picks the target by
 * that position. The returned validity starts true and drops to false on any pattern mismatch or
 * field-count problem. A field whose conversion throws is logged and keeps its cleared default.
 * getMap reads whatever state the last clear or parse left, so it also works on an instance that
 * was never parsed.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class TCMWTrackerConfiguration {
    private static final String TAG = "TCMWTrackerConfiguration";
    private static final boolean D = DebugHelper.isDebug();


    // Expected response to *GETINFO
    private static final String[] FieldValidationPattern = { "\\$TSI",
                                                             ".*",
                                                             "\\d+",
                                                             "\\d+",
                                                             "\\d+",
                                                             "-?\\d+",
                                                             "\\d+",
                                                             "\\w+",
                                                             "[0-9a-fA-F:]+" ,
                                                             "\\w+",
                                                             "\\w+",
                                                             "\\w+",
                                                             "\\d+"
                                                           };

    /**
     * Raw line as last passed to parseGetInfoString, including any trailing CRLF; getMap returns
     * it under "getInfo".
     */
    private String                             _infoDataString;
    /**
     * Result of the last parse; it has no getter and is reported only as parseGetInfoString's
     * return value.
     */
    private Boolean                            _valid;
    private String                             _version;
    private int                                _dspVersion;
    private int                                _onTimeMinutes;
    private String                             _serialNumber;
    /**
     * The initializers on this and the other enum fields are overwritten by clear, which both
     * constructors reach, directly or through parseGetInfoString.
     */
    private TCMWTrackerModel                   _trackerModel            = TCMWTrackerModel.TCMWTrackerModelInvalid;
    private TCMWTrackerRadioRegion             _radioRegionCode         = TCMWTrackerRadioRegion.TCMWTrackerRadioRegionUnknown;
    private String                             _bluetoothName;
    private String                             _bluetoothAddress;
    private Date                               _dateTimeCurrent;
    private Date                               _dateTimeOfManufacture;
    /**
     * Unlike the other dates, this one has no getter and leaves the class only through getMap.
     */
    private Date                               _dateTimeWarranty;
    private TCMWTrackerControl                 _trackerControl          = TCMWTrackerControl.TCMWTrackerControlInvalid;

    public TCMWTrackerConfiguration() {
        clear();
    }

    /**
     * The validity result is dropped here, so only the parsed fields remain visible through the
     * getters.
     */
    public TCMWTrackerConfiguration(String infoString) {
        DbgLog("TCMWTrackerConfiguration constructor");
        parseGetInfoString(infoString);
    }

    void DbgLog(String s) {
        if (D) Log.d(TAG, s);
    }

    public String version() {
        return _version;
    }

    public int dspVersion() {
        return _dspVersion;
    }

    public int onTimeMinutes() {
        return _onTimeMinutes;
    }

    public String serialNumber() {
        return _serialNumber;
    }

    public TCMWTrackerModel trackerModel() {
        return _trackerModel;
    }

    public TCMWTrackerRadioRegion radioRegionCode() {
        return _radioRegionCode;
    }

    public String bluetoothName() {
        return _bluetoothName;
    }

    public String bluetoothAddress() {
        return _bluetoothAddress;
    }

    public Date dateTimeCurrent() {
        return _dateTimeCurrent;
    }

    public Date dateTimeOfManufacture() {
        return _dateTimeOfManufacture;
    }

    public TCMWTrackerControl trackerControl() {
        return _trackerControl;
    }

    /**
     * Returns the epoch, Date(0), when parsing throws or yields null, so getMap never has to
     * format a null date. The text is read in the device's default time zone, and any parse
     * exception is logged and swallowed.
     */
    private Date iso8601StringToDate(String dateTime) {
        Date truncatedDate = new Date(0);

        try {
            // Compact ISO 8601 form, i.e. "20160420T080611"
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            truncatedDate = sdf.parse(dateTime);
            if (truncatedDate == null)
                truncatedDate = new Date(0);
        }
        catch (Exception e) {
            Log.e(TAG, "Cannot parse iso8601StringToDate", e);
        }
        return truncatedDate;
    }

    /**
     * Maps a field position to a GetInfoField constant by ordinal, so that enum's order must match
     * FieldValidationPattern's order. Any exception is logged and swallowed, and the target field
     * keeps its clear default. Examples are an index past the enum's end, or "99999999999" for a
     * numeric field: it passes the \d+ pattern but overflows int in Integer.parseInt, so the field
     * stays 0.
     */
    private void setProperty(int index, String value) {
        try {
            GetInfoField field = GetInfoField.values()[index];

            switch (field) {
                case GetInfoFieldType:
                    // Command itself, ignore
                    break;

                case GetInfoFieldVersion:
                    _version = value;
                    break;

                case GetInfoFieldVersionDsp:
                    _dspVersion = Integer.parseInt(value);
                    break;

                case GetInfoFieldOnTimeMinutes:
                    _onTimeMinutes = Integer.parseInt(value);
                    break;

                case GetInfoFieldSerialNumber:
                    _serialNumber = value;
                    break;

                case GetInfoFieldTrackerModel:
                    _trackerModel = TCMWTrackerModel.fromValue(Integer.parseInt(value));
                    break;

                case GetInfoFieldRadioRegionCode:
                    _radioRegionCode = TCMWTrackerRadioRegion.fromValue(Integer.parseInt(value));
                    break;

                case GetInfoFieldBluetoothName:
                    _bluetoothName = value;
                    break;

                case GetInfoFieldBluetoothAddress:
                    _bluetoothAddress = value;
                    break;

                case GetInfoFieldDateTimeCurrent:
                    _dateTimeCurrent = iso8601StringToDate(value);
                    break;

                case GetInfoFieldDateTimeManufacture:
                    _dateTimeOfManufacture = iso8601StringToDate(value);
                    break;

                case GetInfoFieldDateTimeWarranty:
                    _dateTimeWarranty = iso8601StringToDate(value);
                    break;

                case GetInfoFieldTrackerControl:
                    _trackerControl = TCMWTrackerControl.fromValue(Integer.parseInt(value));
                    break;

                // Reached for enum constants that have no case above, so their values are not
                // stored.
                default:
                    DbgLog(String.format("Unexpected GETINFO field[%d]=\"%s\"", index, value));

            }
        }
        catch (Exception e) {
            DbgLog(String.format("Exception parsing GETINFO field[%d]=\"%s\"", index, value));
            Log.e(TAG, "Cannot GETINFO setProperty", e);
        }
    }


    // Clear all data to default values
    public void clear() {
        // Strings reset to empty, numbers to 0, dates to the epoch and enums to their invalid or
        // unknown constants, so no field is null right after clear.
        _valid                  = false;
        _infoDataString         = "";
        _version                = "";
        _dspVersion             = 0;
        _onTimeMinutes          = 0;
        _serialNumber           = "";
        _trackerModel           = TCMWTrackerModel.TCMWTrackerModelInvalid;
        _radioRegionCode        = TCMWTrackerRadioRegion.TCMWTrackerRadioRegionUnknown;
        _bluetoothName          = "";
        _bluetoothAddress       = "";
        _dateTimeCurrent        = new Date(0);
        _dateTimeOfManufacture  = new Date(0);
        _dateTimeWarranty       = new Date(0);
        _trackerControl         = TCMWTrackerControl.TCMWTrackerControlInvalid;
    }

    /**
     * Returns true only when every field matched its pattern and there were 12 or 13 fields. It
     * returns false when an exception escapes, such as from a null deviceData, or from a 14th
     * field, which has no pattern to index. State is cleared before the try, so a failed parse
     * keeps whatever values the earlier fields already set.
     */
    public Boolean parseGetInfoString(String deviceData) {
        int    index = 0;

        clear();

        // If parsing doesn't match expected pattern, it will be invalid
        String field    = "";
        String pattern  = "";

        try {
            // Store the data
            _valid          = true;
            _infoDataString = deviceData;


            // parse the string into component fields separated by ','
            String delimiter = ",";
            // String.split drops trailing empty strings, so "a,b,," yields two fields, while a
            // line with no comma yields one.
            List<String> fields = Arrays.asList(deviceData.split(delimiter));

            // validate by try to match reg-ex pattern
            for (; index < fields.size(); index++) {
                // trim also strips the CRLF the connection leaves on the last field, so that field
                // can still match its pattern.
                field   = fields.get(index).trim();
                pattern = FieldValidationPattern[index];

                // matches() needs the whole field to fit the pattern. A mismatched field is not
                // stored and keeps its clear default, while later fields are still parsed.
                if (!Pattern.compile(pattern).matcher(field).matches()) {
                    DbgLog(String.format("*** GETINFO not match field[%d]=%s (pattern=%s)", index, field, pattern));
                    _valid = false;
                }
                else {
                    setProperty(index, field);
                }
            }

            // Check number of fields.
            if (FieldValidationPattern.length - 1 > fields.size()) {
                // With 13 patterns, fewer than 12 fields fails: 11 fields gives 12 > 11. For 12
                // fields, 12 > 12 is false, so the last field may be absent.
                DbgLog(String.format("Missing fields - expected 12 to 13, found %d", fields.size()));
                _valid = false;
            }

            if (FieldValidationPattern.length < fields.size()) {
                DbgLog(String.format("Too many fields - expected 12 to 13, found %lu", fields.size()));
                _valid = false;
            }

            DbgLog("*** GETINFO ************");
            DbgLog(String.format("_infoDataString........: %s", _infoDataString));
            DbgLog(String.format("_valid.................: %s", _valid ? "true" : "false"));
            DbgLog(String.format("_version...............: %s", _version));
            DbgLog(String.format("_dspVersion............: %d", _dspVersion));
            DbgLog(String.format("_onTimeMinutes.........: %d", _onTimeMinutes));
            DbgLog(String.format("_serialNumber..........: %s", _serialNumber));
            DbgLog(String.format("_trackerModel..........: %d", _trackerModel.getValue()));
            DbgLog(String.format("_radioRegionCode.......: %d", _radioRegionCode.getValue()));
            DbgLog(String.format("_bluetoothName.........: %s", _bluetoothName));
            DbgLog(String.format("_bluetoothAddress......: %s", _bluetoothAddress));
            DbgLog(String.format("_dateTimeCurrent.......: %s", _dateTimeCurrent));
            DbgLog(String.format("_dateTimeOfManufacture.: %s", _dateTimeOfManufacture));
            DbgLog(String.format("_dateTimeWarranty......: %s", _dateTimeWarranty));
            DbgLog(String.format("_trackerControl........: %d", _trackerControl.getValue()));
        }
        catch (Exception e) {
            // Logs the index, field and pattern current when the exception hit. This path returns
            // false whatever _valid holds.
            Log.e(TAG, String.format("Unexpected exception parseGetInfoString field[%d]='%s', pattern='%s', ",
                                      index, field, pattern), e);
            return false;
        }

        return _valid;
    }


    /**
     * Enums are exported as their numeric getValue codes. Dates use a yyyy-MM-dd'T'HH:mm:ss layout
     * plus a zone offset in the device's default zone, so an unset date appears as the epoch in
     * local time.
     */
    public WritableMap getMap() {
        WritableMap map = Arguments.createMap();

        map.putString("version", _version);
        map.putInt("dspVersion", _dspVersion);
        map.putInt("onTimeMinutes", _onTimeMinutes);
        map.putString("serialNumber", _serialNumber);
        map.putInt("trackerModel", _trackerModel.getValue());
        map.putInt("radioRegionCode", _radioRegionCode.getValue());
        map.putString("bluetoothName", _bluetoothName);
        map.putString("bluetoothAddress", _bluetoothAddress);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        map.putString("dateTimeCurrent", sdf.format(_dateTimeCurrent));
        map.putString("dateTimeOfManufacture", sdf.format(_dateTimeOfManufacture));
        map.putString("dateTimeWarranty", sdf.format(_dateTimeWarranty));
        map.putInt("trackerControl", _trackerControl.getValue());
        // The raw reply travels alongside the parsed values, carrying any text this class does not
        // store in a field.
        map.putString("getInfo", _infoDataString);

        return map;
    }
}
