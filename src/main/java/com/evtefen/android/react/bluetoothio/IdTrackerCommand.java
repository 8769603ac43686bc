/*
 * Integer command codes, each read through getValue. The tracker group and the UtiliGuard group
 * share one consecutive range, from 0 (invalid) up to 0x1e, so each code maps back to exactly one
 * constant.
 */
package com.evtefen.android.react.bluetoothio;

public enum IdTrackerCommand {
    IdTrackerCommandInvalid(0),
    IdTrackerCommandSetCalibrationTilt(0x1),
    IdTrackerCommandScreenCapture(0x2),
    IdTrackerCommandChangeDirectory(0x3),
    IdTrackerCommandFileGet(0x4),
    IdTrackerCommandFilePut(0x5),

    IdTrackerCommandGetInfo(0x6),
    IdTrackerCommandGetFeatures(0x7),
    IdTrackerCommandGetLogs(0x8),
    IdTrackerCommandGetVersion(0x9),
    IdTrackerCommandFileRemove(0xa),
    IdTrackerCommandRemoveFeature(0xb),
    IdTrackerCommandRunUpdate(0xc),
    IdTrackerCommandSetTime(0xd),
    IdTrackerCommandSaveConfiguration(0xe),
    IdTrackerCommandSetTkModel(0xf),
    IdTrackerCommandToast(0x10),
    IdTrackerCommandUpdateFirmware(0x11),
    IdTrackerCommandBinaryPacket(0x12),

    /**
     * The UtiliGuard codes continue the same number space at 0x13, right after BinaryPacket,
     * instead of starting a range of their own. A new constant would take 0x1f to keep every code
     * distinct.
     */
    UtiliGuardCommandGetInfo(0x13),
    UtiliGuardCommandEraseChip(0x14),
    UtiliGuardCommandEraseLogs(0x15),
    UtiliGuardCommandGetLogs(0x16),
    UtiliGuardCommandGetLogSettings(0x17),
    UtiliGuardCommandSetLogSettings(0x18),
    UtiliGuardCommandWriteTestLog(0x19),
    UtiliGuardCommandShowDetails(0x1a),
    UtiliGuardCommandSetAppHandler(0x1b),
    UtiliGuardCommandMetricsRead(0x1c),
    UtiliGuardCommandMetricsClear(0x1d), // Clears metrics
    UtiliGuardResetLogging(0x1e);

    /**
     * The fixed wire code. It is independent of ordinal(), so reordering the constants leaves it
     * unchanged.
     */
    private final int value;

    IdTrackerCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
};
