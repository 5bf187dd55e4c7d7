/*
 * Tests the splash screen Start. It must show its text, fill its progress bar and open MainView,
 * including after being recreated. A declined GPS prompt must not hold it up once the window's
 * focus changes. Start advances on real time, so the tests alternate short sleeps with idling the
 * main looper until an intent to start another activity appears.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsTextFillsBarAndOpensMainView() throws Exception {
        new Phone(true);
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        TextView text = start.findViewById(R.id.StartText);
        assertFalse(V.GetString("T0101").isEmpty());
        assertEquals(V.GetString("T0101"), text.getText().toString());

        ProgressBar bar = start.findViewById(R.id.StartProgressBar);
        Intent next = null;
        int shown = 0;
        // Up to 1000 rounds of a 5 ms sleep followed by idling the looper, about 5 seconds in all.
        // It keeps the highest progress seen, because the splash finishes as the bar fills.
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            shown = Math.max(shown, bar.getProgress());
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull("MainView was not opened", next);
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        // The bar must have reached at least one step below its maximum before MainView opened.
        assertTrue(shown >= bar.getMax() - 1);
        assertTrue(start.isFinishing());
        assertTrue(V.Permissions);
    }

    /** Runs the clock until Start opens MainView. */
    private static void opensMainView(Start start) throws Exception {
        Intent next = null;
        // Same polling loop as in the first test, without tracking progress.
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull("MainView was not opened", next);
    }

    @Test
    public void aRecreatedSplashFillsItsOwnBar() throws Exception {
        new Phone(true);
        // recreate replaces the activity, and get returns the new instance whose bar is checked.
        Start start = Robolectric.buildActivity(Start.class).setup().recreate().get();
        opensMainView(start);
        ProgressBar bar = start.findViewById(R.id.StartProgressBar);
        assertTrue(bar.getProgress() >= bar.getMax() - 1);
    }

    @Test
    public void gpsDeclinedStaysDeclinedAfterAnotherWindowTookTheFocus() throws Exception {
        Phone phone = new Phone(true);
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, Start asks about GPS, and the test answers with the negative
        // button.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Losing and regaining focus must not ask again, and the splash must still open MainView.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        opensMainView(controller.get());
    }
}
