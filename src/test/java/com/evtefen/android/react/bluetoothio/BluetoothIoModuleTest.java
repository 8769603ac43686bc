/*
 * Robolectric tests that drive both modules as JS would, through a Host that builds them on one
 * context. Promise results are read with host.call or a Host.Call's get(). A rejection surfaces
 * there as an ExecutionException whose cause carries the message, and events are read with
 * host.await. Adapter state, discovery and bond changes are simulated by sending the system
 * broadcasts the modules react to, in the order Android sends them.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Map;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class BluetoothIoModuleTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh Host and no state
     * carries between tests.
     */
    private final Host host = new Host();

    private void broadcast(Intent intent) {
        host.context.sendBroadcast(intent);
    }

    /**
     * Simulates one bond transition for device; the pairing tests settle their promises by sending
     * these broadcasts in Android's order.
     */
    private void bondChange(BluetoothDevice device, int previousState, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /**
     * The constants follow getValue(), not ordinal(): UtiliGuard is category 3 and Classic control
     * is 2. For the model entries the two differ, since TKRecon1 is 9 although its ordinal is 10,
     * and Invalid is -1 although its ordinal is 0.
     */
    @Test
    public void packageGivesBothModulesAndTheirConstants() {
        assertEquals("TCMWBluetoothIo", host.io.getName());
        assertEquals("TCMWTrackerManager", host.trackers.getName());
        Map<String, Object> constants = host.io.getConstants();
        assertEquals(3, constants.get("deviceCategoryUtiliGuard"));
        assertEquals(2, constants.get("trackerControlClassic"));
        assertEquals(-1, constants.get("trackerModelInvalid"));
        assertEquals(9, constants.get("trackerModelTKRecon1"));
        assertTrue(new TCMWBluetoothIoPackage().createViewManagers(host.context).isEmpty());
    }

    @Test
    public void adapterEnableDisableNameAndSettings() throws Exception {
        // The adapter starts disabled here; enable and disable change it directly, with no
        // broadcast needed.
        assertEquals(false, host.call("isEnabled"));
        host.call("enable");
        assertEquals(true, host.call("isEnabled"));
        host.call("disable");
        assertEquals(false, host.call("isEnabled"));

        // The adapter events come from ACTION_STATE_CHANGED alone: STATE_ON gives bluetoothEnabled
        // and STATE_OFF gives bluetoothDisabled.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.await("bluetoothEnabled");
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.await("bluetoothDisabled");

        host.call("setAdapterName", "Rig 7");
        assertEquals("Rig 7", host.adapter.getName());
        // showSettings starts the system Bluetooth settings screen, which is read back from the
        // application's started activities.
        host.io.showSettings("");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
    }

    @Test
    public void requestEnableAsksThroughTheActivity() throws Exception {
        // With no current Activity, the request is rejected with "Cannot start activity".
        try {
            host.call("requestEnable");
            fail("resolved with no Activity");
        } catch (ExecutionException e) {
            assertEquals("Cannot start activity", e.getCause().getMessage());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes the activity current, so requestEnable starts ACTION_REQUEST_ENABLE
        // through it and waits for the result.
        host.context.onHostResume(activity);
        Host.Call accepted = new Host.Call();
        host.io.requestEnable(accepted);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        host.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null);
        assertEquals(true, accepted.get());

        Host.Call cancelled = new Host.Call();
        host.io.requestEnable(cancelled);
        // A second request reuses the same request code, and RESULT_CANCELED rejects it.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        host.context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null);
        try {
            cancelled.get();
            fail("resolved when cancelled");
        } catch (ExecutionException e) {
            assertEquals("User did not enable Bluetooth", e.getCause().getMessage());
        }

        // Once the adapter is enabled, requestEnable resolves true without starting any activity.
        host.call("enable");
        assertEquals(true, host.call("requestEnable"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void discoveryReportsBondedThenFoundDevices() throws Exception {
        // The bonded device is reported as deviceFound as soon as discovery starts, before any
        // broadcast, and it is left out of the resolved list.
        host.pair("TK_1045872", "00:11:22:33:44:0A");
        BluetoothDevice found = host.adapter.getRemoteDevice("00:11:22:33:44:0B");
        shadowOf(found).setName("MFLRX_220331");
        Host.Call discovery = new Host.Call();
        host.io.discoveryStart(discovery);
        ReadableMap bonded = (ReadableMap) host.await("deviceFound");
        assertEquals("TK_1045872", bonded.getString("name"));
        assertEquals("tracker", bonded.getString("category"));
        assertTrue(host.adapter.isDiscovering());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        host.await("discoveryStarted");
        // ACTION_FOUND gives a deviceFound map with bond state none, category utiliguard for this
        // name, and the short RSSI as a string: -61 gives "-61".
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        ReadableMap device = (ReadableMap) host.await("deviceFound");
        assertEquals("MFLRX_220331", device.getString("name"));
        assertEquals("00:11:22:33:44:0B", device.getString("address"));
        assertEquals("none", device.getString("bondState"));
        assertEquals("utiliguard", device.getString("category"));
        assertEquals("-61", device.getString("rssi"));

        // The finish broadcast resolves the promise with the found devices only and emits
        // discoveryFinished with their count, here 1.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ReadableArray devices = (ReadableArray) discovery.get();
        assertEquals(1, devices.size());
        assertEquals("00:11:22:33:44:0B", devices.getMap(0).getString("address"));
        assertEquals(1, ((ReadableMap) host.await("discoveryFinished")).getInt("count"));

        // discoveryStop cancels a running discovery, so isDiscovering drops to false.
        host.io.discoveryStart(new Host.Call());
        host.call("discoveryStop");
        assertFalse(host.adapter.isDiscovering());
    }

    @Test
    public void restartedDiscoveryResolvesEachRunWithItsOwnDevices() throws Exception {
        host.call("enable");
        BluetoothDevice first = host.adapter.getRemoteDevice("00:11:22:33:44:1A");
        BluetoothDevice second = host.adapter.getRemoteDevice("00:11:22:33:44:1B");
        Host.Call firstRun = new Host.Call();
        host.io.discoverUnpairedDevices(firstRun);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, first));

        // The second run cancels the first: Android sends the first run's finish, then the second's start.
        Host.Call secondRun = new Host.Call();
        host.io.discoverUnpairedDevices(secondRun);
        // This finish belongs to the first run and resolves firstRun with 1A; the start that
        // follows opens a new list for secondRun.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, second));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Each run resolves with its own devices: 1A for the first run and only 1B for the second.
        assertEquals("00:11:22:33:44:1A", ((ReadableArray) firstRun.get()).getMap(0).getString("address"));
        ReadableArray devices = (ReadableArray) secondRun.get();
        assertEquals(1, devices.size());
        assertEquals("00:11:22:33:44:1B", devices.getMap(0).getString("address"));
    }

    @Test
    public void discoveryWithNoAdapterResolvesEmptyAndLeavesNoReceiver() throws Exception {
        // With Bluetooth unsupported, the Host has no adapter; discovery then resolves an empty
        // array and leaves no ACTION_FOUND receiver registered.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host noAdapter = new Host();
        Host.Call discovery = new Host.Call();
        noAdapter.io.discoverUnpairedDevices(discovery);
        assertEquals(0, ((ReadableArray) discovery.get()).size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void listGivesTheBondedDevices() throws Exception {
        host.pair("TK_1045872", "00:11:22:33:44:0D");
        // list resolves the bonded devices, each with an id equal to its address.
        ReadableArray devices = (ReadableArray) host.call("list");
        assertEquals(1, devices.size());
        assertEquals("TK_1045872", devices.getMap(0).getString("name"));
        assertEquals("00:11:22:33:44:0D", devices.getMap(0).getString("address"));
        assertEquals("00:11:22:33:44:0D", devices.getMap(0).getString("id"));
    }

    @Test
    public void pairAndUnpairSettleOnTheBondChange() throws Exception {
        host.call("enable");
        BluetoothDevice device = host.adapter.getRemoteDevice("00:11:22:33:44:0C");
        // setCreatedBond(true) lets createBond start on Robolectric's device; the promise then
        // waits for the bond broadcasts.
        shadowOf(device).setCreatedBond(true);
        Host.Call pair = new Host.Call();
        host.io.pairDevice("00:11:22:33:44:0C", pair);
        bondChange(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        // The pairing resolves true after BONDING then BONDED, and bondStateChanged carries the
        // device's address.
        bondChange(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(true, pair.get());
        assertEquals("00:11:22:33:44:0C", ((ReadableMap) host.await("bondStateChanged")).getString("address"));

        Host.Call unpair = new Host.Call();
        host.io.unpairDevice("00:11:22:33:44:0C", unpair);
        // Unpairing settles on the move from BONDED to NONE.
        bondChange(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(true, unpair.get());
        host.await("bondStateChanged");
    }

    @Test
    public void pairingThatCannotStartOrFailsIsRejected() throws Exception {
        host.call("enable");
        // A malformed address such as 00-11-22 rejects both calls, with that address in the
        // message.
        assertRejected("Could not pair bluetoothDevice 00-11-22", "pairDevice", "00-11-22");
        assertRejected("Could not unpair bluetoothDevice 00-11-22", "unpairDevice", "00-11-22");
        // createBond refuses to start: Robolectric's device does until setCreatedBond(true).
        assertRejected("Could not pair bluetoothDevice 00:11:22:33:44:0E", "pairDevice", "00:11:22:33:44:0E");

        BluetoothDevice device = host.adapter.getRemoteDevice("00:11:22:33:44:0F");
        shadowOf(device).setCreatedBond(true);
        Host.Call pair = new Host.Call();
        host.io.pairDevice("00:11:22:33:44:0F", pair);
        bondChange(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        // BONDING falling back to NONE rejects the pairing, and afterwards no receiver for bond
        // changes is left registered.
        bondChange(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        try {
            pair.get();
            fail("resolved a failed pairing");
        } catch (ExecutionException e) {
            assertEquals("Could not pair bluetoothDevice 00:11:22:33:44:0F", e.getCause().getMessage());
        }
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
    }

    /**
     * Calls method through host.call and expects a rejection whose cause has exactly this message.
     */
    private void assertRejected(String message, String method, Object... args) throws Exception {
        try {
            host.call(method, args);
            fail(method + " resolved");
        } catch (ExecutionException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }
}
