package com.lorrorio.iQSE_W;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Runs the app as a user would, on Robolectric, with the module stand-in as the module: the
 * splash screen opens the main screen, the phone joins the module's WiFi, and after some seconds
 * the status page's values are printed and the screen is written to target/iqse-w-main.png.
 * Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        // The app's UDP listener prints a stack trace for every receive time-out.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Phone phone = Phone.launch();
        phone.module.engineRpm = 4200;
        phone.module.sensorValue = 30;
        try {
            phone.connect();
            phone.run(3000);
            ViewGroup status = phone.main.findViewById(R.id.LeftWindow);
            System.out.println("iQSE-W status page:");
            for (int i = 0; i < status.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) status.getChildAt(i);
                if (row.getVisibility() != View.VISIBLE || row.getChildCount() < 2) continue;
                System.out.printf("  %-24s %s%n", ((TextView) row.getChildAt(0)).getText(),
                        ((TextView) row.getChildAt(1)).getText());
            }
            View screen = phone.main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/iqse-w-main.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            phone.close();
        }
    }
}
