/*
 * Checks TCMWTrackerManager's uploads to a TrackerStandIn over a paired link: one sendFilePut, and
 * a sendFileList mixing a file path with a bundle-assets path. Results are read from
 * filePutFinished or filePutFailed events and from the receivedFiles map, keyed by bare file name.
 * Each failure case (an unreadable file, a refused FILEPUT and an unanswered one) must also leave
 * the link answering GETINFO.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtefen.tracker.TrackerStandIn;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackerFileSendTest {
    private final Host host = new Host();

    @Test
    public void sendFilePutUploadsThePayload() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        // The false given here is expected back as continueCmdSet.
        host.trackers.sendFilePut("route.txt", "waypoint 1\nwaypoint 2\n", false);

        ReadableMap finished = (ReadableMap) host.await("filePutFinished");
        assertEquals("route.txt", finished.getString("fileName"));
        assertFalse(finished.getBoolean("continueCmdSet"));
        assertArrayEquals("waypoint 1\nwaypoint 2\n".getBytes(), standIn.receivedFiles.get("route.txt"));
    }

    @Test
    public void sendFileListUploadsAFileThenAnAsset() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        // Three full packets plus 100 bytes, so the last packet is partial. Byte i holds i mod 256
        // (index 300 holds 44), so a dropped, repeated or misordered packet changes the content.
        byte[] map = new byte[3 * TrackerStandIn.PacketSizeBytes + 100];
        for (int i = 0; i < map.length; i++) {
            map[i] = (byte) i;
        }
        File file = File.createTempFile("depth", ".map");
        Files.write(file.toPath(), map);
        WritableArray files = Arguments.createArray();
        files.pushString(file.getPath());
        files.pushString("bundle-assets://firmware/settings.cfg");
        host.trackers.sendFileList(files);

        ReadableMap first = (ReadableMap) host.await("filePutFinished");
        assertEquals(file.getName(), first.getString("fileName"));
        // continueCmdSet is expected true for an entry with another after it and false for the
        // last.
        assertTrue(first.getBoolean("continueCmdSet"));
        ReadableMap last = (ReadableMap) host.await("filePutFinished");
        assertEquals("settings.cfg", last.getString("fileName"));
        assertFalse(last.getBoolean("continueCmdSet"));

        assertArrayEquals(map, standIn.receivedFiles.get(file.getName()));
        try (InputStream asset = host.context.getAssets().open("firmware/settings.cfg")) {
            byte[] settings = standIn.receivedFiles.get("settings.cfg");
            // The asset is also longer than one packet, so it too spans several.
            assertTrue(settings.length > TrackerStandIn.PacketSizeBytes);
            assertArrayEquals(asset.readAllBytes(), settings);
        }
    }

    @Test
    public void unreadableFileStopsTheList() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        WritableArray files = Arguments.createArray();
        files.pushString("/nonexistent/route.txt");
        files.pushString("bundle-assets://firmware/settings.cfg");
        host.trackers.sendFileList(files);

        ReadableMap failed = (ReadableMap) host.await("filePutFailed");
        assertEquals("route.txt", failed.getString("fileName"));
        // The bad path is reported under its last segment, and the list stops there: the asset
        // after it is never sent.
        assertTrue(failed.getString("message").startsWith("Cannot read /nonexistent/route.txt"));
        assertGetInfoAnswers();
        assertTrue(standIn.receivedFiles.isEmpty());
    }

    /** After a failed upload the connection parses lines again: GETINFO still answers. */
    private void assertGetInfoAnswers() throws Exception {
        host.trackers.sendCommand(IdTrackerCommand.IdTrackerCommandGetInfo.getValue(), "");
        // 1045872 is the serial the TK_1045872 TrackerStandIn answers with in these tests.
        assertEquals("1045872", ((ReadableMap) host.await("trackerConfigurationUpdated")).getString("serialNumber"));
    }

    @Test
    public void refusedFilePutFails() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        standIn.filePutRefusal = "storage full";
        host.trackers.sendFilePut("route.txt", "waypoint 1\n", false);

        ReadableMap failed = (ReadableMap) host.await("filePutFailed");
        assertEquals("route.txt", failed.getString("fileName"));
        // Expects the refusal reason to come back after FILEPUT ERROR in the message.
        assertEquals("FILEPUT ERROR storage full", failed.getString("message"));
        assertGetInfoAnswers();
    }

    @Test
    public void unansweredFilePutFails() throws Exception {
        TrackerStandIn standIn = TrackerManagerTest.connect(host, "TK_1045872");
        // unanswered names commands the TrackerStandIn ignores, so FILEPUT gets no reply and the
        // manager must time out with a message starting No answer.
        standIn.unanswered.add("FILEPUT");
        host.trackers.sendFilePut("route.txt", "waypoint 1\n", false);

        ReadableMap failed = (ReadableMap) host.await("filePutFailed");
        assertEquals("route.txt", failed.getString("fileName"));
        assertTrue(failed.getString("message").startsWith("No answer"));
        assertGetInfoAnswers();
    }
}
