/*
 * Checks the cut-off times screen against the module that Phone drives. Expert rows and the
 * adaptive slider must write bytes 25 to 34 of the module's image, and a recreated screen must
 * leave no extra timer thread. A module already in expert mode must show its rows, and only a
 * press that stays on a row may open the change screen. Each test builds the phone with launch,
 * may preset the image, then opens the screen with open, which waits until the app has read the
 * module's settings back.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class COTViewTest {
    private Phone phone;
    private COTView screen;
    /**
     * The array phone.module.image held at launch, so the app's writes can be polled here and
     * presets made here reach the app on its next read.
     */
    private byte[] image;

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.finish();   // stops the screen's timer, which would go on using V
        if (phone != null) phone.close();
    }

    private void launch() {
        phone = Phone.launch();
        image = phone.module.image;
    }

    private void open() throws Exception {
        screen = Screens.open(phone, R.id.CUTImage, COTView.class);
        // A condition of true still waits for settled's own check that the app has read the
        // settings back.
        phone.settled(() -> true);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private byte[] kills() {
        // Bytes 25 to 34 hold the ten cut-off times, one per row in row order, so row 3 is byte
        // 28; the end index 35 is exclusive.
        return Arrays.copyOfRange(image, 25, 35);
    }

    @Test
    public void expertRowsAndTheAdaptiveTimeReachTheModule() throws Exception {
        launch();
        open();
        Phone.tap(screen.findViewById(R.id.BtnManual));
        // The switch to manual has reached the module once byte 34, the last row, reads 70.
        phone.settled(() -> image[34] == 70);
        Phone.tap(screen.findViewById(R.id.COTKillLayout3));
        ChangeCOTView change = phone.open(ChangeCOTView.class);
        assertEquals("80 " + V.GetString("T0213"), text(change, R.id.ChangeCOTTime));
        // Sliding 12 steps takes row 3 from 80 to 90, which the wait on byte 28 (25 + 3) then
        // checks.
        SeekFinger.slide(change.findViewById(R.id.ChangeCOTSeek), 12);
        change.finish();
        phone.settled(() -> image[28] == 90);
        assertArrayEquals(new byte[]{85, 85, 85, 90, 80, 80, 75, 75, 70, 70}, kills());
        // The row's text can lag behind the module, so it is polled for up to 3 s rather than
        // asserted at once.
        phone.runUntil(() -> text(screen, R.id.COTKillTime3).equals("90 " + V.GetString("T0213")), 3000);

        Phone.tap(screen.findViewById(R.id.BtnAdaptive));
        // In adaptive mode one slider sets all ten rows: 6 steps must bring every byte to 60.
        SeekFinger.slide(screen.findViewById(R.id.COTKillAllSeek), 6);
        phone.runUntil(() -> image[25] == 60, 10000);
        assertArrayEquals(new byte[]{60, 60, 60, 60, 60, 60, 60, 60, 60, 60}, kills());
    }

    @Test
    public void aRecreatedScreenRunsOneTimer() throws Exception {
        launch();
        open();
        // The number of timer threads with the first screen open; after recreation the count must
        // come back to it, so the destroyed screen's timer has to stop.
        long timers = Phone.threads("Cut-off Times Timer");
        screen = phone.recreate();
        phone.runUntil(() -> Phone.threads("Cut-off Times Timer") == timers, 3000);
    }

    @Test
    public void aModuleInExpertModeShowsItsRowsAndOnlyAPressThatStaysOpensOne() throws Exception {
        launch();
        // The times run from 90 down to 50 before the screen opens, so row 3 must show byte 28,
        // 75.
        System.arraycopy(new byte[]{90, 85, 80, 75, 70, 65, 60, 55, 50, 50}, 0, image, 25, 10);
        image[7] = 0x3A; image[8] = (byte) 0x98;   // first RPM 2000
        image[9] = 0x0D; image[10] = 0x05;          // last RPM 9000
        open();
        assertEquals("4700 " + V.GetString("T0204"), text(screen, R.id.COTKillRPM3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ExpertLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.AdaptiveLayout).getVisibility());
        assertEquals("75 " + V.GetString("T0213"), text(screen, R.id.COTKillTime3));

        View row = screen.findViewById(R.id.COTKillLayout3);
        Phone.touch(row, MotionEvent.ACTION_DOWN);
        // A move of 50 pixels upward between down and up makes the press a drag, which must start
        // no activity.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, -50, 0));
        Phone.touch(row, MotionEvent.ACTION_UP);
        assertNull(shadowOf(phone.app).getNextStartedActivity());

        Phone.tap(row);
        ChangeCOTView change = phone.open(ChangeCOTView.class);
        assertEquals("4700 - 5499 " + V.GetString("T0204"), text(change, R.id.ChangeCOTRPM));
        assertEquals("75 " + V.GetString("T0213"), text(change, R.id.ChangeCOTTime));
    }
}
