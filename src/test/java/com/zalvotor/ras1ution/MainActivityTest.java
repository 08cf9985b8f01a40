/*
 * Starts MainActivity without the shared test base and checks that on start it shows a progress
 * dialog and registers a Bluetooth LE scan callback.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScansForTheDevice() {
        AppHost.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Running 100 ms lets the start-up scan begin before the checks.
        AppHost.run(100);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
