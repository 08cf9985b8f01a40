package com.zalvotor.ras1ution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import standin.AdapterDevice;

/**
 * Starts the app against the stand-in adapter device, as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    AdapterDevice device;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void prepareHost() {
        AppHost.prepare();
        device = new AdapterDevice(ADDRESS, "Brook Ras1ution 01");
    }

    /** Starts MainActivity; the device answers its scan, which ends after ten seconds. */
    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        scan();
    }

    void scan() {
        idle();
        device.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** From a start with no device stored: picks the device in the list and waits for the main page. */
    void startToMainPage() {
        start();
        shadowOf(listView()).performItemClick(0);
        waitFor("mainPageFragment");
    }

    android.widget.ListView listView() {
        return activity.findViewById(R.id.btDevice_listview);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the page with this tag shows, at most 15 s. */
    void waitFor(String tag) {
        for (int i = 0; i < 750 && !tag.equals(page()); i++) AppHost.run(20);
        assertEquals(tag, page());
    }

    /** Runs the app until a dialog shows this text, at most 15 s. */
    void waitForDialog(String text) {
        for (int i = 0; i < 750 && !dialogText().contains(text); i++) AppHost.run(20);
        assertTrue(dialogText(), dialogText().contains(text));
    }

    void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    String page() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_framelayout);
        return fragment == null ? null : fragment.getTag();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The newest dialog that shows. */
    Dialog dialog() {
        List<Dialog> dialogs = AppHost.dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : AppHost.text(dialog.getWindow().getDecorView());
    }

    void clickInDialog(int id) {
        View view = dialog().findViewById(id);
        view.performClick();
        idle();
    }
}
