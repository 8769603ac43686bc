package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Uploads files to the tracker: FILEPUT with the file's name and size, then its bytes in binary
 * packets. The tracker answers each step with a line; one that starts "FILEPUT ERROR", or no answer in
 * time, ends the transfer. While it runs it is the connection's listener delegate, so the answers
 * and timeouts come here and not to parseDataReceived.
 */
class TCMWTrackerFileSend implements TCMWConnectionDelegate {
    private static final String TAG = "TCMWTrackerFileSend";

    static final int PacketSizeBytes = 512;

    private final TCMWTrackerConnection m_connection;
    private final ArrayDeque<String> m_filePathsPending = new ArrayDeque<String>();
    private String m_fileName;
    private byte[] m_fileBytes;
    private boolean m_continueCmdSet;

    /**
     * Bytes of the current file sent so far; -1 until the tracker has answered its FILEPUT.
     */
    private int m_bytesSent;

    TCMWTrackerFileSend(TCMWTrackerConnection connection) {
        m_connection = connection;
    }

    void sendFilePut(String fileName, String filePayload, boolean continueCmdSet) {
        m_connection.pushListenerDelegate(this);
        filePut(fileName, filePayload.getBytes(), continueCmdSet);
    }

    /**
     * Each entry is a file path or a "bundle-assets://" asset. The files go one after another,
     * and continueCmdSet is true for each but the last.
     */
    void sendFileList(ReadableArray filelist) {
        for (int i = 0; i < filelist.size(); i++) {
            m_filePathsPending.add(filelist.getString(i));
        }
        m_connection.pushListenerDelegate(this);
        filePutNext();
    }

    private void filePutNext() {
        TCMWFileInfo fileInfo = new TCMWFileInfo(m_filePathsPending.remove(), m_connection.getReactApplicationContext());
        m_fileName = fileInfo.name();
        byte[] fileBytes = new byte[(int) fileInfo.sizeBytes()];
        try (InputStream in = fileInfo.isAsset()
                ? m_connection.getReactApplicationContext().getAssets().open(fileInfo.path())
                : new FileInputStream(fileInfo.path())) {
            new DataInputStream(in).readFully(fileBytes);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + fileInfo.pathRaw(), e);
            fail(String.format("Cannot read %s: %s", fileInfo.pathRaw(), e.getMessage()));
            return;
        }
        filePut(fileInfo.name(), fileBytes, !m_filePathsPending.isEmpty());
    }

    private void filePut(String fileName, byte[] fileBytes, boolean continueCmdSet) {
        m_fileName = fileName;
        m_fileBytes = fileBytes;
        m_continueCmdSet = continueCmdSet;
        m_bytesSent = -1;
        m_connection.sendCommand(IdTrackerCommand.IdTrackerCommandFilePut, String.format("%s %d", fileName, fileBytes.length));
    }

    @Override
    public void connected(TCMWBluetoothDeviceInfo device) {
    }

    @Override
    public void error(int errorCode, String errorString) {
    }

    /**
     * Each answer sends the next packet, or ends the file once all its bytes are answered.
     */
    @Override
    public void readyRead() {
        int lineEndIndex = m_connection.indexOf("\r\n");
        if (-1 == lineEndIndex) {
            return;
        }
        m_connection.receiveResponseTimeoutStop();
        String lineResponse = m_connection.readData(lineEndIndex + 2).trim();
        if (lineResponse.startsWith("FILEPUT ERROR")) {
            fail(lineResponse);
            return;
        }

        boolean firstPacket = m_bytesSent < 0;
        m_bytesSent = Math.max(m_bytesSent, 0);
        if (m_bytesSent == m_fileBytes.length) {
            fileFinished();
            return;
        }
        int packetSize = Math.min(PacketSizeBytes, m_fileBytes.length - m_bytesSent);
        m_connection.writePacket(Arrays.copyOfRange(m_fileBytes, m_bytesSent, m_bytesSent + packetSize), packetSize);
        m_connection.receiveResponseTimeoutStart(firstPacket
                ? TCMWTrackerCommands.TrackerCommandsFilePutFirstPacketTimeoutMs
                : TCMWTrackerCommands.TrackerCommandsFilePutTimeoutMs);
        m_bytesSent += packetSize;
    }

    @Override
    public void receiveTimeout() {
        fail(String.format("No answer from the tracker within the timeout while sending %s", m_fileName));
    }

    private void fileFinished() {
        if (m_filePathsPending.isEmpty()) {
            m_connection.popListenerDelegate();
        }
        m_connection.delegate().filePutFinished(m_fileName, m_continueCmdSet);
        if (!m_filePathsPending.isEmpty()) {
            filePutNext();
        }
    }

    /**
     * Ends the transfer: the files still pending are not sent.
     */
    private void fail(String message) {
        m_connection.receiveResponseTimeoutStop();
        m_filePathsPending.clear();
        m_connection.popListenerDelegate();
        m_connection.delegate().filePutFailed(m_fileName, message);
    }
}
