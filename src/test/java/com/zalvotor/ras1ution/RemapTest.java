/*
 * Runs each controller's remap page through one shared script, checkPage(), which changes per page
 * only in the mode, the fragment tag and the id prefixes passed in. View ids are found by name
 * through id(), and image() tells which drawable a key's icon shows: off, on, set or test. The
 * device's wheelData is what the page reads when it polls, and device.remap shows what a save
 * wrote.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;

public class RemapTest extends AppTestBase {
    /**
     * Values for wheelData. checkPage expects NOTHING to mark no key, SLOT_0 to mark the UP key,
     * and SLOT_4 to mark R3 once it has been learnt.
     */
    static final String NOTHING = "00000080808080";
    static final String SLOT_0 = "01000080808080";
    static final String SLOT_4 = "10000080808080";
    /** slot 9, which maps to no key, and slot 10 */
    static final String SLOTS_9_10 = "00030080808080";

    int id(String name) {
        // Finds an id by its resource name, so one script can reach ps4_UP_image, x360_UP_image
        // and the like.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    int image(String key) {
        return shadowOf(((ImageView) activity.findViewById(id(key))).getDrawable()).getCreatedFromResId();
    }

    void openRemap(int mode, String tag) {
        device.settings[0] = mode;
        // Gives slot 10 the key 3, which checkPage relies on when SLOTS_9_10 is expected to mark
        // the Left key.
        device.remap[10] = 3;
        startToMainPage();
        click(R.id.remap_box_image);
        assertEquals(tag, page());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        AppHost.run(100);
    }

    /** Until the wheel data has been polled and shown. */
    void pollWheel() {
        int before = device.received.size();
        // Waits in 100 ms steps, for at most about 10 s, until the device has received two more
        // messages. It then runs 200 ms more so the result is drawn before icons are checked.
        for (int i = 0; i < 100 && device.received.size() < before + 2; i++) AppHost.run(100);
        AppHost.run(200);
    }

    void tap(String key) {
        // Only an ACTION_DOWN is sent, so the key must react to the press itself rather than to a
        // click.
        activity.findViewById(id(key)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    /**
     * The page shows the device's remap, marks pressed inputs, learns an input for its last key,
     * clears, and saves to the device and a file.
     */
    void checkPage(int mode, String tag, String keys, String buttons, String folder) throws Exception {
        openRemap(mode, tag);
        // Before any input, the remap read from the device marks the mapped UP key on and the
        // unmapped R3 off.
        assertEquals(R.drawable.icon_circle_on, image(keys + "_UP_image"));
        assertEquals(R.drawable.icon_circle_off, image(keys + "_R3_image"));

        device.wheelData = SLOT_0;
        pollWheel();
        assertEquals(R.drawable.icon_circle_test, image(keys + "_UP_image"));
        device.wheelData = SLOTS_9_10;
        pollWheel();
        assertEquals(R.drawable.icon_circle_on, image(keys + "_UP_image"));
        assertEquals(R.drawable.icon_circle_test, image(keys + "_Left_image"));

        device.wheelData = NOTHING;
        // Tapping R3 shows the set icon, and the next input polled, slot 4, is learnt for it.
        tap(keys + "_R3_image");
        assertEquals(R.drawable.icon_circle_set, image(keys + "_R3_image"));
        device.wheelData = SLOT_4;
        pollWheel();
        assertEquals(R.drawable.icon_circle_test, image(keys + "_R3_image"));
        device.wheelData = NOTHING;
        pollWheel();
        assertEquals(R.drawable.icon_circle_on, image(keys + "_R3_image"));

        // a folder stands where the file would go: the save fails
        new File(activity.getFilesDir(), "Config/" + folder + "/Blocked.txt").mkdirs();
        save(buttons, "Blocked");
        waitForDialog("The config could not be saved.");
        clickInDialog(R.id.custom_dualog2_check1_text);
        save(buttons, "Learnt");
        waitForDialog("Config saved.");
        // Slot 4 was learnt for key 14, R3, the page's last key.
        assertEquals(14, device.remap[4]);
        assertTrue(new File(activity.getFilesDir(), "Config/" + folder + "/Learnt.txt").exists());
        // Closing the saved dialog returns to the main page and to portrait.
        clickInDialog(R.id.custom_dialog_3_check_ttext);
        assertEquals("mainPageFragment", page());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        click(R.id.remap_box_image);
        click(id(buttons + "_clear_button"));
        assertTrue(dialogText().contains("All keys cleared."));
        assertEquals(R.drawable.icon_circle_off, image(keys + "_UP_image"));
        assertEquals(R.drawable.icon_circle_off, image(keys + "_R3_image"));

        // the default leaves slot 18 to no key: the page has keys 1 to 14
        click(id(buttons + "_default_button"));
        save(buttons, "Default");
        waitForDialog("Config saved.");
        assertEquals(0, device.remap[18]);
    }

    /**
     * Opens the name dialog from the page's save button, found through its id prefix, then fills
     * in the name and saves.
     */
    void save(String buttons, String name) {
        click(id(buttons + "_save_button"));
        ((EditText) dialog().findViewById(R.id.input_name_2_editText)).setText(name);
        clickInDialog(R.id.input_name_2_save_button);
    }

    @Test
    public void thePs4Page() throws Exception {
        checkPage(2, "remap_ps4Fragment", "ps4", "remap_ps4", "PS4controller");
    }

    @Test
    public void thePs3Page() throws Exception {
        checkPage(4, "remap_ps3Fragment", "ps3", "remap_ps3", "PS3controller");
    }

    @Test
    public void theXboxOnePage() throws Exception {
        checkPage(5, "remap_xbox1Fragment", "xbox1", "remap_xbox1", "XBOXOnecontroller");
    }

    @Test
    public void theXbox360Page() throws Exception {
        checkPage(6, "remap_xbox360Fragment", "x360", "remap_x360", "Xbox360controller");
    }

    @Test
    public void theSwitchPage() throws Exception {
        checkPage(7, "remap_switchFragment", "switch", "remap_switch", "Switchcontroller");
    }

    @Test
    public void theWheelModesHaveNoRemapPage() {
        // Mode 1 is a wheel mode, so the remap box on the main page stays disabled.
        device.settings[0] = 1;
        startToMainPage();
        assertFalse(activity.findViewById(R.id.remap_box_image).isEnabled());
    }

    @Test
    public void defaultHelpBackAndARefusedSave() {
        openRemap(2, "remap_ps4Fragment");
        click(R.id.remap_ps4_default_button);
        assertTrue(dialogText().contains("Default mapping restored."));
        clickInDialog(R.id.custom_dialog_3_check_ttext);
        // Restoring the default gives R3 a key again.
        assertEquals(R.drawable.icon_circle_on, image("ps4_R3_image"));

        click(R.id.ps4_help_image);
        assertTrue(dialogText().contains("Tap a key"));
        clickInDialog(R.id.remp_help_back_image);

        device.refuseSave = true;
        save("remap_ps4", "Default");
        waitForDialog("The config could not be saved.");
        device.refuseSave = false;
        // In this dialog the second button retries the save.
        clickInDialog(R.id.custom_dialog2_check2_text);
        waitForDialog("Config saved.");
        // The default mapping puts key 14 on slot 16.
        assertEquals(14, device.remap[16]);
        clickInDialog(R.id.custom_dialog_3_check_ttext);

        click(R.id.remap_box_image);
        click(R.id.remap_ps4_back_image);
        assertEquals("mainPageFragment", page());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.remap_box_image);
        // The Back key leaves the page as the back icon does, and also restores portrait.
        back();
        assertEquals("mainPageFragment", page());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
