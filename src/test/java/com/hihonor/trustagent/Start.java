package com.hihonor.trustagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hihonor.trustagent.ui.ConductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the host would: Bluetooth on with the bonded devices given in -Ddevices
 * ("name,address,class in hex,connected|disconnected" separated by ";"), a secure keyguard and
 * BLUETOOTH_CONNECT granted. It opens the smart-lock screen, writes its picture to -Dpng and prints
 * the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String DEFAULT_DEVICES =
        "Watch,AA:BB:CC:DD:EE:01,0704,connected;Car kit,AA:BB:CC:DD:EE:02,0408,disconnected";

    @Test
    public void start() throws IOException {
        Host.setUp();
        Host.grantBluetooth();
        for (String device : System.getProperty("devices", DEFAULT_DEVICES).split(";")) {
            String[] fields = device.split(",");
            Host.bond(fields[0].trim(), fields[1].trim(), Integer.parseInt(fields[2].trim(), 16),
                "connected".equals(fields[3].trim()));
        }
        Activity activity = Host.open(ConductActivity.class, null).get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
