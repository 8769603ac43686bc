/*
 * Checks multi-line replies from a TrackerStandIn: downloadStart on an MFLRX_ link returns its log
 * lines, and getFeatures on a TK_ link returns its feature list. Each comes back as a single
 * responseReceived tagged with the command's id. A reply that never ends must give receiveTimeout
 * and leave the link answering.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;

import com.evtefen.tracker.TrackerStandIn;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackerLogFileReaderTest {
    private final Host host = new Host();

    @Test
    public void downloadStartGetsAllTheLogs() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "MFLRX_220331");
        standIn.logLines.addAll(Arrays.asList("2026-12-01 08:00 power on", "2026-12-01 08:05 strike warning", "2026-12-01 09:40 power off"));
        host.trackers.downloadStart();

        ReadableMap logs = (ReadableMap) host.await("responseReceived");
        assertEquals(IdTrackerCommand.UtiliGuardCommandGetLogs.getValue(), logs.getInt("commandId"));
        // Each line keeps its \r\n, and the lines are joined in order into one string.
        assertEquals("2026-12-01 08:00 power on\r\n2026-12-01 08:05 strike warning\r\n2026-12-01 09:40 power off\r\n",
                logs.getString("response"));
    }

    @Test
    public void getFeaturesGetsTheFeatureList() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        standIn.features.addAll(Arrays.asList("DrillLok", "TargetSteering"));
        host.trackers.getFeatures();

        ReadableMap features = (ReadableMap) host.await("responseReceived");
        assertEquals(IdTrackerCommand.IdTrackerCommandGetFeatures.getValue(), features.getInt("commandId"));
        assertEquals("DrillLok\r\nTargetSteering\r\n", features.getString("response"));
    }

    @Test
    public void replyThatStopsBeforeItsEndTimesOut() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "MFLRX_220331");
        standIn.logLines.add("2026-12-01 08:00 power on");
        // With endsReplies false the log reply never finishes, so the only expected outcome is
        // receiveTimeout.
        standIn.endsReplies = false;
        host.trackers.downloadStart();
        host.await("receiveTimeout");

        // A later GETINFO still answering shows the timeout reset the reader for the next command.
        host.trackers.sendCommand(IdTrackerCommand.UtiliGuardCommandGetInfo.getValue(), "");
        assertEquals("220331", ((ReadableMap) host.await("trackerConfigurationUpdated")).getString("serialNumber"));
    }
}
