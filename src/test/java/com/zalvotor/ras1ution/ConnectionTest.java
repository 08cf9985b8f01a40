/*
 * Robolectric tests of MainActivity's connection flow against AdapterDevice: the first scan and
 * device list, reconnecting to a stored address, the status poll timing out, forgetting the
 * device, permission and Bluetooth checks, frames split across reads and writes, and the exit
 * dialog. Each test starts through AppTestBase, which resets the app's static state and grants the
 * permissions first. The main looper runs in fake time alone, or alongside real time when the
 * write thread has to send.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.protocol.FPSProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.AdapterDevice;

public class ConnectionTest extends AppTestBase {

    @Test
    public void firstStartListsTheDeviceAndConnectsOnTap() {
        start();
        assertEquals("bTDeviceListFragment", page());
        assertEquals(ADDRESS, ((TextView) listView().getAdapter().getView(0, null, listView()).findViewById(R.id.bt_mac_id_text)).getText().toString());

        shadowOf(listView()).performItemClick(0);
        waitFor("mainPageFragment");

        assertEquals("ID :" + ADDRESS, text(R.id.connect_bt_id_text));
        assertEquals("Firmware version: 13", text(R.id.main_page_fw_ver_text));
        // The tapped address is saved under LAST_CONNECT_ID, which the next test relies on when
        // the app starts.
        assertEquals(ADDRESS, Global.getSharedPreferences(activity).getString("LAST_CONNECT_ID", ""));
        // The first six commands the app sent, in the order it sent them.
        assertEquals(Arrays.asList("01", "02", "15", "1801", "1802", "1803"), device.commands().subList(0, 6));
    }

    @Test
    public void aStoredDeviceIsConnectedWithoutTheList() {
        Global.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("LAST_CONNECT_ID", ADDRESS).commit();
        start();
        // No page yet: with a stored address the app connects directly and never shows the device
        // list.
        assertNull(page());
        waitFor("mainPageFragment");
    }

    @Test
    public void theStatusPollTimesOutWhenTheDeviceStopsAnswering() {
        startToMainPage();
        // Real time and looper time run together so the write thread can send the poll; a frame
        // beginning with 03 must have gone out.
        AppHost.run(1500);
        assertTrue(device.received.stream().anyMatch(f -> f.startsWith("03")));
        device.answering = false;
        // Only the looper's clock moves here, up to 25 s in 100 ms steps, so the app's timeout
        // runs on fake time.
        for (int i = 0; i < 250 && !dialogText().contains("Connection timed out"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(dialogText(), dialogText().contains("Connection timed out"));
        assertTrue(dialogText().contains("Please restart the app."));
    }

    @Test
    public void tappingTheStatusForgetsTheDeviceAndScansAgain() {
        startToMainPage();
        click(R.id.connect_status_text);
        assertEquals("Offline", text(R.id.connect_status_text));
        // The default "x" tells a missing key apart from a stored empty value; the app stores the
        // empty string.
        assertEquals("", Global.getSharedPreferences(activity).getString("LAST_CONNECT_ID", "x"));
        assertTrue(dialogText().contains("Searching for devices"));
        scan();
        assertEquals("bTDeviceListFragment", page());
        assertEquals(1, listView().getAdapter().getCount());
    }

    @Test
    public void theSearchIconScansAgain() {
        start();
        click(R.id.bt_reSearch_image);
        assertNull(page());
        assertTrue(dialogText().contains("Searching for devices"));
        scan();
        assertEquals("bTDeviceListFragment", page());
        assertEquals(1, listView().getAdapter().getCount());
    }

    @Test
    public void aDeniedOrInterruptedPermissionRequestEndsTheApp() {
        // Only the location permissions are denied, so the app has to ask for them at start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Two denials among five results finish the activity; the second activity gets empty
        // arrays, as after an interrupted request, and also finishes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, granted, denied, denied, granted});
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesAreReadAcrossNotificationsAndPastAnUnknownOne() {
        startToMainPage();
        // Automatic replies stop, so only the two notifications below arrive.
        device.answering = false;
        String unknown = AdapterDevice.reply(0x30, "00");
        String version = AdapterDevice.reply(0x02, "14");
        // The first notification carries a whole frame of an unknown command plus the first four
        // characters of a version reply, and the second carries the rest. The version is set only
        // if the app skips the unknown frame and joins the split one.
        device.send(unknown + version.substring(0, 4));
        device.send(version.substring(4));
        idle();
        assertEquals("14", Global.nowFwVersion);
    }

    @Test
    public void aCommandLongerThanOneWriteIsSentOnceInPieces() {
        startToMainPage();
        // a firmware packet frame of 42 characters: written as 40, then 2
        String frame = "11" + String.join("", Collections.nCopies(20, "00"));
        // Queued through the object the app itself uses, without dropping the commands already
        // waiting.
        FPSProtocol.getInstance(activity, false, true).myBluetooth.writeMessage(frame, false);
        AppHost.run(3000);
        // Each piece arrives exactly once, so neither is sent again.
        assertEquals(1, Collections.frequency(device.received, frame.substring(0, 40)));
        assertEquals(1, Collections.frequency(device.received, "00"));
    }

    @Test
    public void withoutBluetoothTheAppOffersExitAndRetry() {
        // Set before the activity starts, because the check runs during setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(dialogText().contains("This phone has no Bluetooth."));
        assertTrue(dialogText().contains("Exit"));
        assertTrue(dialogText().contains("Retry"));
    }

    @Test
    public void withBluetoothOffTheAppAsksToSwitchItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // No scan may start while Bluetooth is off.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // RESULT_OK for the enable request makes the activity scan, so a scan callback is now
        // registered.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scan();
        assertEquals("bTDeviceListFragment", page());
    }

    @Test
    public void backOnTheMainPageAsksBeforeExiting() {
        startToMainPage();
        back();
        assertTrue(dialogText().contains("Close the app?"));
        // Clicking this option closes the dialog and leaves the app on the main page.
        clickInDialog(R.id.custom_dualog2_check1_text);
        assertNull(dialog());
        assertEquals("mainPageFragment", page());
    }
}
