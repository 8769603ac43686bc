/*
 * Bridges Android classic Bluetooth to React Native JS. JS calls come in as promise-returning
 * methods that switch the adapter, run discovery, pair, connect, write and read, and results go
 * back as resolved promises plus events from sendEvent. A TCMWBluetoothSerialService made in the
 * constructor handles connections. Connection results and incoming text reach the module through
 * the package-private callbacks, which settle the held connect promise, emit events and append to
 * one receive buffer. Discovery and pairing register a BroadcastReceiver per call that settles the
 * promise field set just before it, and only addresses that discovery put in the shared map can be
 * connected.
 */
package com.evtefen.android.react.bluetoothio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Also serves as the React listener for activity results and host lifecycle. The five methods at
 * the end are separate entry points that Java code can call directly.
 */
public class TCMWBluetoothIoModule
        extends ReactContextBaseJavaModule
        implements ActivityEventListener, LifecycleEventListener
{
    /**
     * Read once when the class loads. It gates only DbgLog; the direct Log.d and Log.e calls in
     * many methods log whatever its value.
     */
    private final static boolean D = DebugHelper.isDebug();
    private static final String TAG = "TCMWBluetoothIoModule";
    /**
     * onActivityResult compares incoming request codes with these two values to tell the enable
     * prompt's result from a pairing result.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_PAIR_DEVICE = 2;

    // Names of the events sent to JS
    public enum Events {
        /**
         * toString gives the string actually emitted, so JS listens for "bluetoothEnabled" and not
         * "BT_ENABLED". Success, device-found, bond and discovery events are sent as literal
         * strings such as "connected" rather than through this enum.
         */
        BT_ENABLED("bluetoothEnabled"),
        BT_DISABLED("bluetoothDisabled"),
        CONN_SUCCESS("connectionSuccess"),
        CONN_FAILED("connectionFailed"),
        CONN_LOST("connectionLost"),
        DEVICE_READ("read"),
        ERROR("error");

        private final String event;

        Events(String event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return event;
        }
    }

    /**
     * Created once per module and never replaced; disconnect, close, onHostDestroy and
     * onCatalystInstanceDestroy all call stop on it.
     */
    private TCMWBluetoothSerialService mBluetoothService = null;    // Member object for the services

    /**
     * Null when the device has no Bluetooth adapter. The JS methods check for that and then
     * resolve false, resolve an empty array or skip the adapter call.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private ReactApplicationContext m_reactContext;

    /**
     * Shared by every instance of this module because it is static. discoveryStart clears it and
     * refills it with bonded devices, and the discovery receiver adds each found device. connect
     * only looks addresses up here, so an address can be connected only after a discoveryStart or
     * discovery run has seen it. It is synchronized, because the discovery receiver fills it on the
     * main thread while JS calls reach it on the module's thread.
     */
    private static final Map<String, BluetoothDevice> mMapAddressToBluetoothDevice = Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());

    /**
     * Each kind of pending operation has one slot. A new call of the same kind replaces the field,
     * and the code that settles a promise sets the field back to null so no promise is settled
     * twice.
     */
    private Promise mEnabledPromise;
    private Promise mPairDevicePromise;
    private Promise mDeviceDiscoveryPromise;
    private Promise mConnectedPromise;
    /**
     * Holds the received text in arrival order. onData appends at the end, and the read methods
     * remove from the front. StringBuffer's synchronized methods let appends and reads come from
     * different threads.
     */
    private StringBuffer mBuffer = new StringBuffer();
    /**
     * withDelimiter stores the value here. readUntilDelimiter splits on the delimiter passed to it
     * as an argument.
     */
    private String delimiter = "\r\n";
    /**
     * Notified through readyRead after each onData append. It stays null until
     * setConnectionDelegate is called.
     */
    private TCMWConnectionDelegate m_connectionListenerDelegate = null;
    /**
     * Kept so onCatalystInstanceDestroy can unregister the same receiver that was registered in
     * the constructor.
     */
    private BroadcastReceiver mBluetoothStateReceiver;
    /**
     * Does nothing when D is false, so debug-only messages cost just the string building at the
     * call site.
     */
    void DbgLog(final String s) {
        if (!D) {
            return;
        }
        Log.d(TAG, s);
    }
    void setConnectionDelegate(TCMWConnectionDelegate connectionListenerDelegate) {
        m_connectionListenerDelegate = connectionListenerDelegate;
    }

    /**
     * The order matters. The adapter and service must exist before the first state event and
     * before any JS call. The listeners are registered here, so activity results and host
     * destruction reach this instance for its whole life.
     */
    public TCMWBluetoothIoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        DbgLog("Bluetooth module started");

        m_reactContext = reactContext;
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothService == null) {
            // Initialize the BluetoothTCMService to perform bluetooth connections
            mBluetoothService = new TCMWBluetoothSerialService(this);
        }

        // Reports the starting state once. If no catalyst instance is active yet, sendEvent drops
        // the event, and JS only hears of later changes from the state receiver.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            sendEvent(Events.BT_ENABLED.toString(), null);
        } else {
            sendEvent(Events.BT_DISABLED.toString(), null);
        }

        // Support for stuff in onActivityResult
        reactContext.addActivityEventListener(this);

        // Support for onHostDestroy
        reactContext.addLifecycleEventListener(this);

        // Receive bluetooth state changes
        registerBluetoothStateReceiver();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("deviceCategoryUnsupported", TCMWDeviceCategory.TCMWDeviceCategoryUnsupported.getValue());
        constants.put("deviceCategoryGps", TCMWDeviceCategory.TCMWDeviceCategoryGps.getValue());
        constants.put("deviceCategoryTracker", TCMWDeviceCategory.TCMWDeviceCategoryTracker.getValue());
        constants.put("deviceCategoryUtiliGuard", TCMWDeviceCategory.TCMWDeviceCategoryUtiliGuard.getValue());
        constants.put("trackerControlInvalid", TCMWTrackerControl.TCMWTrackerControlInvalid.getValue());
        constants.put("trackerControlDrillLok", TCMWTrackerControl.TCMWTrackerControlDrillLok.getValue());
        constants.put("trackerControlClassic", TCMWTrackerControl.TCMWTrackerControlClassic.getValue());
        constants.put("trackerModelInvalid", TCMWTrackerModel.TCMWTrackerModelInvalid.getValue());
        constants.put("trackerModelCommanderIntegrated", TCMWTrackerModel.TCMWTrackerModelCommanderIntegrated.getValue());
        constants.put("trackerModelCommander7", TCMWTrackerModel.TCMWTrackerModelCommander7.getValue());
        constants.put("trackerModelTDRecon", TCMWTrackerModel.TCMWTrackerModelTDRecon.getValue());
        constants.put("trackerModelTD", TCMWTrackerModel.TCMWTrackerModelTD.getValue());
        constants.put("trackerModelTKQ", TCMWTrackerModel.TCMWTrackerModelTKQ.getValue());
        constants.put("trackerModelTKD", TCMWTrackerModel.TCMWTrackerModelTKD.getValue());
        constants.put("trackerModelTK", TCMWTrackerModel.TCMWTrackerModelTK.getValue());
        constants.put("trackerModelTKRecon4", TCMWTrackerModel.TCMWTrackerModelTKRecon4.getValue());
        constants.put("trackerModelTKRecon2", TCMWTrackerModel.TCMWTrackerModelTKRecon2.getValue());
        constants.put("trackerModelTKRecon1", TCMWTrackerModel.TCMWTrackerModelTKRecon1.getValue());
        return constants;
    }

    @Override
    public String getName() {
        // JS finds the module under this name in NativeModules.
        return "TCMWBluetoothIo";
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode,
            final int resultCode, final Intent intent) {
        DbgLog("On activity result request: " + requestCode
                + ", result: " + resultCode);

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                DbgLog("User enabled Bluetooth");
                if (mEnabledPromise != null) {
                    mEnabledPromise.resolve(true);
                }
            } else {
                DbgLog("User did *NOT* enable Bluetooth");
                if (mEnabledPromise != null) {
                    mEnabledPromise.reject(new Exception("User did not enable Bluetooth"));
                }
            }
            // Cleared for both the OK and the cancel outcome, so a later result with the same code
            // cannot touch a promise that is already settled.
            mEnabledPromise = null;
        }
        // Only logged. The pairing promise is settled by the bond-state receiver, not by an
        // activity result.
        if(requestCode == REQUEST_PAIR_DEVICE) {
            if(resultCode == Activity.RESULT_OK)
            {
                DbgLog("Pairing ok");
            }
            else
            {
                DbgLog("Pairing failed");
            }
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        DbgLog("On new intent");
    }

    @Override
    public void onHostResume() {
        DbgLog("Host resume");
    }

    @Override
    public void onHostPause() {
        DbgLog("Host pause");
    }

    @Override
    public void onHostDestroy() {
        // Ends any connection when the host activity is destroyed. The state receiver stays
        // registered until the catalyst instance is destroyed.
        DbgLog("Host destroy");
        mBluetoothService.stop();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        DbgLog("Catalyst instance destroyed");
        super.onCatalystInstanceDestroy();
        mBluetoothService.stop();
        m_reactContext.unregisterReceiver(mBluetoothStateReceiver);
    }

    @ReactMethod
    public void open() {
        Log.d(TAG, "open");
    };

    /**
     * Not exposed to JS. It lets Java callers stop the serial service, and it does nothing if the
     * service is null.
     */
    public void close() {
        Log.d(TAG, "close");
        if(null != mBluetoothService) {
            mBluetoothService.stop();
        }
    }

    @ReactMethod
    public void discoveryStart(final Promise promise) {
        Log.d(TAG, "discoveryStart");

        // Get a set of currently paired devices
        mMapAddressToBluetoothDevice.clear();
        if(null != mBluetoothAdapter) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                mMapAddressToBluetoothDevice.put(bluetoothDevice.getAddress(), bluetoothDevice);

                Log.d(TAG, "pairedDevice " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName());
                TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(bluetoothDevice);
                sendEvent("deviceFound", deviceInfo.getMap());
            }
        }
        // At this point the map holds only bonded devices, so this logs the bonded count.
        Log.d(TAG, String.format("pairedDevices[%d]", mMapAddressToBluetoothDevice.size()));

        discoverUnpairedDevices(promise);
    }

    @ReactMethod
    public void discoveryStop(final Promise promise) {
        Log.d(TAG, "discoveryStop");
        cancelDiscovery(promise);
    }

    /**
     * param is only logged. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
     * the application context and not from an Activity.
     */
    @ReactMethod
    public void showSettings(final String param) {
        Log.d(TAG, "showSettings " + param);
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_reactContext.startActivity(intent);
    }

    @ReactMethod
    public void getBondedDeviceList(final String param) {
        Log.d(TAG, "getBondedDeviceList");
    }

    @ReactMethod
    public void requestEnable(final Promise promise) {
        // Ask the user to enable Bluetooth unless it already is
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Activity currentActivity = getCurrentActivity();
            mEnabledPromise = promise;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (currentActivity != null) {
                currentActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
            } else {
                // Without an activity there is nothing to start a result from. The promise is
                // rejected, and an "error" event carries the same message to JS listeners.
                Exception e = new Exception("Cannot start activity");
                Log.e(TAG, "Cannot start activity", e);
                mEnabledPromise.reject(e);
                mEnabledPromise = null;
                onError(e);
            }
        } else {
           promise.resolve(true);
        }
    }

    @ReactMethod
    public void enable(final Promise promise) {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void disable(final Promise promise) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void isEnabled(final Promise promise) {
        boolean bEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        Log.d(TAG, String.format("mBluetoothAdapter isEnabled: %b", bEnabled));
        promise.resolve(bEnabled);
    }


    @ReactMethod
    public void withDelimiter(final String delimiter, final Promise promise) {
        this.delimiter = delimiter;
        promise.resolve(true);
    }


    @ReactMethod
    public void list(final Promise promise) {
        final WritableArray deviceList = Arguments.createArray();
        if(null != mBluetoothAdapter) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                deviceList.pushMap(deviceToWritableMap(device));
            }
        }
        promise.resolve(deviceList);
    }


    @ReactMethod
    public void discoverUnpairedDevices(final Promise promise) {
        DbgLog("Discover unpaired called");

        mDeviceDiscoveryPromise = promise;
        BroadcastReceiver receiver = registerBluetoothDeviceDiscoveryReceiver();

        if(null != mBluetoothAdapter) {
            // Cancel any discovery in progress
            if(mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            // true means the broadcasts will follow, and the receiver resolves the promise and
            // unregisters itself when discovery finishes. false falls through to the immediate
            // empty result below.
            if (mBluetoothAdapter.startDiscovery()) {
                return;
            }
        }
        // Without an adapter, or with Bluetooth off, no discovery runs: the promise resolves at
        // once with an empty array and the receiver goes.
        m_reactContext.unregisterReceiver(receiver);
        promise.resolve(Arguments.createArray());
    }

    @ReactMethod
    public void cancelDiscovery(final Promise promise) {
        DbgLog("Cancel discovery called");
        if(null != mBluetoothAdapter) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void pairDevice(final String id, final Promise promise) {
        DbgLog("TCMWBluetoothIo pair device: " + id);
        if(null != mBluetoothAdapter) {
            mPairDevicePromise = promise;
            // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
            // colon-separated uppercase MAC such as "00:11:22:AA:BB:CC", so such an id is rejected
            // below instead.
            BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(id) ? mBluetoothAdapter.getRemoteDevice(id) : null;
            if (device != null) {
                // Goes on to the private overload, which starts bonding and registers the receiver
                // that resolves the promise.
                pairDevice(device);
            } else {
                mPairDevicePromise.reject(new Exception("Could not pair bluetoothDevice " + id));
                mPairDevicePromise = null;
            }
        }
        else {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void unpairDevice(final String id, final Promise promise) {
        DbgLog("Unpair device: " + id);
        if(null != mBluetoothAdapter) {
            mPairDevicePromise = promise;
            BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(id) ? mBluetoothAdapter.getRemoteDevice(id) : null;
            if (device != null) {
                // Goes on to the private overload, which removes the bond by reflection.
                unpairDevice(device);
            } else {
                mPairDevicePromise.reject(new Exception("Could not unpair bluetoothDevice " + id));
                mPairDevicePromise = null;
            }
        }
        else {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void connect(final String address, final Promise promise) {
        DbgLog("connect: " + address);
        // The promise is kept until the service reports back: onConnectionFailed rejects it, while
        // onConnectionSuccess resolves it with true, beside the "connected" event.
        mConnectedPromise = promise;
        if (null != mBluetoothAdapter) {
            BluetoothDevice device = mMapAddressToBluetoothDevice.get(address);
            if (device != null) {
                // The return leaves the promise pending in mConnectedPromise until the service
                // reports success or failure.
                mBluetoothService.connect(device);
                return;
            } else {
                mConnectedPromise.reject(new Exception("Could not connect to " + address));
            }
        } else {
            promise.resolve(false);
        }
    }
    /**
     * Java-side counterpart of connect. It takes a device object rather than looking one up, and
     * it clears the held promise, so the results of this connection reach JS only as events.
     */
    public void open(final BluetoothDevice bluetoothDevice) {
        DbgLog("open: " + bluetoothDevice.getAddress());
        mConnectedPromise = null;
        if (null != mBluetoothAdapter && null != bluetoothDevice) {
            mBluetoothService.connect(bluetoothDevice);
        }
        else {
            // Sent without a params map, so JS gets no message for this failure.
            sendEvent(Events.CONN_FAILED.toString(), null);
        }
    }


    @ReactMethod
    public void disconnect(final Promise promise) {
        mBluetoothService.stop();
        promise.resolve(true);
    }


    @ReactMethod
    public void isConnected(final Promise promise) {
        promise.resolve(mBluetoothService.isConnected());
    }


    /**
     * timeoutInMs is only logged. The write goes to the service just as writeToDevice's does.
     */
    public void writeData(byte[] bytes, int timeoutInMs) {
        DbgLog(String.format("writeData[%d]: timeoutMs: %d", bytes.length, timeoutInMs));
        mBluetoothService.write(bytes);
    }
    @ReactMethod
    public void writeToDevice(final String message, final Promise promise) {
        DbgLog(String.format("writeToDevice: {%s}", message));

        // Get the message bytes and tell the BluetoothTCMService to write
        byte[] send = Base64.decode(message, Base64.DEFAULT);
        mBluetoothService.write(send);
        promise.resolve(true);
    }


    @ReactMethod
    public void readFromDevice(final Promise promise) {
        DbgLog("Read");
        int length = mBuffer.length();
        String result = mBuffer.substring(0, length);
        mBuffer.delete(0, length);
        promise.resolve(result);
    }

    @ReactMethod
    public void readUntilDelimiter(String delimiter, final Promise promise) {
        promise.resolve(readUntil(delimiter));
    }


    /**
     * Returns a copy of everything buffered without removing it.
     */
    public String bufferRead() {
        return mBuffer.toString();
    }

    @ReactMethod
    public void clear(final Promise promise) {
        mBuffer.setLength(0);
        promise.resolve(true);
    }


    @ReactMethod
    public void available(final Promise promise) {
        int length = mBuffer.length();
        promise.resolve(length);
    }


    @ReactMethod
    public void setAdapterName(final String name, final Promise promise) {
        if(null != mBluetoothAdapter) {
            mBluetoothAdapter.setName(name);
        }
        promise.resolve(true);
    }


    /**
     * Sends a "connected" event with the device info map, then resolves any pending connect with
     * true. Clearing the field lets a later failure of this connection emit only its event.
     */
    void onConnectionSuccess(BluetoothDevice bluetoothDevice) {
        DbgLog("onConnectionSuccess: "+bluetoothDevice.getAddress()+", "+bluetoothDevice.getName());

        TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(bluetoothDevice);
        sendEvent("connected", deviceInfo.getMap());
        if (mConnectedPromise != null) {
            mConnectedPromise.resolve(true);
        }
        mConnectedPromise = null;
    }

    /**
     * The event and the rejection carry the same message. After a successful connection the field
     * is null, so a later failure only emits the event.
     */
    void onConnectionFailed(String message) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);

        sendEvent(Events.CONN_FAILED.toString(), params);

        if (mConnectedPromise != null) {
            mConnectedPromise.reject(new Exception(message));
        }
        mConnectedPromise = null;
    }

    /**
     * Only an event is sent. No promise waits on a dropped connection, and the buffer keeps any
     * text already received.
     */
    void onConnectionLost(String message) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);

        sendEvent(Events.CONN_LOST.toString(), params);
    }

    /**
     * The exception's message, which may be null, goes to JS as the "message" field of an "error"
     * event.
     */
    void onError(Exception e) {
        WritableMap params = Arguments.createMap();
        params.putString("message", e.getMessage());

        sendEvent(Events.ERROR.toString(), params);
    }

    /**
     * Appends first, then notifies the delegate, so the delegate can read the new text right away.
     * Any exception in this path is logged and swallowed, and the appended text stays in the
     * buffer.
     */
    void onData(String data) {
        try {
            mBuffer.append(data);
            DbgLog(String.format("onData mBuffer[%d]: {}", mBuffer.length()));

            if (m_connectionListenerDelegate != null) {
                DbgLog("call readyRead");
                m_connectionListenerDelegate.readyRead();
            }
        }
        catch(Exception externalException)
        {
            Log.e(TAG, "Unexpected exception onData", externalException);

        }
    }

    /**
     * Appends without notifying the delegate, unlike onData.
     */
    void writeStringToReceiveBuffer(String data) {
        mBuffer.append(data);
    }

    /**
     * Counts chars in the buffer, not bytes.
     */
    public int readBytesAvailable() {
        return mBuffer.length();
    }
    /**
     * Returns -1 when seq is not buffered. Nothing is removed.
     */
    public int indexOf(String seq) {
        return mBuffer.indexOf(seq);
    }
    /**
     * All or nothing. With "ABCDE" buffered, readData(3) returns "ABC" and leaves "DE", while
     * readData(6) returns "" and leaves the buffer as it was. A count of 0 returns "" and removes
     * nothing, and a negative count makes substring throw.
     */
    public String readData(int count) {
        String sResult = "";
        if(mBuffer.length() >= count) {
            sResult = mBuffer.substring(0, count);
            mBuffer.delete(0, count);
        }
        return sResult;
    }

    /**
     * The returned text includes the terminator. An empty term is found at index 0, so it returns
     * "" and removes nothing.
     */
    private String readUntil(String term) {
        String data = "";
        int index = mBuffer.indexOf(term, 0);
        if (index > -1) {
            data = mBuffer.substring(0, index + term.length());
            mBuffer.delete(0, index + term.length());
        }
        return data;
    }

    private boolean isKitKatOrAbove() {
        // True on API level 19 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Events are silently dropped when no catalyst instance is active, for example before the JS
     * side has loaded or after it is torn down.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if(m_reactContext.hasActiveCatalystInstance()) {
            DbgLog("sendEvent: " + eventName);
            m_reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * "id" and "address" both hold the MAC address. "class" is left out when the device reports no
     * Bluetooth class, and "name" may be null.
     */
    private WritableMap deviceToWritableMap(BluetoothDevice device) {
        DbgLog("bluetoothDevice" + device.toString());
        WritableMap deviceMap = Arguments.createMap();
        deviceMap.putString("name", device.getName());
        deviceMap.putString("address", device.getAddress());
        deviceMap.putString("id", device.getAddress()); // mac address
        if (device.getBluetoothClass() != null) {
            deviceMap.putInt("class", device.getBluetoothClass().getDeviceClass());
        }
        return deviceMap;
    }


    private void pairDevice(BluetoothDevice bluetoothDevice) {
        // The receiver is registered before createBond so that no bond transition can be missed.
        // Success is reported later by that receiver, not by this method.
        try {
            DbgLog("pairDevice bluetoothDevice: " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName());
            BroadcastReceiver receiver = registerDevicePairingReceiver(bluetoothDevice.getAddress(), BluetoothDevice.BOND_BONDED);

            // A false result means no bond broadcast will come: the receiver goes and the pairing
            // promise is rejected.
            boolean result = bluetoothDevice.createBond();
            if (!result) {
                DbgLog("bluetoothDevice.createBond failed to start");
                m_reactContext.unregisterReceiver(receiver);
                mPairDevicePromise.reject(new Exception("Could not pair bluetoothDevice " + bluetoothDevice.getAddress()));
                mPairDevicePromise = null;
            }
            // Logged on every path that does not throw, including when bonding failed to start, so
            // it does not mean the pairing succeeded.
            DbgLog("Pairing finished. " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName());
        } catch (Exception e) {
            Log.e(TAG, "Cannot pair bluetoothDevice " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName(), e);
            if (mPairDevicePromise != null) {
                mPairDevicePromise.reject(e);
                mPairDevicePromise = null;
            }

            onError(e);
        }
    }

    private void unpairDevice(BluetoothDevice bluetoothDevice) {
        // removeBond is reached through reflection. If the method is missing or the call fails,
        // the catch rejects the pending promise and sends an "error" event.
        try {
            DbgLog("Start unpairing " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName());
            Method m = bluetoothDevice.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(bluetoothDevice, (Object[]) null);
            // The returned receiver is not kept. It unregisters itself when the bond goes from
            // BONDED to NONE.
            registerDevicePairingReceiver(bluetoothDevice.getAddress(), BluetoothDevice.BOND_NONE);
        } catch (Exception e) {
            Log.e(TAG, "Cannot unpair bluetoothDevice", e);
            if (mPairDevicePromise != null) {
                mPairDevicePromise.reject(e);
                mPairDevicePromise = null;
            }

            onError(e);
        }
    }

    /**
     * A new receiver is registered on every pair or unpair call. It reacts to bond changes of the
     * device at address that match BONDING to BONDED, BONDED to NONE or BONDING to NONE (a failed
     * pairing), and it unregisters itself only on those transitions.
     */
    private BroadcastReceiver registerDevicePairingReceiver(final String address, final int expectedState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        final BroadcastReceiver devicePairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DbgLog("devicePairingReceiver");
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    // Defaults to ERROR when the extra is missing, and ERROR matches neither
                    // handled branch, so the broadcast is ignored.
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond changes of other devices are skipped, so several of these receivers can
                    // be registered at once without settling each other's promise.
                    if (!address.equals(device.getAddress())) {
                        return;
                    }
                    TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(device);

                    DbgLog(String.format("ACTION_BOND_STATE_CHANGED state: %d", state));
                    int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    // Bonding has finished. The promise resolves true, and the receiver removes
                    // itself so that later bond changes of the same device do not reach it.
                    if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                        DbgLog(String.format("Device paired %s %s", device.getAddress(), device.getName()));
                        if (mPairDevicePromise != null) {
                            mPairDevicePromise.resolve(true);
                            mPairDevicePromise = null;
                        }
                        sendEvent("bondStateChanged", deviceInfo.getMap());
                        try {
                            m_reactContext.unregisterReceiver(this);
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot unregister receiver", e);
                            onError(e);
                        }
                    } else if (state == BluetoothDevice.BOND_NONE
                            && (prevState == BluetoothDevice.BOND_BONDED || prevState == BluetoothDevice.BOND_BONDING)) {
                        DbgLog("Device unpaired");

                        // From BONDING, the pairing failed.
                        if (mPairDevicePromise != null) {
                            // From BONDED this is a finished unpair, so it resolves true. From
                            // BONDING it is a failed pairing, so it rejects. Any other transition,
                            // such as NONE to BONDING, leaves the receiver registered and waiting.
                            if (prevState == BluetoothDevice.BOND_BONDED) {
                                mPairDevicePromise.resolve(true);
                            } else {
                                mPairDevicePromise.reject(new Exception("Could not pair bluetoothDevice " + address));
                            }
                            mPairDevicePromise = null;
                        }
                        sendEvent("bondStateChanged", deviceInfo.getMap());
                        try {
                            m_reactContext.unregisterReceiver(this);
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot unregister receiver", e);
                            onError(e);
                        }
                    }
                }
            }
        };

        m_reactContext.registerReceiver(devicePairingReceiver, filter);
        return devicePairingReceiver;
    }
    private BroadcastReceiver registerBluetoothDeviceDiscoveryReceiver() {
        // Register for broadcasts when a bluetooth bluetoothDevice is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BroadcastReceiver deviceDiscoveryReceiver = new BroadcastReceiver() {
            // Each discovery run gets its own receiver, list and promise, so the resolved array and
            // the "count" in discoveryFinished cover only devices found during that run. The
            // finished broadcast of a run that this one cancelled comes before this run's started
            // one, and is left to that run's receiver.
            private WritableArray unpairedDevices = Arguments.createArray();
            // Copied when the receiver is built, so the run resolves the promise of the call that
            // created it even if a later call replaces mDeviceDiscoveryPromise.
            private Promise discoveryPromise = mDeviceDiscoveryPromise;
            // Set only by this run's started broadcast, so a finished broadcast from the run it
            // cancelled is ignored here.
            private boolean started = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DbgLog("deviceDiscoveryReceiver onReceive called");
                if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    started = true;
                    sendEvent("discoveryStarted", null);
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Short.MIN_VALUE stands in when the broadcast carries no RSSI extra.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(bluetoothDevice);
                    deviceInfo.setRssi(rssi);

                    if(D) {
                        Log.d(TAG, "discovery BluetoothDevice.ACTION_FOUND " + bluetoothDevice.getAddress() + ", name:" + bluetoothDevice.getName() + ", BluetoothClass: " + bluetoothDevice.getBluetoothClass() + ", RSSI: " + rssi + "dBm" + "\n");
                    }

                    // Adding the device to the shared map is what lets connect reach an address
                    // found during discovery.
                    mMapAddressToBluetoothDevice.put(bluetoothDevice.getAddress(), bluetoothDevice);
                    WritableMap deviceWMap = deviceToWritableMap(bluetoothDevice);
                    unpairedDevices.pushMap(deviceWMap);

                    Log.d(TAG, "sendEvent: deviceFound: " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getName());
                    sendEvent("deviceFound", deviceInfo.getMap());
                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && started) {
                    DbgLog("Discovery finished");
                    if (discoveryPromise != null) {
                        discoveryPromise.resolve(unpairedDevices);
                        discoveryPromise = null;
                    }
                    try {
                        m_reactContext.unregisterReceiver(this);
                    }
                    catch(Exception e) {
                        Log.e(TAG, "*** Unable to unregister receiver", e);
                        onError(e);
                    }
                    WritableMap params = Arguments.createMap();
                    params.putInt("count", unpairedDevices.size());

                    sendEvent("discoveryFinished", params);
                }
            }
        };

        // Register the BroadcastReceiver
        m_reactContext.registerReceiver(deviceDiscoveryReceiver, filter);
        return deviceDiscoveryReceiver;
    }


    /**
     * Only the final OFF and ON states are forwarded. Intermediate states such as turning on are
     * ignored, so JS gets one event per completed change.
     */
    private void registerBluetoothStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BroadcastReceiver bluetoothState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            DbgLog("Bluetooth was disabled");
                            sendEvent(Events.BT_DISABLED.toString(), null);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            DbgLog("Bluetooth was enabled");
                            sendEvent(Events.BT_ENABLED.toString(), null);
                            break;
                    }
                }
            }
        };

        m_reactContext.registerReceiver(bluetoothState, filter);
        // Stored so that onCatalystInstanceDestroy can unregister this exact receiver.
        mBluetoothStateReceiver = bluetoothState;
    }

    /**
     * Logs and then always throws AssertionError, so callers must not invoke it on this module.
     */
    public void connected(TCMWBluetoothDeviceInfo deviceInfo) {
        Log.d(TAG, "connected");
        throw new AssertionError(String.format("**** %s interface TCMConnectionDelagate connected", TAG));
    }

    /**
     * Logs and then always throws AssertionError. It has no other effect.
     */
    public void error(int errorCode, String errorMessage) {
        Log.d(TAG, "error");
        throw new AssertionError(String.format("**** %s interface TCMConnectionDelagate error", TAG));
    }

    /**
     * Forwards to the delegate when one is set. With no delegate it throws AssertionError, unlike
     * onData, which simply skips the delegate.
     */
    public void readyRead() {
        Log.d(TAG, "readyRead");
        if(m_connectionListenerDelegate != null) {
            Log.d(TAG, "Call substate delegate");
            m_connectionListenerDelegate.readyRead();
        }
        else {
            throw new AssertionError(
                    String.format("**** %s interface TCMConnectionDelagate readyRead", TAG));
        }
    }

    /**
     * Logs and then always throws AssertionError.
     */
    public void receiveTimeout() {
        Log.d(TAG, "*** receiveTimeout");
        throw new AssertionError(String.format("**** %s interface TCMConnectionDelagate receiveTimeout", TAG));
    }

    /**
     * Logs and then always throws AssertionError. trackerConfig is not read.
     */
    public void trackerConfigurationUpdated(TCMWTrackerConfiguration trackerConfig) {
        Log.d(TAG, "*** trackerConfigurationUpdated");
        throw new AssertionError(
                String.format("**** %s interface TCMConnectionDelagate trackerConfigurationUpdated", TAG));
    }
}
