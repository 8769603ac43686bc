/*
 * Runs one Bluetooth session for the React side: it owns a TCMWBluetoothIoModule, registers itself
 * as that module's connection delegate and relays its events. connectToService stores the device
 * and service UUID, closes first unless the stored device has the same address, then opens the
 * session and reports connected to the main delegate. Each write starts a one-shot 1200 ms timer;
 * on expiry receiveTimeout goes to the pushed listener delegate if one is set, else to the main
 * delegate. readyRead goes only to the listener. Reads and buffer access pass straight through to
 * the owned module.
 */
package com.evtefen.android.react.bluetoothio;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Timer;
import java.util.TimerTask;

class TCMWBluetoothConnection
implements TCMWConnectionDelegate
{
    /**
     * Fixed when the class loads from DebugHelper's constant, so DbgLog output cannot be switched
     * on at runtime.
     */
    private static final boolean D = DebugHelper.isDebug();
    private static final String TAG = "TCMWBluetoothConnection";

    void DbgLog(final String msg)
    {
        if (D) Log.d(TAG, msg);
    }
    String m_bluetoothServiceClassUuid;

    /**
     * Main delegate. It must be set before connectToService, because onConnect throws
     * AssertionError when it is null.
     */
    TCMWConnectionDelegate m_delegate = null;
    public void setDelegate(TCMWConnectionDelegate delegate)
    {
        DbgLog("dddddd TCMWBluetoothConnection.setDelegate");
        m_delegate = delegate;
    }

    /*
     * connectionListenerDelegate - special delegate to handle the connection messages for each substate.
     *     When set, readyRead and receive timeout events are forwarded to this delegate.
     *
     *     May be NULL.
     */
    TCMWConnectionDelegate m_connectionListenerDelegate = null;
    /**
     * Holds a single slot, not a stack: a second push replaces the first listener.
     */
    public void pushListenerDelegate(TCMWConnectionDelegate delegate)
    {
        m_connectionListenerDelegate = delegate;
    }
    /**
     * Clears the listener and returns null in every case, so the caller never gets the previous
     * delegate back.
     */
    public TCMWConnectionDelegate popListenerDelegate()
    {
        if (m_connectionListenerDelegate != null) {
            m_connectionListenerDelegate = null;
        }
        return null;
    }

    TCMWBluetoothState m_bluetoothState = TCMWBluetoothState.TCMWBluetoothStateUnconnected;

    Timer m_responseTimeoutTimer = null;
    int m_timeoutMs = 0;

    /**
     * Created in the constructor and never replaced, so the null check in close always passes
     * after construction.
     */
    TCMWBluetoothIoModule m_sessionController;

    public TCMWBluetoothConnection(ReactApplicationContext context)
    {
        m_sessionController = new TCMWBluetoothIoModule(context);
        m_sessionController.setConnectionDelegate(this);
    }

    /**********************************************************************
     * Receive Timeout handling
     **********************************************************************/
    void responseTimeout()
    {
        DbgLog(String.format("responseTimeout %d ms", m_timeoutMs));

        if (m_connectionListenerDelegate != null) {
            DbgLog("responseTimeout - Call substate delegate");
            m_connectionListenerDelegate.receiveTimeout();
        } else if (m_delegate != null) {
            m_delegate.receiveTimeout();
        } else {
            throw new AssertionError(String.format("%s responseTimeout m_delegate is null", TAG));
        }
    }
    void receiveResponseTimeoutStart(int timeoutMs)
    {
        DbgLog(String.format("ttttttttt receiveResponseTimeoutStart: %d ms", timeoutMs));
        // The requested timeout is replaced by a fixed one.
        timeoutMs = 1200;

        m_timeoutMs = timeoutMs;

        // Cancelling the earlier timer before creating a new one keeps at most one timeout
        // pending; a second write restarts the 1200 ms count.
        if (m_responseTimeoutTimer != null) {
            DbgLog("ttttttttt m_responseTimeoutTimer.cancel");
            m_responseTimeoutTimer.cancel();
            m_responseTimeoutTimer = null;
        }

        // Start a response timeout timer.
        m_responseTimeoutTimer = new Timer("rx-timeout");
        final TimerTask task = new TimerTask() {
            int sec = 0;

            @Override
            public void run() {
                DbgLog("ttttttttt call responseTimeout");
                responseTimeout();
            }
        };
        DbgLog(String.format("ttttttttt receiveResponseTimeoutStart.schedule %d ms", timeoutMs));
        // One-shot: the task runs once after the delay. The Timer stays alive until
        // receiveResponseTimeoutStop or the next start cancels it.
        m_responseTimeoutTimer.schedule(task, timeoutMs);
    }
    public void receiveResponseTimeoutStop()
    {
        DbgLog("receiveResponseTimeoutStop");
        if (m_responseTimeoutTimer != null) {
            m_responseTimeoutTimer.cancel();
            m_responseTimeoutTimer = null;
        }
    }

    /**********************************************************************
     * Session api
     *
     * These are passed through to m_sessionController.
     **********************************************************************/
    int readBytesAvailable()
    {
        return m_sessionController.readBytesAvailable();
    }

    int indexOf(String text)
    {
        return m_sessionController.indexOf(text);
    }

    String readData(int bytes)
    {
        return m_sessionController.readData(bytes);
    }

    void writeStringToReceiveBuffer(String s)
    {
        m_sessionController.writeStringToReceiveBuffer(s);
    }

    public String bufferRead()
    {
        return m_sessionController.bufferRead();
    }

    /**********************************************************************
     * Listener Delegate handling
     **********************************************************************/
    @Override
    public void connected(TCMWBluetoothDeviceInfo device) {
        DbgLog("connected");
    }

    @Override
    public void error(int errorCode, String errorString) {
        DbgLog("error");
    }

    @Override
    public void readyRead() {
        DbgLog("readyRead");

        // Without a pushed listener there is nothing to consume incoming data, so this branch
        // throws AssertionError instead of dropping it.
        if (m_connectionListenerDelegate != null) {
            DbgLog("Call substate delegate");
            m_connectionListenerDelegate.readyRead();
        } else {
            DbgLog("**** Code branch not supported");
            throw new AssertionError("**** Code branch not supported TCMWBluetoothConnection.readyRead()");
        }
    }

    @Override
    public void receiveTimeout() {
        DbgLog("receiveTimeout");
    }

    /**********************************************************************
     * Connection Lifecycle
     **********************************************************************/
    TCMWBluetoothDeviceInfo m_bluetoothDeviceInfo = null;
    TCMWBluetoothDeviceInfo bluetoothDeviceInfo() { return m_bluetoothDeviceInfo; }

    String bluetoothServiceClassUuid() { return m_bluetoothServiceClassUuid; }

    /**
     * The state is reset and any response timeout is stopped. m_bluetoothDeviceInfo and the
     * service UUID are kept.
     */
    void close()
    {
        // Do all disconnection steps.
        DbgLog("close");
        // The timer is stopped before the module is closed, so no timeout already pending fires
        // against a closed session.
        receiveResponseTimeoutStop();
        if (m_sessionController != null) {
            m_sessionController.close();
        }

        // m_bluetoothDeviceInfo is left as it was, so isConnected can still return true for that
        // address after close.
        m_bluetoothState = TCMWBluetoothState.TCMWBluetoothStateUnconnected;
    }

    /**
     * Compares addresses only and ignores m_bluetoothState. A null argument throws
     * NullPointerException once a device has been stored.
     */
    public boolean isConnected(TCMWBluetoothDeviceInfo bluetoothDeviceInfo)
    {
        if (m_bluetoothDeviceInfo == null) {
            return false;
        }

        return m_bluetoothDeviceInfo.getAddress().equals(bluetoothDeviceInfo.getAddress());
    }

    void onConnect()
    {
        DbgLog("TCMWBluetoothConnection.onConnect set TCMWBluetoothStateConnected");
        m_bluetoothState = TCMWBluetoothState.TCMWBluetoothStateConnected;
        if (m_delegate != null) {
            m_delegate.connected(m_bluetoothDeviceInfo);
        } else {
            throw new AssertionError("TCMWBluetoothConnection onConnect m_delegate is null");
        }
    }

    public void connectToService(TCMWBluetoothDeviceInfo bluetoothDeviceInfo, String bluetoothServiceClassUuid)
    {
        DbgLog("TCMWBluetoothConnection connectToService");

        // A matching address only skips close; the session is still reopened and onConnect still
        // runs below.
        if (isConnected(bluetoothDeviceInfo)) {
            DbgLog(String.format("Already connected to: %s", bluetoothDeviceInfo.toString()));
        } else {
            // Disconnect from any existing connection.
            close();
        }

        m_bluetoothDeviceInfo = bluetoothDeviceInfo;
        m_bluetoothServiceClassUuid = bluetoothServiceClassUuid;


        BluetoothDevice bluetoothDevice = bluetoothDeviceInfo.getBluetoothDevice();

        m_sessionController.open(bluetoothDevice);

        // Sets the state to connected and calls the main delegate synchronously, right after open
        // returns.
        onConnect();
    }

    public TCMWBluetoothState getState()
    {
        return m_bluetoothState;
    }
    public void writeData(byte[] data, int timeoutMs) {
        DbgLog(String.format("writeData[%d]: timeoutMs: %d", data.length, timeoutMs));
        // The timer starts before the write, so the 1200 ms also covers the time the write itself
        // takes.
        receiveResponseTimeoutStart(timeoutMs);
        m_sessionController.writeData(data, timeoutMs);
    }
    public void writeString(String s, int timeoutMs) {
        // Uses the platform default charset. The logged length is s.length() in chars, so "é" logs
        // 1 while data holds 2 bytes under UTF-8.
        byte[] data = s.getBytes();
        DbgLog(String.format("writeString[%d]: \"%s\", timeoutMs: %d", s.length(), s, timeoutMs));

        writeData(data, timeoutMs);
    }

}
