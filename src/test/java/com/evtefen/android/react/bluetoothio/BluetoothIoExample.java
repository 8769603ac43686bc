package com.evtefen.android.react.bluetoothio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the React Native host's part and no more. Under Robolectric (the Android host) it
 * sets up what a phone and a user would supply, an enabled adapter, a paired tracker with the
 * tracker stand-in on its link and a UtiliGuard in range, then calls the package's modules as a JS
 * app would, printing each event and promise result.
 *
 * Run it with: mvn -B test -Dtest=BluetoothIoExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothIoExample {

    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        host.pairTracker("TK_1045872", "00:11:22:33:44:55");
        System.out.println("isEnabled -> " + host.call("isEnabled"));

        Host.Call discovery = new Host.Call();
        host.io.discoveryStart(discovery);
        BluetoothDevice utiliGuard = host.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(utiliGuard).setName("MFLRX_220331");
        host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        host.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, utiliGuard)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
        host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        System.out.println("discoveryStart -> " + discovery.get());

        ReadableMap tracker = (ReadableMap) host.await("deviceFound");
        System.out.println("TCMWTrackerManager.connect " + tracker.getString("name"));
        host.trackers.connect(tracker);
        host.await("connected");
        System.out.println("TCMWTrackerManager.sendCommand GETINFO");
        host.trackers.sendCommand(IdTrackerCommand.IdTrackerCommandGetInfo.getValue(), "");
        host.await("trackerConfigurationUpdated");
        host.trackers.disconnect();
    }
}
