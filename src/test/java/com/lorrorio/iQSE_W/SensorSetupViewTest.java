/*
 * Tests the sensor setup screen on a dated module whose sensor rests at 230. open sets the output
 * polarity in byte 2 and opens the screen through Screens.open. The tests use the seek bars, taps
 * and timed holds, then wait with stored until the module's bytes change. They also check the live
 * value the screen polls and that recreating the screen leaves a single timer thread.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorSetupViewTest {
    private Phone phone;
    private SensorSetupView screen;
    /**
     * Refers to the module's image array from open, so each check reads the module's current
     * bytes.
     */
    private byte[] image;

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.finish();   // stops the screen's timer, which would go on using V
        if (phone != null) phone.close();
    }

    /** Connects to a dated module whose output has this polarity, and whose sensor reads 230 at
     * rest, above the zero level window, and opens sensor setup. */
    private void open(int polarity) throws Exception {
        phone = Phone.launch();
        image = phone.module.image;
        // A resting reading of 230 is above the zero-level window, as open's comment says.
        phone.module.sensorZero = 230;
        image[2] = (byte) polarity;
        screen = Screens.open(phone, R.id.SensorImage, SensorSetupView.class);
        phone.settled(() -> true);
    }

    /**
     * Waits up to 10 seconds for the app's write to show in the module's bytes.
     */
    private void stored(BooleanSupplier done) {
        phone.runUntil(done, 10000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsReachTheModuleAndTheLiveValueShows() throws Exception {
        open(2);
        phone.module.sensorValue = 40;
        // The screen shows the module's live sensor value with the D004 unit.
        phone.runUntil(() -> text(R.id.SensorSetupValueText).equals("41 " + V.GetString("D004")), 5000);

        SeekFinger.slide(screen.findViewById(R.id.SensorSetupThresholdSeek), 3);
        SeekFinger.slide(screen.findViewById(R.id.SensorSetupCODSeek), 5);
        Phone.tap(screen.findViewById(R.id.SensorSetupInactive));
        Phone.tap(screen.findViewById(R.id.QSSwitch));
        Phone.tap(screen.findViewById(R.id.SensorSetupNC));
        // Threshold step 3 stores 4 in byte 3, and cut-off duration step 5 stores 25 in byte 4.
        // After the taps, byte 2 is 0 and bits 0x60 of byte 1 read 0x20.
        stored(() -> image[3] == 4 && image[4] == 25 && image[2] == 0 && (image[1] & 0x60) == 0x20);
        assertEquals("50 " + V.GetString("D004"), text(R.id.SensorSetupThresholdText));
        assertEquals("25 " + V.GetString("T0213"), text(R.id.SensorSetupCODText));
        assertEquals((byte) 0x91, image[6]);         // the saved zero level stays
        phone.module.sensorValue = 100;
        TextView on = screen.findViewById(R.id.SwitchSetupSWActive);
        // Once the sensor reads 100, the active label turns opaque yellow, ARGB 0xFFFFFF00.
        phone.runUntil(() -> on.getCurrentTextColor() == 0xFFFFFF00, 5000);
    }

    @Test
    public void holdingTwoSecondsSwapsPolarityOrFilterOnlyOnAnActiveSensor() throws Exception {
        open(0x82);
        // A 3-second hold on Active swaps byte 2 from 0x82 to 2.
        Phone.touch(screen.findViewById(R.id.SensorSetupActive), MotionEvent.ACTION_DOWN);
        phone.run(3000);
        Phone.touch(screen.findViewById(R.id.SensorSetupActive), MotionEvent.ACTION_UP);
        stored(() -> image[2] == 2);

        // Holding a second time changes byte 2 to 1 while the finger is still down, and the label
        // then ends in "+".
        Phone.touch(screen.findViewById(R.id.SensorSetupActive), MotionEvent.ACTION_DOWN);
        stored(() -> image[2] == 1);
        Phone.touch(screen.findViewById(R.id.SensorSetupActive), MotionEvent.ACTION_UP);
        assertEquals(V.GetString("T0206") + "+", text(R.id.SensorSetupActive));

        // Holding the filter button sets bits 0x18 of byte 1 to 0x10.
        Phone.touch(screen.findViewById(R.id.QSESensor), MotionEvent.ACTION_DOWN);
        stored(() -> (image[1] & 0x18) == 0x10);
        Phone.touch(screen.findViewById(R.id.QSESensor), MotionEvent.ACTION_UP);
        phone.runUntil(() -> text(R.id.QSESensor).equals(V.GetString("T1003") + "+"), 3000);
    }

    @Test
    public void aRecreatedScreenRunsOneTimer() throws Exception {
        open(2);
        // Counts the threads named "Sensor Setup Timer" before recreating the screen. The count
        // must settle back to the same number after recreation.
        long timers = Phone.threads("Sensor Setup Timer");
        screen = phone.recreate();
        phone.runUntil(() -> Phone.threads("Sensor Setup Timer") == timers, 3000);
    }

    @Test
    public void aTapTooFarAlongTheThresholdBarSnapsBack() {
        // Without Screens.open the app is not connected, and the threshold bar starts at step 2.
        phone = Phone.launch();
        Phone.tap(phone.main.findViewById(R.id.SensorImage));
        screen = phone.open(SensorSetupView.class);
        SeekBar bar = screen.findViewById(R.id.SensorSetupThresholdSeek);
        assertEquals(2, bar.getProgress());

        // A tap at step 4, two steps away, snaps back to 2 while V.Thr stays 3. A tap at step 3 is
        // accepted and sets V.Thr to 4.
        SeekFinger.tap(bar, 4);
        assertEquals(2, bar.getProgress());
        assertEquals(3, V.Thr);
        SeekFinger.tap(bar, 3);
        assertEquals(4, V.Thr);
        assertEquals("50 " + V.GetString("D004"), text(R.id.SensorSetupThresholdText));
    }
}
