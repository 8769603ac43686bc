package com.evtefen.android.react.bluetoothio;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Downloads a reply of many lines, such as the logs or the feature list. While it runs it is the
 * connection's listener delegate, so the lines come here and not to parseDataReceived. The reply
 * ends with the line ReplyEndLine; the whole text before it goes to the tracker manager.
 */
class TCMWTrackerLogFileReader implements TCMWConnectionDelegate {

    private static final String ReplyEndLine = "END\r\n";

    private final TCMWTrackerConnection m_connection;
    private final StringBuilder m_reply = new StringBuilder();
    private IdTrackerCommand m_idTrackerCommand;

    TCMWTrackerLogFileReader(TCMWTrackerConnection connection) {
        m_connection = connection;
    }

    void downloadStart(IdTrackerCommand idTrackerCommand) {
        m_idTrackerCommand = idTrackerCommand;
        m_connection.pushListenerDelegate(this);
        m_connection.sendCommand(idTrackerCommand);
    }

    @Override
    public void connected(TCMWBluetoothDeviceInfo device) {
    }

    @Override
    public void error(int errorCode, String errorString) {
    }

    /**
     * Takes each complete line; a partial one waits for the next call. Every piece restarts the
     * wait for the next one.
     */
    @Override
    public void readyRead() {
        int lineEndIndex;
        while (-1 != (lineEndIndex = m_connection.indexOf("\r\n"))) {
            String line = m_connection.readData(lineEndIndex + 2);
            if (ReplyEndLine.equals(line)) {
                finish();
                WritableMap map = Arguments.createMap();
                map.putInt("commandId", m_idTrackerCommand.getValue());
                map.putString("response", m_reply.toString());
                m_connection.delegate().responseReceived(map);
                return;
            }
            m_reply.append(line);
        }
        m_connection.receiveResponseTimeoutStart(TCMWTrackerCommands.TrackerCommandsLogFileDownloadTimeoutMs);
    }

    @Override
    public void receiveTimeout() {
        finish();
        m_connection.delegate().receiveTimeout();
    }

    private void finish() {
        m_connection.receiveResponseTimeoutStop();
        m_connection.popListenerDelegate();
    }
}
