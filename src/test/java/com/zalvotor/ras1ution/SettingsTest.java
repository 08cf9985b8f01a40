/*
 * Tests the function settings page: the five values read from the device, their editors, restoring
 * defaults, and saving under a name to the device and a config file. Each editor opens from its
 * box on the settings page and returns there. The save button counts as shown only when it is
 * enabled and fully opaque, which the tests expect once a value has changed. The assertions show
 * some values stored with an offset of 128: settings 131, 125 and 133 display as 3, -3 and 5, and
 * a feedback of 6 is saved as 134.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppTestBase {

    void openSettings() {
        startToMainPage();
        click(R.id.fun_setting_box_image);
        waitFor("configMainFragment");
    }

    void tapItem(int listId, int position) {
        AdapterView<?> list = activity.findViewById(listId);
        // Builds the row's view from the adapter and passes it with its position as the id, as a
        // real tap on a list or grid item arrives; idle() runs what the tap posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    boolean saveShown() {
        Button save = activity.findViewById(R.id.config_main_save_button);
        // The page marks save both by enabling the button and by its alpha, so both are checked.
        return save.isEnabled() && save.getAlpha() == 1f;
    }

    @Test
    public void showsTheDeviceSettings() {
        // Copies only into the first five settings and leaves the rest of the device's array as it
        // was.
        System.arraycopy(new int[]{2, 131, 125, 1, 133}, 0, device.settings, 0, 5);
        openSettings();
        // 131 shows as 3 and 125 as -3, each the value minus 128. Mode 2 is the PS4 controller, 1
        // selects Chinese, and 133 gives a dead zone of 5.
        assertEquals("3", text(R.id.force_feedback_value_text));
        assertEquals("-3", text(R.id.steering_value_text));
        assertEquals("PS4 controller", text(R.id.os_value_text));
        assertEquals("Chinese", text(R.id.language_value_text));
        assertEquals("5", text(R.id.deadzoom_value_text));
        // Values just read from the device leave save hidden.
        assertFalse(saveShown());
    }

    @Test
    public void theSliderEditorsChangeTheirValues() {
        openSettings();
        click(R.id.force_feedback_box_image);
        ((IndicatorSeekBar) activity.findViewById(R.id.feedback_indicator)).setProgress(-4);
        click(R.id.feedback_set_button);
        assertEquals("-4", text(R.id.force_feedback_value_text));
        assertTrue(saveShown());

        click(R.id.steering_range_box_image);
        ((IndicatorSeekBar) activity.findViewById(R.id.seerrange_indicator)).setProgress(7);
        // The range editor shows the slider's value while it moves, before Set is pressed.
        assertEquals("7", text(R.id.show_seer_value_text));
        click(R.id.seerrange_set_button);
        assertEquals("7", text(R.id.steering_value_text));

        click(R.id.deadzoom_box_image);
        ((IndicatorSeekBar) activity.findViewById(R.id.deadzoom_indicator)).setProgress(12);
        click(R.id.deadzoom_set_button);
        assertEquals("12", text(R.id.deadzoom_value_text));

        // the back icon and the Back key leave the value as it was
        click(R.id.deadzoom_box_image);
        ((IndicatorSeekBar) activity.findViewById(R.id.deadzoom_indicator)).setProgress(3);
        back();
        assertEquals("configMainFragment", page());
        assertEquals("12", text(R.id.deadzoom_value_text));
        click(R.id.force_feedback_box_image);
        click(R.id.feedback_back_image);
        assertEquals("-4", text(R.id.force_feedback_value_text));
    }

    @Test
    public void theModeAndLanguageEditorsChangeTheirValues() {
        openSettings();
        click(R.id.os_mode_box_image);
        tapItem(R.id.os_mode1_gridview, 0);
        assertEquals("PS3 wheel", text(R.id.os_value_text));
        assertTrue(saveShown());

        click(R.id.os_mode_box_image);
        tapItem(R.id.os_mode1_gridview, 4);
        // Position 4 of the first grid opens a second grid of modes instead of picking one, and
        // Back returns to the first grid.
        assertEquals("osModeSet_2Fragment", page());
        back();
        assertEquals("osModeSet_1Fragment", page());
        tapItem(R.id.os_mode1_gridview, 4);
        tapItem(R.id.os_mode2_gridview, 2);
        assertEquals("Switch controller", text(R.id.os_value_text));

        click(R.id.language_box_image);
        tapItem(R.id.language_set_listview, 1);
        assertEquals("Chinese", text(R.id.language_value_text));
        click(R.id.language_box_image);
        // Backing out of the language list keeps the value.
        back();
        assertEquals("Chinese", text(R.id.language_value_text));
    }

    @Test
    public void theWheelModesNeedNewerFirmware() {
        openSettings();
        // firmware 13: the Xbox 360 wheel is allowed, the Xbox One wheel is not
        click(R.id.os_mode_box_image);
        tapItem(R.id.os_mode1_gridview, 3);
        assertTrue(dialogText().contains("The device firmware is too old for this mode."));
        clickInDialog(R.id.custom_dialog_1_check_text);
        // After the refusal the first grid stays open, so position 2 can be tried straight away.
        assertEquals("osModeSet_1Fragment", page());
        tapItem(R.id.os_mode1_gridview, 2);
        assertEquals("XBox360 Wheel", text(R.id.os_value_text));
    }

    @Test
    public void restoreDefaultsAfterConfirming() {
        System.arraycopy(new int[]{2, 131, 125, 1, 133}, 0, device.settings, 0, 5);
        openSettings();
        click(R.id.set_config_default_button);
        assertTrue(dialogText().contains("Reset the function settings to their defaults?"));
        clickInDialog(R.id.custom_dialog2_check2_text);
        // Defaults are 0 for the three sliders, PS4 controller and English. They differ from the
        // device's values, so save shows.
        assertEquals("0", text(R.id.force_feedback_value_text));
        assertEquals("0", text(R.id.steering_value_text));
        assertEquals("PS4 controller", text(R.id.os_value_text));
        assertEquals("English", text(R.id.language_value_text));
        assertEquals("0", text(R.id.deadzoom_value_text));
        assertTrue(saveShown());
    }

    void saveAs(String name) {
        click(R.id.config_main_save_button);
        ((EditText) dialog().findViewById(R.id.input_name_2_editText)).setText(name);
        clickInDialog(R.id.input_name_2_save_button);
    }

    @Test
    public void saveUnderANameWritesTheDeviceAndTheFile() throws Exception {
        openSettings();
        click(R.id.force_feedback_box_image);
        ((IndicatorSeekBar) activity.findViewById(R.id.feedback_indicator)).setProgress(6);
        click(R.id.feedback_set_button);

        // An empty name leaves the name dialog open.
        saveAs("");
        assertTrue(dialog().findViewById(R.id.input_name_2_editText) != null);
        // a folder stands where the file would go: the save fails
        new File(activity.getFilesDir(), "Config/PS4controller/Blocked.txt").mkdirs();
        ((EditText) dialog().findViewById(R.id.input_name_2_editText)).setText("Blocked");
        clickInDialog(R.id.input_name_2_save_button);
        waitForDialog("The config could not be saved.");
        clickInDialog(R.id.custom_dualog2_check1_text);
        saveAs("Race");
        waitForDialog("Config saved.");

        File file = new File(activity.getFilesDir(), "Config/PS4controller/Race.txt");
        String[] values = new String(Files.readAllBytes(file.toPath())).split(",");
        // The file holds 37 comma-separated values, the same count config() writes in
        // LoadConfigTest. Value 1 is the feedback of 6 plus 128.
        assertEquals(37, values.length);
        assertEquals("134", values[1]);
        assertEquals(134, device.settings[1]);
        // Besides the settings, a save sends command 14 and commands 1701 to 1703.
        assertTrue(device.commands().containsAll(java.util.Arrays.asList("14", "1701", "1702", "1703")));
        clickInDialog(R.id.custom_dialog_3_check_ttext);
        assertEquals("mainPageFragment", page());
    }

    @Test
    public void aRefusedSaveOffersRetry() {
        device.settings[1] = 131;
        openSettings();
        click(R.id.set_config_default_button);
        clickInDialog(R.id.custom_dialog2_check2_text);
        device.refuseSave = true;
        saveAs("Race");
        waitForDialog("The config could not be saved.");
        device.refuseSave = false;
        // After a refused save, the second button retries.
        clickInDialog(R.id.custom_dialog2_check2_text);
        waitForDialog("Config saved.");
        // The restored default feedback of 0 is stored as 128.
        assertEquals(128, device.settings[1]);
    }
}
