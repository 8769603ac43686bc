/*
 * Runs TCMWBluetoothIoModule through Host as JS would, against a Robolectric-paired device whose
 * socket streams the tests read and feed as the far end. connect pairs, starts discovery, connects
 * and waits for the connected event. The tests then cover writing, delimited reads, losing the
 * link when the device side closes, and rejection for a refused socket or an unpaired address.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    private static final String Address = "00:11:22:33:44:01";
    private final Host host = new Host();

    /**
     * Discovery starts with a throwaway promise. The returned shadow is of the paired socket: its
     * sink shows what the module wrote, and its feeder supplies what the module reads.
     */
    private ShadowBluetoothSocket connect() throws Exception {
        BluetoothSocket socket = host.pair("TK_1", Address);
        host.io.discoveryStart(new Host.Call());
        assertEquals(true, host.call("connect", Address));
        ReadableMap connected = (ReadableMap) host.await("connected");
        assertEquals(Address, connected.getString("address"));
        return shadowOf(socket);
    }

    private void awaitAvailable(int count) throws Exception {
        // Polls at most 1000 times with 10 ms sleeps, about 10 s, then asserts the exact count, so
        // bytes beyond count also fail the test.
        for (int i = 0; i < 1000 && (int) host.call("available") < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, host.call("available"));
    }

    @Test
    public void connectWriteReadAndDisconnect() throws Exception {
        ShadowBluetoothSocket deviceEnd = connect();
        assertEquals(true, host.call("isConnected"));

        host.call("writeToDevice", Base64.encodeToString("GETINFO\r\n".getBytes(), Base64.DEFAULT));
        byte[] written = new byte[9];
        deviceEnd.getOutputStreamSink().read(written);
        assertArrayEquals("GETINFO\r\n".getBytes(), written);

        OutputStream fromDevice = deviceEnd.getInputStreamFeeder();
        fromDevice.write("ab\r\ncd".getBytes());
        awaitAvailable(6);
        assertEquals(true, host.call("withDelimiter", "\n"));
        // With ab\r\ncd buffered, the first read returns through the delimiter, ab\r\n. Then \n\n
        // is not found, so the next read returns an empty string and leaves cd for readFromDevice.
        assertEquals("ab\r\n", host.call("readUntilDelimiter", "\r\n"));
        assertEquals("", host.call("readUntilDelimiter", "\n\n"));
        assertEquals("cd", host.call("readFromDevice"));
        fromDevice.write("ef".getBytes());
        awaitAvailable(2);
        host.call("clear");
        assertEquals(0, host.call("available"));

        host.call("disconnect");
        assertEquals(false, host.call("isConnected"));
    }

    @Test
    public void deviceClosingLosesTheConnection() throws Exception {
        ShadowBluetoothSocket deviceEnd = connect();
        // Closing the feeder ends the stream the module reads, which must raise connectionLost and
        // drop the connected state.
        deviceEnd.getInputStreamFeeder().close();
        assertTrue(host.await("connectionLost") instanceof ReadableMap);
        assertEquals(false, host.call("isConnected"));
    }

    @Test
    public void failedConnectIsReportedAndRejected() throws Exception {
        BluetoothSocket socket = host.pair("TK_1", Address);
        shadowOf(socket).setConnectException(new IOException("Device refused the link"));
        socket.close();
        host.io.discoveryStart(new Host.Call());
        Host.Call connect = new Host.Call();
        // Called directly, not through host.call, so connectionFailed is awaited before the
        // rejected promise is read; get then throws ExecutionException wrapping the rejection.
        host.io.connect(Address, connect);
        assertEquals("Device refused the link", ((ReadableMap) host.await("connectionFailed")).getString("message"));
        try {
            connect.get();
            fail("connect resolved");
        } catch (ExecutionException e) {
            assertEquals("Device refused the link", e.getCause().getMessage());
        }
    }

    @Test
    public void connectToAnUnseenAddressIsRejected() throws Exception {
        host.pair("TK_1", Address);
        host.io.discoveryStart(new Host.Call());
        try {
            host.call("connect", "00:11:22:33:44:99");
            fail("connect resolved");
        } catch (ExecutionException e) {
            assertEquals("Could not connect to 00:11:22:33:44:99", e.getCause().getMessage());
        }
    }
}
