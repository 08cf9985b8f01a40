package com.zalvotor.ras1ution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.AdapterDevice;
import standin.FirmwareServer;

/**
 * Starts the app in Robolectric as a phone would, with the stand-in adapter device advertising
 * and the stand-in firmware server on this machine,
 * taps the device in the list as a user would, prints what the screen shows and saves a picture
 * of it to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        AdapterDevice device = new AdapterDevice("00:11:22:33:44:55", "Brook Ras1ution 01");
        FirmwareServer server = new FirmwareServer();
        server.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        device.advertise();
        // the scan takes ten seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ListView devices = activity.findViewById(R.id.btDevice_listview);
        if (devices != null && devices.getCount() > 0) {
            System.out.println("== Device list ==\n" + AppHost.text(activity.getWindow().getDecorView()) + "(tapping the first device)");
            shadowOf(devices).performItemClick(0);
        }
        AppHost.run(Long.getLong("startMillis", 4000));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        System.out.println("== Screen ==\n" + AppHost.text(screen));
        for (Dialog dialog : AppHost.dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            canvas.drawARGB(0x80, 0, 0, 0);
            window.draw(canvas);
            canvas.restore();
            System.out.println("== Dialog ==\n" + AppHost.text(window));
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }
}
