/*
 * Builds a fixed lookup table from command ids to TrackerCommand entries, each pairing a command's
 * text with a time value in milliseconds. The static block fills the table through add once, when
 * the class loads. getCommand reads the table and substitutes the invalid entry for any id that
 * has none, so callers never receive null for an id.
 */
package com.evtefen.android.react.bluetoothio;

import java.util.HashMap;

public class TCMWTrackerCommands {

    private static final String TAG = "TCMWTrackerCommands";

    /**
     * Time values in milliseconds. The default, file removal and firmware update values feed the
     * table below, while the file put and log download values are only exposed as public
     * constants.
     */
    public static final int TrackerCommandsDefaultTimeoutMs = 6000;
    public static final int TrackerCommandsFileRemoveTimeoutMs = 12000;
    public static final int TrackerCommandsFilePutTimeoutMs = 12000;
    public static final int TrackerCommandsFilePutFirstPacketTimeoutMs = 16000;
    /**
     * Used below as the time value of the UPDATE command.
     */
    public static final int TrackerCommandsUpdateFirmwareDelayMs = 13000;
    public static final int TrackerCommandsLogFileDownloadTimeoutMs = 5000;

    /**
     * Keyed by command id; because HashMap.put replaces an existing entry, registering an id twice
     * keeps only the last entry.
     */
    private static final HashMap<IdTrackerCommand, TrackerCommand> m_mapIdToCommand = new HashMap<IdTrackerCommand, TrackerCommand>();
    
    static void add(TrackerCommand cmd) {
        m_mapIdToCommand.put(cmd.idTrackerCommand(), cmd);
    }
    static {
        // getCommand falls back to this entry, so it must stay registered for that method to
        // return a non-null result.
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandInvalid, "<invalid>", 0));
        // Several commands, this one included, register 0 instead of one of the time constants
        // above.
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetCalibrationTilt, "CALTILT", 0));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandScreenCapture, "CAPTURE", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandChangeDirectory, "CD", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFileGet, "FILEGET", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFilePut, "FILEPUT", TrackerCommandsDefaultTimeoutMs));

        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetInfo, "GETINFO", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetFeatures, "GETFEATURES", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetLogs, "GETLOGS", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetVersion, "GETVER", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFileRemove, "RM", TrackerCommandsFileRemoveTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandRemoveFeature,"RMFEATURE", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandRunUpdate, "RUNUPDATE", 0));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetTime, "SETTIME", 0));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSaveConfiguration, "SVCFG", 0));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetTkModel, "TKMODEL", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandToast, "TOAST", 0));
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandUpdateFirmware, "UPDATE", TrackerCommandsUpdateFirmwareDelayMs));

        // The binary packet command has empty command text but still uses the default timeout.
        add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandBinaryPacket, "", TrackerCommandsDefaultTimeoutMs));

        // UtiliGuard commands
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandGetInfo, "sGetInfo",TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandEraseChip, "lEraseChip", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandEraseLogs, "lEraseLogs", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandGetLogs, "lGetLogs",TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandGetLogSettings, "lGetLogSettings",TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandSetLogSettings, "lSetLogSettings", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandWriteTestLog, "lWriteTestLog", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandShowDetails, "lShowDetails", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandSetAppHandler, "iAmApp", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandMetricsRead, "mGetMetricsData", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardCommandMetricsClear, "mClearMetricsData", TrackerCommandsDefaultTimeoutMs));
        add(new TrackerCommand(IdTrackerCommand.UtiliGuardResetLogging, "lResetLogging", TrackerCommandsDefaultTimeoutMs));
    }

    /**
     * A null id, or one that was never registered, is mapped to IdTrackerCommandInvalid, so the
     * result is the <invalid> entry with a time value of 0 rather than null.
     */
    public static TrackerCommand getCommand(IdTrackerCommand cmdId) {
        // Always return a command for the caller to use
        if (!m_mapIdToCommand.containsKey(cmdId)) {
            cmdId = IdTrackerCommand.IdTrackerCommandInvalid;
        }
        return m_mapIdToCommand.get(cmdId);
    }

}
