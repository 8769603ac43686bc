package com.evtefen.android.react.bluetoothio;

public class Util {

    /**
     * Shows CR and LF visibly, so that "OK\r\n" logs as OK\r\n on one line.
     */
    public static String logString(String s) {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }
}
