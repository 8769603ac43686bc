package com.evtefen.android.react.bluetoothio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The RFCOMM serial link behind TCMWBluetoothIoModule. Connecting and reading run on a thread of
 * their own, and every outcome is reported back to the module.
 */
class TCMWBluetoothSerialService {
    private static final String TAG = "TCMWBluetoothSerialService";

    // Serial Port Profile
    private static final UUID SerialPortServiceClassUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final TCMWBluetoothIoModule mModule;

    /**
     * The socket of the current link, null when there is none. stop() clears it, so the reader of
     * a stopped link knows not to report the loss.
     */
    private BluetoothSocket mSocket = null;

    TCMWBluetoothSerialService(TCMWBluetoothIoModule module) {
        mModule = module;
    }

    /**
     * Ends any earlier link, then connects and reads off the caller's thread.
     */
    synchronized void connect(final BluetoothDevice device) {
        stop();
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device);
            }
        }, "bt-serial").start();
    }

    private void connectAndRead(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SerialPortServiceClassUuid);
            synchronized (this) {
                mSocket = socket;
            }
            socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Cannot connect to " + device.getAddress(), e);
            release(socket);
            mModule.onConnectionFailed(e.getMessage());
            return;
        }
        mModule.onConnectionSuccess(device);

        String message = "Device connection was lost";
        try {
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int bytes;
            while ((bytes = inputStream.read(buffer)) != -1) {
                mModule.onData(new String(buffer, 0, bytes));
            }
        } catch (IOException e) {
            Log.e(TAG, "Link read failed", e);
            message = e.getMessage();
        }
        if (release(socket)) {
            mModule.onConnectionLost(message);
        }
    }

    /**
     * Closes socket if it is still the current one; returns whether it was.
     */
    private synchronized boolean release(BluetoothSocket socket) {
        if (socket == null || socket != mSocket) {
            return false;
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close socket", e);
        }
        mSocket = null;
        return true;
    }

    synchronized void write(byte[] bytes) {
        if (!isConnected()) {
            Log.e(TAG, "write: not connected");
            return;
        }
        try {
            mSocket.getOutputStream().write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    synchronized void stop() {
        release(mSocket);
    }

    synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }
}
