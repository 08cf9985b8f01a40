package com.zalvotor.ras1ution.AppUtils;

import android.util.Log;

import com.zalvotor.ras1ution.protocol.FPSProtocol;

/**
 * Logging and hex helpers shared by the Bluetooth and protocol classes.
 */
public class BaseGlobal {

    /**
     * Level "e" goes to Log.e, anything else to Log.d.
     */
    public static void printLog(String level, String tag, String msg) {
        if ("e".equals(level)) {
            Log.e(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    /**
     * Two hex digits per byte; null for null or empty input.
     */
    public static String convertBytesToHexString(byte[] src) {
        return FPSProtocol.convertBytesToString(src);
    }

    /**
     * Each pair of hex digits becomes one byte, so "0A0B" gives {10, 11}.
     */
    public static byte[] convertHexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
