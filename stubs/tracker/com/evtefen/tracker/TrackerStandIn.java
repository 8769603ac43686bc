// Stand-in for the tracker and UtiliGuard hardware (a device, which is not rebuilt). It sits on the
// device's end of a serial link, reads the command lines that the library writes and answers
// them, its replies built from its public settings and the command. A command it doesn't know
// gets no answer.
package com.evtefen.tracker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerStandIn {
    /** FILEPUT data comes in packets of at most this many bytes, each one answered. */
    public static final int PacketSizeBytes = 512;
    /** The line that ends a reply of many lines (lGetLogs, GETFEATURES). */
    public static final String ReplyEndLine = "END";

    // GETINFO ($TSI) settings; dates in the form 20160420T080611
    public String version = "4.2.1";
    public int dspVersion = 311;
    public int onTimeMinutes = 5230;
    public String serialNumber = "1045872";
    public int trackerModel = 6;
    public int radioRegionCode = 3;
    public String bluetoothName = "TK_1045872";
    public String bluetoothAddress = "00:11:22:AA:BB:CC";
    public String dateTimeOfManufacture = "20230315T101500";
    public String dateTimeWarranty = "20260315T101500";
    public int trackerControl = 1;

    // sGetInfo settings, the 16 fields in the reply's order; dates in the form 03/14/2022
    public List<String> locatorInfo = new ArrayList<>(Arrays.asList(
            "UtiliGuard", "RX", "MFL-100", "220331", "2.7.0", "1.3", "412.5", "03/14/2022",
            "09/01/2025", "C", "B", "A2", "A1", "5", "1.1", "980"));

    public volatile String logSettings = "level=2";
    public final List<String> logLines = new CopyOnWriteArrayList<>();
    public final List<String> features = new CopyOnWriteArrayList<>();
    /** Commands it hears and leaves unanswered. */
    public final Set<String> unanswered = new HashSet<>();
    /** When false, a reply of many lines stops before its end line. */
    public volatile boolean endsReplies = true;
    /** When set, FILEPUT is refused with this reason. */
    public volatile String filePutRefusal = null;
    /** Each file received whole, under its name. */
    public final Map<String, byte[]> receivedFiles = new ConcurrentHashMap<>();

    private final DataInputStream mFromApp;
    private final OutputStream mToApp;

    public TrackerStandIn(InputStream fromApp, OutputStream toApp) {
        mFromApp = new DataInputStream(fromApp);
        mToApp = toApp;
    }

    public void start() {
        Thread thread = new Thread(() -> {
            try {
                String line;
                while ((line = readLine()) != null) {
                    answer(line);
                }
            } catch (IOException e) {
                // the link is gone
            }
        }, "tracker-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the device's end: the app reads the end of the stream. */
    public void close() throws IOException {
        mToApp.close();
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = mFromApp.read()) != -1) {
            line.append((char) c);
            if (line.length() > 1 && line.charAt(line.length() - 2) == '\r' && c == '\n') {
                return line.substring(0, line.length() - 2);
            }
        }
        return null;
    }

    private void send(String line) throws IOException {
        mToApp.write((line + "\r\n").getBytes());
        mToApp.flush();
    }

    private void answer(String line) throws IOException {
        String[] words = line.split(" ", 2);
        String command = words[0];
        String arg = words.length > 1 ? words[1] : "";
        if (unanswered.contains(command)) {
            return;
        }
        switch (command) {
            case "GETINFO":
                SimpleDateFormat compactIso8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                send(String.join(",", "$TSI", version, "" + dspVersion, "" + onTimeMinutes, serialNumber,
                        "" + trackerModel, "" + radioRegionCode, bluetoothName, bluetoothAddress,
                        compactIso8601.format(new Date()), dateTimeOfManufacture, dateTimeWarranty,
                        "" + trackerControl));
                break;
            case "sGetInfo":
                send(String.join(",", locatorInfo));
                break;
            case "lSetLogSettings":
                logSettings = arg;
                send(command + ": " + logSettings);
                break;
            case "lGetLogSettings":
                send(command + ": " + logSettings);
                break;
            case "lWriteTestLog":
                logLines.add(arg.isEmpty() ? "test log " + (logLines.size() + 1) : arg);
                send(command + ": " + logLines.size());
                break;
            case "lEraseLogs":
                logLines.clear();
                send(command + ": " + logLines.size());
                break;
            case "lGetLogs":
                sendLines(logLines);
                break;
            case "GETFEATURES":
                sendLines(features);
                break;
            case "FILEPUT":
                filePut(arg);
                break;
            default:
                break;
        }
    }

    private void sendLines(List<String> lines) throws IOException {
        for (String line : lines) {
            send(line);
        }
        if (endsReplies) {
            send(ReplyEndLine);
        }
    }

    /** arg is "name size"; the bytes follow in packets, each answered with the count so far. */
    private void filePut(String arg) throws IOException {
        if (filePutRefusal != null) {
            send("FILEPUT ERROR " + filePutRefusal);
            return;
        }
        int split = arg.lastIndexOf(' ');
        String fileName = arg.substring(0, split);
        byte[] file = new byte[Integer.parseInt(arg.substring(split + 1))];
        send("FILEPUT OK " + arg);
        for (int received = 0; received < file.length; ) {
            int packetSize = Math.min(PacketSizeBytes, file.length - received);
            mFromApp.readFully(file, received, packetSize);
            received += packetSize;
            if (received == file.length) {
                receivedFiles.put(fileName, file);
            }
            send(String.format("FILEPUT OK %d/%d", received, file.length));
        }
    }
}
