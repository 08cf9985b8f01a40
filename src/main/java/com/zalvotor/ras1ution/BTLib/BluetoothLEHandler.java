package com.zalvotor.ras1ution.BTLib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs Bluetooth callbacks on the main thread, where the listeners show dialogs and switch pages.
 */
public class BluetoothLEHandler extends Handler {

    public BluetoothLEHandler() {
        super(Looper.getMainLooper());
    }
}
