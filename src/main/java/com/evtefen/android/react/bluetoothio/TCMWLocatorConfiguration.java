/*
 * Parses the comma-separated reply to a device info query into named properties and passes them on
 * to React Native. parseGetInfoString resets all state through clear. It then checks each trimmed
 * field against the regex at the same position in LocatorFieldValidationPattern. Each matching
 * field goes to setProperty, which picks its target by that same position. Pattern mismatches and
 * field-count errors only clear the validity flag, so fields that did match are still kept. getMap
 * then copies the stored values, with the dates reformatted, into a WritableMap.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance holds one parsed reply; reading another reply into it goes through
 * parseGetInfoString, which resets every property before parsing.
 */
public class TCMWLocatorConfiguration {

      private static final String TAG = "TCMWLocatorConfiguration";
    
      /**
       * Read once when the class loads; when false, every DbgLog call is silent, including the
       * per-field dump after parsing.
       */
      private static final boolean D = DebugHelper.isDebug();
    
      // GETINFO
    
      private static final String[] LocatorFieldValidationPattern = {
    
              "UtiliGuard", // GetInfoModelName
                      ".*", // GetInfoSubModelName
                      ".*", // GetInfoModelNumber
                      ".*", // GetInfoSerialNumber
                      ".*", // GetInfoVersionSoftware
                      ".*", // GetInfoVersionBootLoader
                      ".*", // GetInfoHourCount
                      ".*", // GetInfoManufactureDate
                      ".*", // GetInfoCalibrationDate
                      ".*", // GetInfoDigitalPcbVersion
                      ".*", // GetInfoVersionPcbInterface
                      ".*", // GetInfoVersionPcbAnalogUpper
                      ".*", // GetInfoVersionPcbAnalogLower
                      ".*", // GetInfoVersionLogRecordSchema
                      ".*", // GetInfoVersionMcu
                      ".*", // GetSysHourCount
      };
    
      private TCMWTrackerControl _trackerControl = TCMWTrackerControl.TCMWTrackerControlInvalid;
    
      // Tracker diagnostic properties
      private String    _infoDataString  = "";
      private String    _modelName = "";
      private String    _subModelName = "";
      private String    _modelNumber = "";
      private String    _serialNumber = "";
      private String    _versionSoftware = "";
      private String    _versionBootLoader = "";
      private double     _hourCount = 0;
      private String    _versionPcbDigital = "";
      private String    _versionPcbInterface = "";
      private String    _versionPcbAnalogUpper = "";
      private String    _versionPcbAnalogLower = "";
      private String    _versionLogRecordSchema = "";
      private String    _versionMcu = "";
      /**
       * Public copies of the two dates; setProperty and clear always assign them together with the
       * private fields, while getMap reads only the private ones.
       */
      public Date dateTimeOfManufacture = new Date(0);
      public Date dateTimeCalibration = new Date(0);
    
      private Date _dateTimeOfManufacture = new Date(0);
      private Date _dateTimeCalibration = new Date(0);
    
      // Tracker identification properties
      private String    _bluetoothName = "";
      private String    _bluetoothAddress = "";
      private String    _sysHourCount = "";
      /**
       * Starts false, is set true at the start of each parse, and is lowered by any pattern
       * mismatch or count error; parseGetInfoString returns it.
       */
      private Boolean   _valid = false;
    
    
      /**
       * Leaves every property at its empty or zero value, with both dates at the epoch.
       */
      public TCMWLocatorConfiguration() {
          clear();
      }
    
      /**
       * parseGetInfoString clears all state first, so no separate clear is needed; its boolean
       * result is ignored here and kept only in _valid.
       */
      public TCMWLocatorConfiguration(String infoString) {
          DbgLog("TCMWLocatorConfiguration constructor");
          parseGetInfoString(infoString);
      }
    
      void DbgLog(String msg) {
          if (D) {
              Log.d(TAG, msg);
          }
      }
    
      public String modelName()            { return _modelName; }
      public String subModelName()         { return _subModelName; }
      public String modelNumber()          { return _modelNumber; }
      public String serialNumber()         { return _serialNumber; }
      public String versionSoftware()      { return _versionSoftware; }
      public String versionBootLoader()    { return _versionBootLoader; }
      public double hourCount()             { return _hourCount; }
      public String versionPcbDigital()    { return _versionPcbDigital; }
      public String versionPcbInterface()   { return _versionPcbInterface; }
      public String versionPcbAnalogUpper() { return _versionPcbAnalogUpper; }
      public String versionPcbAnalogLower() { return _versionPcbAnalogLower; }
      public String versionLogRecordSchema() { return _versionLogRecordSchema; }
      public String versionMcu()            { return _versionMcu; }
      public String bluetoothName()        { return _bluetoothName; }
      public String bluetoothAddress()     { return _bluetoothAddress; }
      public String sysHourCount()         { return _sysHourCount; }
    
      /**
       * Parses the month/day/year form with the default locale and time zone, giving local
       * midnight of that day; SimpleDateFormat is lenient by default, so a month of 13 rolls into
       * the next year. Any parse error or null input is logged and yields the epoch, Date(0),
       * instead of an exception.
       */
      private Date stringToDate(String aDate) {
          Date date = new Date(0);
          try {
              SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
              Date rDate = sdf.parse(aDate);
              if (rDate != null) {
                  date = rDate;
              }
          } catch (Exception e) {
              Log.e(TAG, "Cannot parse stringToDate", e);
          }
          return date;
      }
    
      /**
       * Stores one validated field by position: aIndex selects the LocatorGetInfoField constant
       * with that ordinal, so that enum's order must agree with LocatorFieldValidationPattern. Any
       * exception, such as an index past the enum's end or a non-numeric hour count, is logged and
       * leaves the target property unchanged.
       */
      private void setProperty(int aIndex, String aValue) {
          try {
              LocatorGetInfoField index = LocatorGetInfoField.values()[aIndex];
              switch (index) {
                  case GetInfoModelName:
                      _modelName = aValue;
                      break;
                  case GetInfoSubModelName:
                      _subModelName = aValue;
                      break;
                  case GetInfoModelNumber:
                      _modelNumber = aValue;
                      break;
                  case GetInfoSerialNumber:
                      _serialNumber = aValue;
                      break;
                  case GetInfoVersionSoftware:
                      _versionSoftware = aValue;
                      break;
                  case GetInfoVersionBootLoader:
                      _versionBootLoader = aValue;
                      break;
                  case GetInfoHourCount:
                      // A value like 12.5 is stored as 12.5; text such as abc throws
                      // NumberFormatException, which is caught below, so _hourCount keeps its
                      // cleared value of 0.
                      _hourCount = Double.parseDouble(aValue);
                      break;
                  case GetInfoManufactureDate:
                      // The chained assignment keeps the public and private manufacture dates
                      // identical.
                      _dateTimeOfManufacture = dateTimeOfManufacture = stringToDate(aValue);
                      break;
                  case GetInfoCalibrationDate:
                      _dateTimeCalibration = dateTimeCalibration = stringToDate(aValue);
                      break;
                  case GetInfoDigitalPcbVersion:
                      _versionPcbDigital = aValue;
                      break;
                  case GetInfoVersionPcbInterface:
                      _versionPcbInterface = aValue;
                      break;
                  case GetInfoVersionPcbAnalogUpper:
                      _versionPcbAnalogUpper = aValue;
                      break;
                  case GetInfoVersionPcbAnalogLower:
                      _versionPcbAnalogLower = aValue;
                      break;
                  case GetInfoVersionLogRecordSchema:
                      _versionLogRecordSchema = aValue;
                      break;
                  case GetInfoVersionMcu:
                      _versionMcu = aValue;
                      break;
                  case GetSysHourCount:
                      _sysHourCount = aValue;
                      break;
                  // Reached only for enum constants that have no case here; the value is logged
                  // and dropped.
                  default:
                      DbgLog(String.format("Unexpected GETINFO field[%d]=\"%s\"", aIndex, aValue));
                      break;
              }
          } catch (Exception e) {
              DbgLog(String.format("Exception parsing GETINFO field[%d]=\"%s\"", aIndex, aValue));
              Log.e(TAG, "Cannot GETINFO setProperty", e);
          }
      }
    
      /**
       * Resets every property, including the Bluetooth name and address, and marks the data
       * invalid; parseGetInfoString calls this first so that no value from an earlier reply
       * survives.
       */
      public void clear() {
          _valid = false;
          _infoDataString = "";
          _modelName = "";
          _subModelName = "";
          _modelNumber = "";
          _serialNumber = "";
          _versionSoftware = "";
          _versionBootLoader = "";
          _hourCount = 0.0;
          _dateTimeOfManufacture = dateTimeOfManufacture = new Date(0);
          _dateTimeCalibration = dateTimeCalibration = new Date(0);
          _versionPcbDigital = "";
          _versionPcbInterface = "";
          _versionPcbAnalogUpper = "";
          _versionPcbAnalogLower = "";
          _versionLogRecordSchema = "";
          _versionMcu = "";
          _bluetoothName = "";
          _bluetoothAddress = "";
          _sysHourCount = "";
      }
    
      /**
       * Returns true only when every parsed field matches its pattern and there are 15 or 16
       * fields. On an unexpected exception it returns false, and the fields set before the failure
       * remain.
       */
      public Boolean parseGetInfoString(String infoString) {
          clear();
          int index = 0;
          String field = "";
          String pattern = "";
          try {
              // Validity starts true, and each later check can only lower it, so one bad field or
              // a wrong count marks the whole reply invalid.
              _valid = true;
              _infoDataString = infoString;
    
              // String.split drops trailing empty strings, so a reply ending in commas has fewer
              // fields than its commas suggest; for example, "UtiliGuard,A,," gives 2 fields.
              List<String> fields = Arrays.asList(infoString.split(","));
              pattern = "";
              for (index = 0; index < fields.size(); index++) {
                  field = fields.get(index).trim();
                  // Fields past the end of the pattern table are not parsed; the count check
                  // further down marks such a reply invalid.
                  if (index >= LocatorFieldValidationPattern.length) {
                      DbgLog(String.format("field[%d]=\"%s\" exceeded maxFieldsExpected count: %d", index, field, LocatorFieldValidationPattern.length));
                      break;
                  }
                  pattern = LocatorFieldValidationPattern[index];
                  Pattern p = Pattern.compile(pattern);
                  Matcher m = p.matcher(field);
                  // matches() requires the whole trimmed field to fit, so the first field must be
                  // exactly UtiliGuard. A mismatch skips only that field, and the loop goes on.
                  if (!m.matches()) {
                      DbgLog(String.format("*** GETINFO not match field[%d]=%s (pattern=%s)", index, field, pattern));
                      _valid = false;
                  } else {
                      setProperty(index, field);
                  }
              }
              // With 16 patterns, this flags fewer than 15 fields: 14 fields fail, while 15 pass.
              // The trailing system hour count may therefore be absent, which leaves _sysHourCount
              // empty.
              if (LocatorFieldValidationPattern.length - 1 > fields.size()) {
                  DbgLog(String.format("Missing fields - expected %d, found %d", LocatorFieldValidationPattern.length, fields.size()));
                  _valid = false;
              }
              // More than 16 fields is an error; with 17 fields, for example, the loop has already
              // stopped before the seventeenth.
              if (LocatorFieldValidationPattern.length < fields.size()) {
                  DbgLog(String.format("Too many fields - expected %d, found %d", LocatorFieldValidationPattern.length, fields.size()));
                  _valid = false;
              }
    
              // Tracker identification properties
              _bluetoothName = String.format("%s_%s","MFLRX", _serialNumber);
    
              // Debug
              DbgLog("*** sGetInfo ************");
              // By this point _bluetoothName is MFLRX_ plus the serial number, so serial 1234
              // gives MFLRX_1234, and the name is MFLRX_ alone when no serial was stored.
              DbgLog(String.format("_infoDataString........: %s", _infoDataString));
              DbgLog(String.format("_valid.................: %s", (_valid) ? "true" : "false"));
              DbgLog(String.format("_modelName.............: %s", _modelName));
              DbgLog(String.format("_subModelName..........: %s", _subModelName));
              DbgLog(String.format("_modelNumber...........: %s", _modelNumber));
              DbgLog(String.format("_serialNumber..........: %s", _serialNumber));
              DbgLog(String.format("_versionSoftware.......: %s", _versionSoftware));
              DbgLog(String.format("_versionBootLoader.....: %s", _versionBootLoader));
              DbgLog(String.format("_hourCount.............: %s", _hourCount));
              DbgLog(String.format("_dateTimeOfManufacture.: %s", _dateTimeOfManufacture));
              DbgLog(String.format("_dateTimeCalibration...: %s", _dateTimeCalibration));
              DbgLog(String.format("_versionPcbDigital.....: %s", _versionPcbDigital));
              DbgLog(String.format("_versionPcbInterface...: %s", _versionPcbInterface));
              DbgLog(String.format("_versionPcbAnalogUpper.: %s", _versionPcbAnalogUpper));
              DbgLog(String.format("_versionPcbAnalogLower.: %s", _versionPcbAnalogLower));
              DbgLog(String.format("_versionLogRecordSchema: %s", _versionLogRecordSchema));
              DbgLog(String.format("_versionMcu............: %s", _versionMcu));
              DbgLog(String.format("_sysHourCount..........: %s", _sysHourCount));
              DbgLog(String.format("_bluetoothName..........: %s", _bluetoothName));
              DbgLog(String.format("_bluetoothAddress.......: %s", _bluetoothAddress));
              return _valid;
          } catch (Exception e) {
              // Logs the position, field and pattern in use when the failure happened.
              Log.e(TAG, String.format("Unexpected exception parseGetInfoString field[%d]='%s', pattern='%s', ", index, field, pattern), e);
              return false;
          }
      }
    
      /**
       * Builds a fresh map on each call; hourCount goes out as a number and every other property
       * as a string.
       */
      public WritableMap getMap() {
          WritableMap map = Arguments.createMap();
          map.putString("modelName", _modelName);
          map.putString("subModelName", _subModelName);
          map.putString("modelNumber", _modelNumber);
          map.putString("serialNumber", _serialNumber);
          map.putString("versionSoftware", _versionSoftware);
          map.putString("versionBootLoader", _versionBootLoader);
          map.putDouble("hourCount", _hourCount);
          map.putString("versionPcbDigital", _versionPcbDigital);
          map.putString("versionPcbInterface", _versionPcbInterface);
          map.putString("versionPcbAnalogUpper", _versionPcbAnalogUpper);
          map.putString("versionPcbAnalogLower", _versionPcbAnalogLower);
          map.putString("versionLogRecordSchema", _versionLogRecordSchema);
          map.putString("versionMcu", _versionMcu);
          map.putString("sysHourCount", _sysHourCount);
          // Dates are written in the default time zone with its offset, so an unset date, Date(0),
          // appears as the epoch in local time rather than as a missing value.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
          map.putString("dateTimeOfManufacture", sdf.format(_dateTimeOfManufacture));
          map.putString("dateTimeCalibration", sdf.format(_dateTimeCalibration));
          map.putString("bluetoothName", _bluetoothName);
          map.putString("bluetoothAddress", _bluetoothAddress);
          // The untrimmed reply text is passed through exactly as it was received.
          map.putString("getInfo", _infoDataString);
          return map;
      }
    
    }
