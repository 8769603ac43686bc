/*
 * Debug helpers whose on/off switch is the constant false returned by isDebug, which other classes
 * copy into their own static flags to gate logging. The hex-dump and big-string methods have empty
 * bodies, and stringToByteHexString always returns an empty string.
 */
package com.evtefen.android.react.bluetoothio;

import java.nio.ByteBuffer;

public class DebugHelper {

    private static final String TAG = "DebugHelper";
    /**
     * Compile-time constant: TCMWBluetoothConnection copies it into its static D when that class
     * loads, so every DbgLog call there follows this value.
     */
    private static final boolean m_isDebug = false;
    static void logBigString(String s)
    {
    }
    public static String stringToByteHexString(String buff)
    {
        return "";
    }
    public static boolean isDebug()
    {
        return m_isDebug;
    }
    public static void dumpHexBytes(byte[] bytes, int byteCount)
    {
        dumpHexBytes(bytes, byteCount, 0);
    }

    public static void dumpHexBytes(byte[] bytes, int byteCount, int offset)
    {
    }

    public static void debugDumpHexBytes(byte[] bytes)
    {
    }


    public static void debugDumpHexBytes(ByteBuffer byteBuffer)
    {
    }

    public static void debugDumpHexBytes(ByteBuffer byteBuffer, int offset)
    {
    }

}
