package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.evtefen.tracker.TrackerStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the React Native host for the tests and the example: makes the context, takes the
 * package's modules, and receives their events and promise results, as a JS app would.
 */
class Host implements RCTDeviceEventEmitter {
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final TCMWBluetoothIoModule io;
    final TCMWTrackerManager trackers;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final boolean print;

    Host(boolean print) {
        this.print = print;
        context.setJSModule(RCTDeviceEventEmitter.class, this);
        List<NativeModule> modules = new TCMWBluetoothIoPackage().createNativeModules(context);
        io = (TCMWBluetoothIoModule) modules.get(0);
        trackers = (TCMWTrackerManager) modules.get(1);
    }

    Host() {
        this(false);
    }

    @Override
    public void emit(String eventName, Object data) {
        if (print) {
            System.out.println("event " + eventName + " " + data);
        }
        events.add(new Object[] {eventName, data});
    }

    /** Waits for the next event of that name, passing over the others, and returns its data. */
    Object await(String eventName) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null && event[0].equals(eventName)) {
                return event[1];
            }
        }
        fail("no event " + eventName);
        return null;
    }

    /** Calls the TCMWBluetoothIo method of that name, as JS would, and waits for its promise. */
    Object call(String method, Object... args) throws Exception {
        Call call = new Call();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = call;
        for (Method m : TCMWBluetoothIoModule.class.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == withPromise.length) {
                m.invoke(io, withPromise);
            }
        }
        return call.get();
    }

    static class Call implements Promise {
        final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void resolve(Object value) {
            result.complete(value);
        }

        @Override
        public void reject(Throwable throwable) {
            result.completeExceptionally(throwable);
        }

        /** The resolved value; a rejection throws. */
        Object get() throws Exception {
            long deadline = System.currentTimeMillis() + 30000;
            while (!result.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return result.get(0, TimeUnit.SECONDS);
        }
    }

    /** An enabled adapter with this device paired; returns the socket, whose far end is the device's. */
    BluetoothSocket pair(String name, String address) throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** pair, with the tracker stand-in on the device's end. */
    TrackerStandIn pairTracker(String name, String address) throws Exception {
        ShadowBluetoothSocket deviceEnd = shadowOf(pair(name, address));
        TrackerStandIn standIn = new TrackerStandIn(deviceEnd.getOutputStreamSink(), deviceEnd.getInputStreamFeeder());
        standIn.start();
        return standIn;
    }
}
