/*
 * Checks TCMWTrackerManager against a TrackerStandIn: GETINFO parsing for a TK_ tracker and an
 * MFLRX_ locator, UtiliGuard commands and raw sendData, command timeouts, and dropping lines that
 * arrive with no command pending. The last test feeds fixed GETINFO lines straight to
 * TCMWTrackerConfiguration and TCMWLocatorConfiguration. connect is shared with the file-send and
 * log-reader tests.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtefen.tracker.TrackerStandIn;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {
    static final String Address = "00:11:22:33:44:05";
    private final Host host = new Host();

    /** The tracker stand-in, paired under name and linked through TCMWTrackerManager.connect. */
    static TrackerStandIn connect(Host host, String name) throws Exception {
        // Returns only after the connected event; await passes over any events emitted before it.
        TrackerStandIn standIn = host.pairTracker(name, Address);
        host.trackers.connect(new TCMWBluetoothDeviceInfo(host.adapter.getRemoteDevice(Address)).getMap());
        host.await("connected");
        return standIn;
    }

    @Test
    public void trackerGetInfo() throws Exception {
        TrackerStandIn standIn = connect(host, "TK_2233445");
        // Set after connect but before GETINFO is sent, so they shape the answer. The expected
        // line still has TK_1045872 as its name field, not the paired name.
        standIn.serialNumber = "2233445";
        standIn.radioRegionCode = 7;
        host.trackers.sendCommand(IdTrackerCommand.IdTrackerCommandGetInfo.getValue(), "");

        ReadableMap info = (ReadableMap) host.await("trackerConfigurationUpdated");
        assertEquals("2233445", info.getString("serialNumber"));
        assertEquals(TCMWTrackerModel.TCMWTrackerModelTK.getValue(), info.getInt("trackerModel"));
        assertEquals(7, info.getInt("radioRegionCode"));
        // Checked by prefix only, so whatever follows the seconds is not pinned.
        assertTrue(info.getString("dateTimeOfManufacture").startsWith("2023-03-15T10:15:00"));
        assertTrue(info.getString("dateTimeWarranty").startsWith("2026-03-15T10:15:00"));
        // In $TSI,4.2.1,311,5230,2233445,6,7 the serial is the fifth field, 6 parses as the TK
        // model and 7 is the region code.
        assertTrue(info.getString("getInfo").startsWith("$TSI,4.2.1,311,5230,2233445,6,7,TK_1045872,"));
        assertTrue(info.getString("getInfo").endsWith(",20260315T101500,1\r\n"));
        host.trackers.disconnect();
    }

    @Test
    public void utiliGuardGetInfo() throws Exception {
        TrackerStandIn standIn = connect(host, "MFLRX_778899");
        // Index 3 of the locator info is its serial field, as 220331 is in the line below;
        // bluetoothName is expected to be the paired name.
        standIn.locatorInfo.set(3, "778899");
        host.trackers.sendCommand(IdTrackerCommand.UtiliGuardCommandGetInfo.getValue(), "");

        ReadableMap info = (ReadableMap) host.await("trackerConfigurationUpdated");
        assertEquals("UtiliGuard", info.getString("modelName"));
        assertEquals("MFL-100", info.getString("modelNumber"));
        assertEquals("778899", info.getString("serialNumber"));
        assertEquals("2.7.0", info.getString("versionSoftware"));
        assertEquals("1.3", info.getString("versionBootLoader"));
        assertEquals("MFLRX_778899", info.getString("bluetoothName"));
    }

    @Test
    public void utiliGuardCommandsAnswer() throws Exception {
        connect(host, "MFLRX_778899");
        host.trackers.sendCommand(IdTrackerCommand.UtiliGuardCommandSetLogSettings.getValue(), "level=4");
        ReadableMap set = (ReadableMap) host.await("responseReceived");
        assertEquals(IdTrackerCommand.UtiliGuardCommandSetLogSettings.getValue(), set.getInt("commandId"));
        // The get answering level=4 shows the value set by the previous command is kept.
        assertEquals("lSetLogSettings: level=4\r\n", set.getString("response"));

        host.trackers.sendCommand(IdTrackerCommand.UtiliGuardCommandGetLogSettings.getValue(), "");
        ReadableMap got = (ReadableMap) host.await("responseReceived");
        assertEquals(IdTrackerCommand.UtiliGuardCommandGetLogSettings.getValue(), got.getInt("commandId"));
        assertEquals("lGetLogSettings: level=4\r\n", got.getString("response"));

        // Raw data leaves the last command in place: its answer comes back under that command's id.
        host.trackers.sendData("lGetLogSettings\r\n");
        ReadableMap raw = (ReadableMap) host.await("responseReceived");
        assertEquals(IdTrackerCommand.UtiliGuardCommandGetLogSettings.getValue(), raw.getInt("commandId"));
        assertEquals("lGetLogSettings: level=4\r\n", raw.getString("response"));
    }

    @Test
    public void linesBeforeAnyCommandAreDropped() {
        // Used standalone, with no link and no command sent, so the two buffered lines have no
        // command to answer.
        TCMWTrackerConnection connection = new TCMWTrackerConnection(host.context);
        connection.setDelegate(host.trackers);
        connection.writeStringToReceiveBuffer("boot\r\nready\r\n");
        connection.parseDataReceived();
        // parseDataReceived must consume and drop both lines, leaving no bytes.
        assertEquals(0, connection.readBytesAvailable());
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        connect(host, "MFLRX_778899");
        long sent = System.currentTimeMillis();
        // Relies on MetricsRead getting no answer. The clock starts before the send, so the
        // timeout cannot have fired sooner than the default.
        host.trackers.sendCommand(IdTrackerCommand.UtiliGuardCommandMetricsRead.getValue(), "");
        host.await("receiveTimeout");
        assertTrue(System.currentTimeMillis() - sent >= TCMWTrackerCommands.TrackerCommandsDefaultTimeoutMs);
    }

    @Test
    public void getInfoLinesWithABadFieldOrTooFewFieldsAreNotValid() {
        // A valid line has 13 comma fields, the model sixth and the control last; a trailing \r\n
        // is accepted.
        String tracker = "$TSI,4.2.1,311,5230,1045872,6,3,TK_1045872,00:11:22:AA:BB:CC,20240101T120000,20230315T101500,20260315T101500,1";
        TCMWTrackerConfiguration trackerConfiguration = new TCMWTrackerConfiguration();
        assertTrue(trackerConfiguration.parseGetInfoString(tracker + "\r\n"));
        // A model or control with no constant parses as the Invalid one.
        assertTrue(trackerConfiguration.parseGetInfoString(tracker.replace(",6,3,", ",42,3,").replace(",20260315T101500,1", ",20260315T101500,9")));
        assertEquals(TCMWTrackerModel.TCMWTrackerModelInvalid, trackerConfiguration.trackerModel());
        assertEquals(TCMWTrackerControl.TCMWTrackerControlInvalid, trackerConfiguration.trackerControl());
        // A non-numeric third field fails the parse.
        assertFalse(trackerConfiguration.parseGetInfoString(tracker.replace(",311,", ",3x1,")));
        // Cutting before the eleventh field leaves 10 fields, too few.
        assertFalse(trackerConfiguration.parseGetInfoString(tracker.substring(0, tracker.indexOf(",20230315T"))));

        // 16 comma fields; a trailing \r\n is accepted.
        String locator = "UtiliGuard,RX,MFL-100,220331,2.7.0,1.3,412.5,03/14/2022,09/01/2025,C,B,A2,A1,5,1.1,980";
        TCMWLocatorConfiguration locatorConfiguration = new TCMWLocatorConfiguration();
        assertTrue(locatorConfiguration.parseGetInfoString(locator + "\r\n"));
        // A first field other than UtiliGuard fails.
        assertFalse(locatorConfiguration.parseGetInfoString(locator.replace("UtiliGuard", "Tracker")));
        // Cutting before A1 leaves 12 fields, too few.
        assertFalse(locatorConfiguration.parseGetInfoString(locator.substring(0, locator.indexOf(",A1,"))));
    }
}
