package com.zalvotor.ras1ution;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.BaseConfig;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.bluetooth.MyBluetoothLE;
import com.zalvotor.ras1ution.bluetooth.MyWriteThread;
import com.zalvotor.ras1ution.protocol.FPSProtocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as a phone does it: permissions, Bluetooth and location, and the main looper,
 * which runs in step with the real threads (the write thread) for a while.
 */
public class AppHost {

    public static void prepare() {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A phone grants an app that targets SDK 28 the Bluetooth access that SDK 31 split into
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Each start is a new process on a phone; Robolectric keeps the app's static fields between
     * tests, so they are set back here (the support library's FileProvider cache too) and the last
     * test's write thread is stopped.
     */
    private static void freshProcess() {
        try {
            Field bluetooth = MyBluetoothLE.class.getDeclaredField("myBluetooth");
            bluetooth.setAccessible(true);
            MyBluetoothLE old = (MyBluetoothLE) bluetooth.get(null);
            if (old != null && old.writeThread != null) old.writeThread.stopWrite();
            bluetooth.set(null, null);
            // the write speed that the last test's firmware update chose
            Field time = MyWriteThread.class.getDeclaredField("TIME");
            time.setAccessible(true);
            time.set(null, 300);
            Field disconnectCount = MyWriteThread.class.getDeclaredField("disconnectCount");
            disconnectCount.setAccessible(true);
            disconnectCount.set(null, 30);
            Field protocol = FPSProtocol.class.getDeclaredField("protocol");
            protocol.setAccessible(true);
            protocol.set(null, null);
            // FileProvider keeps the files folder of the test before
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Global.iAttchFragmentIndex = 0;
        Global.macAddressList.clear();
        Global.myDeviceID = "";
        Global.nowFwVersion = "";
        Global.cConfig = new BaseConfig();
        Global.setConfig = new BaseConfig();
        Global.bConfigModify = false;
        Global.bDoDisconnect = false;
        Global.bWaitReStart = false;
        Global.LoadConfigName = "";
        Global.setLoadConfigName = "";
        Global.GetNewFwVersion = "";
        Global.fwList.clear();
        Global.fwListDownloadDone = false;
        Global.newFwClientPath = "";
        Global.newFwDownloadResult = 0;
        Global.newFwCodeCheckSum = "";
    }

    /** Runs the main looper for millis of its clock, 20 ms at a time, each step also in real time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The dialogs showing now, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing.add(dialog);
        }
        return showing;
    }

    /** Every text that the visible views under root show, one a line. */
    public static String text(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
