/*
 * Tests the config list page and the receiving of shared configs, using files that config() writes
 * under the app's files directory before the page opens. List tests reach the page with
 * openList(), get a shown row with row(), and act on it with load() or swipe(). The device's
 * settings, remap table and command log then show what a load wrote. receive() hands a content URI
 * built by shared() to ReceiveConfigActivity the way another app's share would, and the dialog
 * text tells whether the file was taken.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LoadConfigTest extends AppTestBase {
    /**
     * The settings a loaded config should leave on the device. config() writes entries 1 to 9 from
     * here and takes entry 0 from its mode argument, so with mode 2 the device's settings end up
     * equal to this whole array.
     */
    static final int[] SETTINGS = {2, 131, 125, 1, 133, 0, 0, 0, 0, 0};

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** A config file with the given settings and remap 1..27, cut to count values. */
    File config(String folder, String name, int mode, int count) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            // Value 0 is the mode, values 1 to 9 come from SETTINGS, and the rest are (i - 9) %
            // 15. With count 37, i = 10 gives 1, i = 24 gives 0, and i = 36 gives 12, the last
            // remap value that loadingAConfigWritesItToTheDevice checks. A count of 36 drops that
            // last value, and a count of 0 writes an empty file.
            sb.append(i == 0 ? mode : i < 10 ? SETTINGS[i] : (i - 9) % 15);
        }
        // The folder picks the controller type the list shows, and the file name without its
        // extension becomes the config's name.
        File file = new File(files(), "Config/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sb.toString().getBytes());
        return file;
    }

    void openList() {
        startToMainPage();
        click(R.id.load_config_box_image);
        assertEquals("loadConfigFragment", page());
        // Gives the list 100 ms to fill before rows are looked up.
        AppHost.run(100);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.loadconfig_recyclerview);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // only reaches rows the list has shown.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps a row's extra icon, checks the load prompt and accepts it; idle() lets the dialog
     * appear before its text is read.
     */
    void load(int position) {
        row(position).findViewById(R.id.config_extra_image).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains("Load this config to the device?"));
        clickInDialog(R.id.custom_dialog2_check2_text);
    }

    @Test
    public void theListShowsEachConfig() throws Exception {
        config("PS4controller", "Race.txt", 2, 37);
        config("XBox360Wheel", "Drift.txt", 8, 37);
        openList();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Race", ((TextView) row(0).findViewById(R.id.config_name_text)).getText().toString());
        assertEquals("PS4 controller", ((TextView) row(0).findViewById(R.id.config_os_text)).getText().toString());
        // getCreatedFromResId names the drawable resource the icon was made from, so the check is
        // on the resource and not the image.
        assertEquals(R.drawable.ras_icon_ps4, shadowOf(((ImageView) row(0).findViewById(R.id.config_os_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Drift", ((TextView) row(1).findViewById(R.id.config_name_text)).getText().toString());
        assertEquals("XBox360 Wheel", ((TextView) row(1).findViewById(R.id.config_os_text)).getText().toString());
        assertEquals(R.drawable.xbox, shadowOf(((ImageView) row(1).findViewById(R.id.config_os_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadingAConfigWritesItToTheDevice() throws Exception {
        config("PS4controller", "Race.txt", 2, 37);
        openList();
        load(0);
        waitFor("mainPageFragment");
        assertArrayEquals(SETTINGS, device.settings);
        // remap[0] and remap[26] are the first and last of the 27 remap values config() wrote: 1
        // and 12.
        assertEquals(1, device.remap[0]);
        assertEquals(12, device.remap[26]);
        assertEquals("Race", Global.LoadConfigName);
    }

    @Test
    public void aShortConfigIsADataError() throws Exception {
        config("PS4controller", "Short.txt", 2, 36);
        openList();
        load(0);
        assertTrue(dialogText(), dialogText().contains("The config data is not valid."));
        // A file one value short is rejected after the six commands listed, and command 14, which
        // SettingsTest expects on a successful save, is not sent.
        assertEquals(Arrays.asList("01", "02", "15", "1801", "1802", "1803"), device.commands().subList(0, 6));
        assertFalse(device.commands().contains("14"));
    }

    @Test
    public void theWheelModesNeedNewerFirmware() throws Exception {
        // Mode 8 goes under XBox360Wheel and mode 9 under XBOXOnewheel; the test expects them at
        // rows 0 and 1.
        config("XBox360Wheel", "A.txt", 8, 37);
        config("XBOXOnewheel", "B.txt", 9, 37);
        openList();
        // firmware 13 (the stand-in's): the Xbox One wheel needs 14
        load(1);
        assertTrue(dialogText(), dialogText().contains("The device firmware is too old for this mode."));
        clickInDialog(R.id.custom_dialog_1_check_text);
        // firmware 12: the Xbox 360 wheel needs 13
        Global.nowFwVersion = "12";
        load(0);
        assertTrue(dialogText(), dialogText().contains("The device firmware is too old for this mode."));
        // Neither refused load sends command 14.
        assertFalse(device.commands().contains("14"));
    }

    @Test
    public void aRefusedSaveIsRetriedWithTheConfig() throws Exception {
        config("PS4controller", "Race.txt", 2, 37);
        openList();
        // The device refuses saves until the flag is cleared, which happens before the retry
        // button is pressed.
        device.refuseSave = true;
        load(0);
        waitForDialog("The config could not be saved.");
        device.refuseSave = false;
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("mainPageFragment");
        assertArrayEquals(SETTINGS, device.settings);
    }

    void swipe(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        float y = at[1] + row.getHeight() / 2f;
        RecyclerView list = list();
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // Events go to the list's dispatchTouchEvent, so y is made relative to the list: the row's
        // window y plus half its height, minus the list's window y.
        y -= listAt[1];
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        // Fifteen moves, from x = 40 to 600 in steps of 40 and timed 10 to 150 ms after the down,
        // then the up at 600 after 160 ms, make a quick left-to-right drag across the row.
        for (int x = 40; x <= 600; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x / 4, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 160, MotionEvent.ACTION_UP, 600, y, 0));
        // Half a second for the swipe to settle before the test reads the dialog.
        AppHost.run(500);
    }

    @Test
    public void aSwipedConfigIsDeletedAfterConfirming() throws Exception {
        File race = config("PS4controller", "Race.txt", 2, 37);
        openList();
        swipe(row(0));
        assertTrue(dialogText(), dialogText().contains("Delete this config file?"));
        // The first button cancels, and the file stays.
        clickInDialog(R.id.custom_dualog2_check1_text);
        assertTrue(race.exists());
        AppHost.run(100);
        swipe(row(0));
        // The second button confirms, which deletes both the file and its row.
        clickInDialog(R.id.custom_dialog2_check2_text);
        assertFalse(race.exists());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void theShareIconOffersTheFile() throws Exception {
        config("PS4controller", "Race.txt", 2, 37);
        openList();
        row(0).findViewById(R.id.config_share_image2).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI names the file under the provider's config path, matching its place under Config
        // in the files directory.
        assertEquals("content://com.zalvotor.ras1ution.fileprovider/config/PS4controller/Race.txt", uri.toString());
    }

    @Test
    public void backReturnsToTheMainPage() {
        openList();
        back();
        assertEquals("mainPageFragment", page());
        click(R.id.load_config_box_image);
        click(R.id.loadconfig_back_imageView);
        assertEquals("mainPageFragment", page());
    }

    ReceiveConfigActivity receive(Uri uri) {
        // Builds the ACTION_SEND intent with a stream URI that a sharing app would send, and
        // setup() takes the activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
        ReceiveConfigActivity receiver = Robolectric.buildActivity(ReceiveConfigActivity.class, intent).setup().get();
        // it reads the file half a second after it starts
        AppHost.run(600);
        return receiver;
    }

    static Uri shared(File file) {
        // Points at a file that config() wrote into Config/incoming, through the same provider
        // path the share test expects.
        return Uri.parse("content://com.zalvotor.ras1ution.fileprovider/config/incoming/" + file.getName());
    }

    @Test
    public void aSharedConfigIsReceived() throws Exception {
        File incoming = config("incoming", "Track.txt", 2, 37);
        receive(shared(incoming));
        assertTrue(dialogText(), dialogText().contains("The config was saved."));
        // A mode-2 file is saved into the PS4controller folder under its own name, with its
        // content copied unchanged.
        File saved = new File(files(), "Config/PS4controller/Track.txt");
        assertEquals(new String(Files.readAllBytes(incoming.toPath())), new String(Files.readAllBytes(saved.toPath())));

        // the same name again: a new name or overwriting
        receive(shared(incoming));
        assertTrue(dialogText(), dialogText().contains("A config with this name already exists."));
        // The first button asks for a new name, and the name field starts with the old name
        // without .txt.
        clickInDialog(R.id.custom_dualog2_check1_text);
        android.widget.EditText name = dialog().findViewById(R.id.input_name_2_editText);
        assertEquals("Track", name.getText().toString());
        name.setText("Track 2");
        clickInDialog(R.id.input_name_2_save_button);
        assertTrue(dialogText(), dialogText().contains("The config was saved."));
        assertTrue(new File(files(), "Config/PS4controller/Track 2.txt").exists());

        // the same name without its extension
        receive(shared(config("incoming", "Track", 2, 37)));
        assertTrue(dialogText(), dialogText().contains("A config with this name already exists."));
    }

    @Test
    public void aBadSharedConfigShowsAnError() throws Exception {
        // An empty file, a file one value short and a URI that is not a content URI all end in the
        // same error.
        receive(shared(config("incoming", "Empty.txt", 2, 0)));
        assertTrue(dialogText(), dialogText().contains("This file is not a config."));
        receive(shared(config("incoming", "Short.txt", 2, 36)));
        assertTrue(dialogText(), dialogText().contains("This file is not a config."));
        receive(Uri.parse("http://example.invalid/Track.txt"));
        assertTrue(dialogText(), dialogText().contains("This file is not a config."));
    }
}
