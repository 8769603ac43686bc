/*
 * Runs a line-based command and response exchange with a tracker or locator over the Bluetooth
 * link from TCMWBluetoothConnection. Each send records the pending command in m_commandSent and
 * writes with that command's response timeout. Replies arrive through readyRead, which hands them
 * to a sub-state listener if one is set and otherwise to parseDataReceived. That method cuts
 * CRLF-terminated lines from the receive buffer and routes each line by the pending command,
 * notifying the TCMWTrackerManager given to setDelegate. A java.util.Timer calls responseTimeout
 * on its own thread when no line arrives in time.
 */
package com.evtefen.android.react.bluetoothio;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TCMWTrackerConnection extends TCMWBluetoothConnection implements TCMWConnectionDelegate {
    private static final String TAG = "TCMWTrackerConnection";
    private static final boolean D = DebugHelper.isDebug();

    public static final String TCMWTrackerProtocolString      = "com.ditchwitch.tk";
    public static final String TCMWUtiliGuardProtocolString   = "com.evtefen.locateinfo";

    /**
     * Null until setDelegate runs, and the reply and timeout paths call methods on delegate(), so
     * setDelegate must come before any reply or timeout is handled.
     */
    TCMWTrackerManager          m_trackerManager;
    /**
     * Command whose reply is awaited; it picks the branch in parseDataReceived. That method does
     * not clear it, so later lines are matched against the same command until setIdle or another
     * send replaces it.
     */
    TrackerCommand              m_commandSent           = null;
    /**
     * Timer for the current wait, or null when none is running.
     */
    Timer                       m_responseTimeoutTimer  = null;
    int                         m_timeoutMs             = 0;
    /**
     * A GETINFO reply of either kind clears the other configuration object, so only the kind of
     * device last queried holds data.
     */
    TCMWTrackerConfiguration    _trackerConfiguration;
    TCMWLocatorConfiguration    m_locatorConfiguration  = new TCMWLocatorConfiguration();
    TCMWTrackerFileSend         m_trackerFileSend;

    private final ReactApplicationContext mReactContext;

    public TCMWTrackerConnection(ReactApplicationContext reactContext) {
        super(reactContext);
        _trackerConfiguration   = new TCMWTrackerConfiguration();
        mReactContext = reactContext;
    }


    @Override
    void DbgLog(String s) {
        if (D) Log.d(TAG, s);
    }

    public ReactApplicationContext getReactApplicationContext() {
        return mReactContext;
    }

    /**
     * Keeps the manager for notifications and registers this object as the base connection's
     * delegate.
     */
    public void setDelegate(TCMWTrackerManager trackerManager) {
        m_trackerManager = trackerManager;
        super.setDelegate(this);
    }

    public TCMWTrackerManager delegate() {
        return m_trackerManager;
    }

    /**
     * With no pending command, any later line takes the "no command sent" branch and is discarded.
     */
    void setIdle() {
        DbgLog("TrackerConnection setIdle listening...");
        m_commandSent = null;
    }

    public TCMWTrackerConfiguration trackerConfiguration() {
        return _trackerConfiguration;
    }

    public TCMWLocatorConfiguration locatorConfiguration() {
        return m_locatorConfiguration;
    }


    /**
     * Loops while the buffer holds data, consuming one CRLF-terminated line per pass. A partial
     * line with no CRLF ends the call without being consumed here. Every complete line stops the
     * response timer, even one that is then ignored. The change-directory error, GETINFO and
     * raw-forward branches return after one line, while dropped lines let the loop go on to the
     * next.
     */
    public void parseDataReceived() {
        int bytesAvailable;
        String lineResponse;

        if (m_commandSent != null) {
            DbgLog(String.format("parseDataReceived m_commandSent: %s",
                    m_commandSent.commandString().length() > 0
                            ? m_commandSent.commandString() : "<no command sent>"));
        }

        while ((bytesAvailable = readBytesAvailable()) > 0) {
            DbgLog(String.format("parseDataReceived %d bytes", bytesAvailable));

            int lineEndIndex = indexOf("\r\n");
            if (-1 != lineEndIndex) {
                receiveResponseTimeoutStop();

                DbgLog("Pattern Found for default handler");
                // The length includes the two CRLF bytes, so lineResponse ends in "\r\n".
                // TCMWTrackerConfiguration trims these off when parsing.
                lineResponse = readData(lineEndIndex+2);    // include pattern

                DbgLog(String.format("rx[%d]={%s}", lineResponse.length(), Util.logString(lineResponse)));
                DbgLog(String.format("lineResponse: {%s}", lineResponse));


                // A line with no command pending is unexpected too, and is dropped.
                if (null == m_commandSent) {
                    DbgLog("*** Unexpected response, no command sent");
                }
                else if (IdTrackerCommand.IdTrackerCommandChangeDirectory == m_commandSent.idTrackerCommand()
                        && lineResponse.startsWith("CD ERROR")) {
                    DbgLog("*** Error change directory failed");
                    // A CD ERROR reply ends this call and leaves any further buffered bytes for a
                    // later readyRead. The error is only logged; no delegate is notified.
                    bytesAvailable = readBytesAvailable();
                    DbgLog(String.format("bytesAvailable: %d", bytesAvailable));
                    return;
                }
                else if (IdTrackerCommand.IdTrackerCommandGetInfo == m_commandSent.idTrackerCommand()
                        && lineResponse.startsWith("$TSI")) {
                    DbgLog("Found GETINFO");
                    bytesAvailable = readBytesAvailable();
                    DbgLog(String.format("bytesAvailable: %d", bytesAvailable));

                    // Clearing the locator configuration keeps an older UtiliGuard result from
                    // surviving next to the new tracker data.
                    m_locatorConfiguration.clear();
                    _trackerConfiguration.parseGetInfoString(lineResponse);

                    // This map only feeds the log lines below; the delegate receives the
                    // configuration object itself.
                    WritableMap map = _trackerConfiguration.getMap();

                    DbgLog("*** Found device: ***");
                    DbgLog(String.format("bluetoothName:%s", map.getString("bluetoothName")));
                    DbgLog(String.format("serialNumber.:%s", map.getString("serialNumber")));
                    DbgLog(String.format("version......:%s", map.getString("version")));

                    delegate().trackerConfigurationUpdated(_trackerConfiguration);
                    return;
                }
                else if (IdTrackerCommand.UtiliGuardCommandGetInfo == m_commandSent.idTrackerCommand()) {
                    DbgLog("Found sGetInfo");
                    bytesAvailable = readBytesAvailable();
                    DbgLog(String.format("bytesAvailable: %d", bytesAvailable));

                    _trackerConfiguration.clear();
                    m_locatorConfiguration.parseGetInfoString(lineResponse);

                    WritableMap map = m_locatorConfiguration.getMap();

                    DbgLog("*** Found device: ***");
                    DbgLog(String.format("modelName:%s",        map.getString("modelName")));
                    DbgLog(String.format("subModelName:%s",     map.getString("subModelName")));
                    DbgLog(String.format("serialNumber.:%s",    map.getString("serialNumber")));
                    DbgLog(String.format("versionSoftware......:%s", map.getString("versionSoftware")));


                    // This overload of trackerConfigurationUpdated receives a freshly built map
                    // rather than a configuration object.
                    delegate().trackerConfigurationUpdated(m_locatorConfiguration.getMap());
                    return;
                }
                else if (IdTrackerCommand.UtiliGuardCommandGetInfo.getValue() < m_commandSent.idTrackerCommand().getValue()) {
                    WritableMap map = Arguments.createMap();

                    map.putInt("commandId", m_commandSent.idTrackerCommand().getValue());
                    map.putString("response", lineResponse);

                    delegate().responseReceived(map);
                    return;
                }
                else {
                    // Lines for lower-numbered commands that have no branch above are logged,
                    // discarded, and the loop moves on.
                    DbgLog(String.format("*** Unexpected response received to: %s", m_commandSent.commandString()));
                    DbgLog(String.format("lineResponse[%d]: {%s}", lineResponse.length(), lineResponse));
                    bytesAvailable = readBytesAvailable();
                    DbgLog(String.format("bytesAvailable: %d", bytesAvailable));
                }
            }
            else {
                DbgLog(String.format("*** Pattern Not Found: %s", "\r\n"));
                return; // nothing more to parse
            }
        }
    }


    @Override
    void responseTimeout() {
        // Runs on the Timer thread, not the thread that sent the command. A sub-state listener,
        // when set, takes the timeout instead of the manager.
        DbgLog(String.format("*** responseTimeout %d ms, sent: {%s}", m_timeoutMs, m_commandSent.commandString()));

        if (null != m_connectionListenerDelegate) {
            m_connectionListenerDelegate.receiveTimeout();
        }
        else {
            delegate().receiveTimeout();
        }

    }

    @Override
    void receiveResponseTimeoutStart(int timeoutMs) {
        // Kept only for the timeout log message.
        m_timeoutMs = timeoutMs;

        // Cancelling first keeps at most one pending timeout per connection, so a new command's
        // wait replaces the old one.
        if (null != m_responseTimeoutTimer) {
            m_responseTimeoutTimer.cancel();
            m_responseTimeoutTimer = null;
        }

        // Don't start the timer for 0 or negative timeouts
        if (0 >= timeoutMs) return;

        // Each start creates a new Timer with its own thread; cancel, here or in
        // receiveResponseTimeoutStop, ends it.
        m_responseTimeoutTimer = new Timer("rx-timeout");

        // fires once when no response arrived within timeoutMs
        TimerTask timeoutTimeElapsedTask = new TimerTask() {
            int sec = 0;
            @Override
            public void run() {
                responseTimeout();
            }
        };

        // Scheduled once with no repeat, so responseTimeout fires at most once per start, and not
        // at all if stopped first.
        m_responseTimeoutTimer.schedule(timeoutTimeElapsedTask, timeoutMs);
    }


    @Override
    public void receiveResponseTimeoutStop() {
        DbgLog("receiveResponseTimeoutStop");
        if (null != m_responseTimeoutTimer) {
            m_responseTimeoutTimer.cancel();
            m_responseTimeoutTimer = null;
        }
    }

    /**
     * While a sub-state listener is installed, it receives all incoming data and parseDataReceived
     * is not called.
     */
    @Override
    public void readyRead() {
        DbgLog("readyRead");
        if (null != m_connectionListenerDelegate) {
            DbgLog("Call substate delegate");
            m_connectionListenerDelegate.readyRead();
        }
        else {
            parseDataReceived();
        }
    }


    @Override
    void onConnect() {
        super.onConnect();
    }


    /**
     * Writes the command string, then a space and arg if arg is non-empty, then CRLF if sendCR is
     * true. For example, a command string "CMD" with arg "x" and sendCR true writes "CMD x\r\n".
     * The debug log shows the text before CRLF is appended.
     */
    public void sendCommand(IdTrackerCommand idTrackerCommand, String arg, boolean sendCR) {
        DbgLog(String.format("sendCommand idTrackerCommand: %d, arg: '%s', appendCrLf:%b", idTrackerCommand.getValue(), arg, sendCR));

        TrackerCommand command = TCMWTrackerCommands.getCommand(idTrackerCommand);

        String stringCommand = command.commandString();

        StringBuilder commandToWrite = new StringBuilder(stringCommand);

        if (!TextUtils.isEmpty(arg)) {
            commandToWrite.append(String.format(" %s", arg));
        }

        DbgLog(String.format("sendCommand: \"%s\"", commandToWrite));

        if (sendCR) {
            commandToWrite.append("\r\n");
        }


        if (IdTrackerCommand.IdTrackerCommandUpdateFirmware == command.idTrackerCommand()) {
            DbgLog("Delaying 13 seconds...");
        }

        // Recorded before writing, so the pending command is already set when the reply is parsed.
        m_commandSent = command;
        writeString(commandToWrite.toString(), command.responseTimeoutMs());
    }

    /**
     * Writes stringCommand exactly as given, with no argument or CRLF added. It still records
     * idTrackerCommand for routing replies and takes its response timeout.
     */
    public void sendCommandString(IdTrackerCommand idTrackerCommand, String stringCommand) {
        DbgLog(String.format("sendCommandString idTrackerCommand: %d, stringCommand: '%s'", idTrackerCommand.getValue(), stringCommand));

        m_commandSent = TCMWTrackerCommands.getCommand(idTrackerCommand);
        writeString(stringCommand, m_commandSent.responseTimeoutMs());
    }

    public void sendCommand(IdTrackerCommand idTrackerCommand, String arg) {
        sendCommand(idTrackerCommand, arg, true);
    }

    /**
     * Same as an empty argument with CRLF, so only the command text and "\r\n" are written.
     */
    public void sendCommand(IdTrackerCommand idTrackerCommand) {
        sendCommand(idTrackerCommand, "");
    }


    /**
     * Passes a timeout of 0, and receiveResponseTimeoutStart starts no timer for 0. m_commandSent
     * is left unchanged, so replies keep routing by the previous command.
     */
    public void sendData(String data) {
        writeString(data, 0);
    }


    /**
     * A new uploader, bound to this connection, is built on each call.
     */
    void sendFilePut(String fileName, String filePayload, boolean continueCmdSet) {
        TCMWTrackerFileSend fileUploader = new TCMWTrackerFileSend(this);
        fileUploader.sendFilePut(fileName, filePayload, continueCmdSet);
    }


    void sendFileList(ReadableArray filelist) {
        TCMWTrackerFileSend fileUploader = new TCMWTrackerFileSend(this);
        fileUploader.sendFileList(filelist);
    }



    /**
     * Log download and feature retrieval both use TCMWTrackerLogFileReader and differ only in the
     * command id passed to downloadStart. A new reader is created on each call.
     */
    void downloadStart() {
        TCMWTrackerLogFileReader trackerLogFileReader = new TCMWTrackerLogFileReader(this);
        trackerLogFileReader.downloadStart(IdTrackerCommand.UtiliGuardCommandGetLogs);
    }

    void getFeatures() {
        TCMWTrackerLogFileReader trackerFeaturesReader = new TCMWTrackerLogFileReader(this);
        trackerFeaturesReader.downloadStart(IdTrackerCommand.IdTrackerCommandGetFeatures);
    }

    /**
     * Marks a binary packet as pending so that replies are routed to it. Writes packetSize bytes
     * from the start of packetData, under the binary packet command's timeout.
     */
    public void writePacket(byte[] packetData, int packetSize) {
        m_commandSent = TCMWTrackerCommands.getCommand(IdTrackerCommand.IdTrackerCommandBinaryPacket);
        // Arrays.copyOf pads with zero bytes when packetSize exceeds the array, so a 4-byte array
        // with packetSize 6 sends two trailing zeros. A negative size throws
        // NegativeArraySizeException.
        writeData(Arrays.copyOf(packetData, packetSize), m_commandSent.responseTimeoutMs());
    }

    /**
     * Uses the buffer's backing array from index 0 and ignores position, limit and array offset.
     * array() throws for buffers with no accessible array, such as read-only ones.
     */
    public void writePacket(ByteBuffer packetData, int packetSize) {
        writePacket(packetData.array(), packetSize);
    }
}
