package com.evtefen.android.react.bluetoothio;

/**
 * One entry of TCMWTrackerCommands: a command's id, the text sent for it and how long to wait for
 * its response.
 */
public class TrackerCommand {

    private final IdTrackerCommand m_idTrackerCommand;
    private final String m_commandString;
    private final int m_responseTimeoutMs;

    public TrackerCommand(IdTrackerCommand idTrackerCommand, String commandString, int responseTimeoutMs) {
        m_idTrackerCommand = idTrackerCommand;
        m_commandString = commandString;
        m_responseTimeoutMs = responseTimeoutMs;
    }

    public IdTrackerCommand idTrackerCommand() {
        return m_idTrackerCommand;
    }

    public String commandString() {
        return m_commandString;
    }

    public int responseTimeoutMs() {
        return m_responseTimeoutMs;
    }
}
