/*
 * Wraps an Android BluetoothDevice and turns it into a React WritableMap for the JavaScript side.
 * An instance is built either from a scanned device or from a map whose "address" is resolved
 * through the default adapter. getMap combines the address, the bond-state text, a display name, a
 * category taken from the name prefix and the last RSSI set, and all of these values are strings.
 */
package com.evtefen.android.react.bluetoothio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

public class TCMWBluetoothDeviceInfo {


    /**
     * Static and shared by every instance. Each constructor re-puts the same three entries through
     * initialize, which is harmless but means the map is empty until the first instance exists.
     */
    private static final HashMap<Integer, String> mMapBondStateToString = new HashMap<Integer, String>();

    BluetoothDevice mBluetoothDevice;

    /**
     * Reported as rssi until setRssi is called, so a device that was never measured shows -102.
     */
    private static final int RssiUnreachableDbm = -102;
    private int mRssi = RssiUnreachableDbm;

    private String bondStateToString(int bondState) {
        if (mMapBondStateToString.containsKey(bondState)) {
            return mMapBondStateToString.get(bondState);
        } else {
            // Any bond state not in the map is reported as "none".
            return mMapBondStateToString.get(BluetoothDevice.BOND_NONE);
        }
    }

    public WritableMap getMap() {
        WritableMap deviceOptions = Arguments.createMap();
        String address = mBluetoothDevice.getAddress();
        deviceOptions.putString("address", address);
        deviceOptions.putString("bondState", bondStateToString(mBluetoothDevice.getBondState()));
        // Devices without a name fall back to their address, so the "name" field is never null.
        String name = mBluetoothDevice.getName() == null ? address : mBluetoothDevice.getName();
        deviceOptions.putString("name", name);

        TCMWDeviceCategory tcmwDeviceCategory = getDeviceCategory();
        String categoryString = "unknown";
        if (TCMWDeviceCategory.TCMWDeviceCategoryTracker == tcmwDeviceCategory) {
            categoryString = "tracker";
        } else if (TCMWDeviceCategory.TCMWDeviceCategoryGps == tcmwDeviceCategory) {
            categoryString = "gps";
        } else if (TCMWDeviceCategory.TCMWDeviceCategoryUtiliGuard == tcmwDeviceCategory) {
            categoryString = "utiliguard";
        }


        deviceOptions.putString("category", categoryString);
        deviceOptions.putString("rssi", String.valueOf(mRssi));
        deviceOptions.putString("isConnected", "false");
        return deviceOptions;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public TCMWDeviceCategory getDeviceCategory() {
        if (null == mBluetoothDevice.getName()) {
            return TCMWDeviceCategory.TCMWDeviceCategoryUnsupported;
        }

        String name = mBluetoothDevice.getName();

        // matches tests the whole name, so ".*" turns these into prefix checks: "MFL2RX_7" gives
        // UtiliGuard, "TK_01" gives Tracker and "tk_01" gives Unsupported.
        if (name.matches("(MFLRX_|MFL2RX_).*")) {
            return TCMWDeviceCategory.TCMWDeviceCategoryUtiliGuard;
        } else if (name.matches("(TK_|TD_|CD_).*")) {
            return TCMWDeviceCategory.TCMWDeviceCategoryTracker;
        } else {
            return TCMWDeviceCategory.TCMWDeviceCategoryUnsupported;
        }
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }
    private static final String TAG = "TCMWBluetoothDeviceInfo";

    private void initialize(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        mMapBondStateToString.put(BluetoothDevice.BOND_NONE, "none");
        mMapBondStateToString.put(BluetoothDevice.BOND_BONDING, "bonding");
        mMapBondStateToString.put(BluetoothDevice.BOND_BONDED, "bonded");
    }

    public TCMWBluetoothDeviceInfo(BluetoothDevice bluetoothDevice)
    {
        initialize(bluetoothDevice);
    }
    public TCMWBluetoothDeviceInfo(ReadableMap initialParameters)
    {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException when the "address" string is not a valid
        // Bluetooth address.
        BluetoothDevice device = adapter.getRemoteDevice(initialParameters.getString("address"));
        initialize(device);
    }

    @Override
    public String toString()
    {
        return mBluetoothDevice.toString();
    }

}
