/*
 * Drives the About and firmware update pages through the app UI and checks them against a firmware
 * server that serve() starts. Tests that call serve() see the server's list and files, and the
 * others see the fetch or download fail. Each update test calls serve() first, then
 * openFirmwarePage(), which waits until the list has loaded or an error dialog is up, and then
 * update(), which confirms the download of one list entry.
 */
package com.zalvotor.ras1ution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zalvotor.ras1ution.AppUtils.Global;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.FirmwareServer;

public class FirmwareTest extends AppTestBase {
    FirmwareServer server;

    void serve() throws Exception {
        server = new FirmwareServer();
        server.start();
    }

    @After
    public void stopServer() {
        // Runs after every test; the null check covers tests that never started a server.
        if (server != null) server.stop();
    }

    @Test
    public void aboutShowsTheNewestAndTheDeviceVersion() throws Exception {
        serve();
        startToMainPage();
        click(R.id.main_about_image);
        waitFor("aboutFragment");
        assertEquals("Newest firmware: Version 14 beta", text(R.id.about_new_text));
        assertEquals("Device firmware: 13", text(R.id.about_now_text));
        back();
        assertEquals("mainPageFragment", page());
        click(R.id.main_about_image);
        waitFor("aboutFragment");
        click(R.id.about_back_image);
        assertEquals("mainPageFragment", page());

        // the app goes to the background while the list downloads: About shows on its return
        click(R.id.main_about_image);
        controller.pause().stop();
        // Two seconds in the background give the fetch time to finish while the activity is
        // stopped.
        AppHost.run(2000);
        controller.start().resume();
        waitFor("aboutFragment");
    }

    @Test
    public void aboutWithoutTheServer() {
        startToMainPage();
        click(R.id.main_about_image);
        waitFor("aboutFragment");
        assertEquals("The newest firmware version could not be fetched.", text(R.id.about_new_text));
    }

    ListView openFirmwarePage() {
        startToMainPage();
        click(R.id.fw_updata_box_image);
        waitFor("fwUpdateFragment");
        ListView list = activity.findViewById(R.id.fwupdate_listview);
        // the page waits two seconds, then downloads the list
        for (int i = 0; i < 500 && list.getCount() == 0 && !dialogText().contains("Prompt"); i++) AppHost.run(20);
        return list;
    }

    @Test
    public void theFirmwarePageListsTheServersFirmware() throws Exception {
        serve();
        ListView list = openFirmwarePage();
        assertEquals(2, list.getCount());
        // Position 1, "Version 14 beta", is the entry that the checksum and missing-file tests
        // pick.
        assertEquals("Version 14", list.getAdapter().getItem(0));
        assertEquals("Version 14 beta", list.getAdapter().getItem(1));
        assertEquals("Firmware version: 13", text(R.id.fwupdate_message_textview));
    }

    @Test
    public void theFirmwarePageWithoutTheServer() {
        openFirmwarePage();
        waitForDialog("The firmware list could not be downloaded.");
    }

    @Test
    public void theFirmwarePageMadeAnewWhileItWaits() {
        startToMainPage();
        click(R.id.fw_updata_box_image);
        waitFor("fwUpdateFragment");
        // a change such as the dark theme makes the activity anew within the page's first two seconds
        controller.recreate();
        // recreate() destroys the old activity, so the field must point at the new one before any
        // later lookup.
        activity = controller.get();
        // Three seconds outlast the page's two-second wait, so the delayed download runs against
        // the new activity.
        AppHost.run(3000);
        assertEquals("fwUpdateFragment", page());
    }

    /**
     * Taps one entry of the list, checks that the download prompt is shown and accepts it. Passing
     * the dialog text as the assert message shows what a wrong dialog said.
     */
    void update(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        assertTrue(dialogText(), dialogText().contains("Download this firmware"));
        clickInDialog(R.id.custom_dialog2_check2_text);
    }

    @Test
    public void anUpdateDownloadsAndWritesTheFirmware() throws Exception {
        serve();
        update(openFirmwarePage(), 0);
        waitForDialog("Firmware downloaded.");
        // byte for byte, line ends (CR LF in the test data) too
        assertArrayEquals(FirmwareServer.testData("Ras1ution_V14_B9E2_FW01.hex"), Files.readAllBytes(new File(Global.newFwClientPath).toPath()));
        // Accepting this dialog starts writing the firmware to the device, which is expected to
        // receive commands 10, 11 and 12 among others.
        clickInDialog(R.id.custom_dialog_1_check_text);
        waitForDialog("Firmware updated");
        assertTrue(dialogText().contains("Please restart the app."));
        assertTrue(device.commands().containsAll(java.util.Arrays.asList("10", "11", "12")));
    }

    @Test
    public void aChecksumThatDiffersFailsTheUpdate() throws Exception {
        serve();
        // the same firmware under a name whose checksum characters (0000) do not match it
        server.put("Ras1ution_V14_0000_FW02.hex", FirmwareServer.testData("Ras1ution_V14_B9E2_FW01.hex"));
        update(openFirmwarePage(), 1);
        waitForDialog("Firmware downloaded.");
        clickInDialog(R.id.custom_dialog_1_check_text);
        waitForDialog("Firmware update failed");
        assertTrue(dialogText().contains("Please unplug the device"));
    }

    @Test
    public void aFileMissingOnTheServerFailsTheDownload() throws Exception {
        serve();
        // Without the put() of the checksum test, the server has no file for position 1, so the
        // download fails.
        update(openFirmwarePage(), 1);
        waitForDialog("The firmware download failed.");
    }
}
