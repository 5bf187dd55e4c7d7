/*
 * Checks the main view. After connect its status page must show what the module's byte image and
 * live values hold, and the date the app writes into a factory-new module. A progress dialog left
 * with back must stop its timer thread, and the menu button must scroll between the status page
 * and the menu page, whose labels come from codes T0401 to T0412. Tests poll the main view's texts
 * and the module's image through Phone.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    private String text(int id) {
        return ((TextView) phone.main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectingShowsTheModulesSettingsAndLiveValues() throws Exception {
        phone = Phone.launch();
        byte[] image = phone.module.image;
        image[1] |= (byte) 0x80;             // bypass on
        image[3] = 5;                        // threshold 60 %
        image[4] = 20;                       // cut-off delay
        image[5] = 2;                        // PPR
        image[7] = 0x2E; image[8] = (byte) 0xE0;   // first RPM 2500 as a period
        image[9] = 0x09; image[10] = (byte) 0xC4;  // last RPM 12000
        for (int i = 25; i < 35; i++) image[i] = 70;
        phone.module.engineRpm = 4000;
        phone.module.sensorValue = 20;

        phone.connect();
        // Waits on the live sensor text before the rest are asserted; the module's 20 is expected
        // to read 21.
        phone.runUntil(() -> text(R.id.MainSensorValue).equals("21 " + V.GetString("D004")), 3000);

        assertEquals("2", text(R.id.MainPPR));
        assertEquals("2500", text(R.id.MainFirstRPM));
        assertEquals("12000", text(R.id.MainLastRPM));
        assertEquals(V.GetString("T0210") + " (" + V.GetString("T0209") + ")", text(R.id.MainSensorType));
        assertEquals("60 " + V.GetString("D004"), text(R.id.MainSensorThreshold));
        assertEquals("20 " + V.GetString("T0213"), text(R.id.MainCOD));
        assertEquals("70 " + V.GetString("T0213") + " " + V.GetString("T0316"), text(R.id.MainCOTs));
        assertEquals(V.GetString("T0206"), text(R.id.MainBypassMode));
        assertEquals("4000 " + V.GetString("T0204"), text(R.id.MainEngineSpeed));

        // The app dates the factory-new module, and the module keeps what it wrote.
        Calendar c = Calendar.getInstance();
        // The expected ID is a fixed start, today's day, month and two-digit year, and a fixed
        // end; the module's byte 80 must hold the year minus 2000.
        String date = String.format("010122-%02d%02d%02d-119", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000);
        phone.runUntil(() -> text(R.id.MainHWID).equals(date), 3000);
        assertEquals(c.get(Calendar.YEAR) - 2000, phone.module.image[80]);
        assertEquals(2, phone.module.image[5]);
        // The BSSID that connect sets, in upper case.
        assertEquals("92:20:4A:7C:11:09", V.MACAddress);
        assertEquals(V.AppVer, text(R.id.MainAppVer));
        assertFalse(V.AppVer.isEmpty());
    }

    @Test
    public void progressMessageLeftWithBackStopsItsTimer() {
        phone = Phone.launch();
        long timers = Phone.threads("Progress Timer");
        ActivityController<ProgressDialogView> progress = Robolectric.buildActivity(ProgressDialogView.class).setup();
        progress.get().onBackPressed();
        progress.pause().stop().destroy();
        // The thread count must drop back to the count before the dialog opened.
        phone.runUntil(() -> Phone.threads("Progress Timer") == timers, 3000);
    }

    @Test
    public void menuButtonMovesBetweenStatusAndMenuPage() {
        phone = Phone.launch();
        HorizontalScrollView scroll = phone.main.findViewById(R.id.MainScroll);
        // The left window's width is the scroll offset of the menu page.
        int width = phone.main.findViewById(R.id.LeftWindow).getWidth();
        assertTrue(width > 0);

        Phone.touch(phone.main.findViewById(R.id.MenuButton), MotionEvent.ACTION_DOWN);
        // 400 ms of both clocks give the scroll time to finish.
        phone.run(400);
        assertEquals(width, scroll.getScrollX());
        int[] labels = {R.id.SetupWizardText, R.id.BypassText, R.id.OpenSaveText, R.id.RPMText,
                R.id.SensorText, R.id.CUTText, R.id.SecurityText, R.id.LanguageText, R.id.ResetText,
                R.id.AboutText, R.id.FAQText, R.id.TroubleText};
        for (int i = 0; i < labels.length; i++) {
            // i from 0 to 11 gives T0401 to T0412, one code per label in the order of labels.
            String code = String.format("T04%02d", i + 1);
            assertFalse(V.GetString(code).isEmpty());
            assertEquals(V.GetString(code), text(labels[i]));
        }

        // A finger on the screen: the window hands the lift to a menu item only if it took the press.
        View about = phone.main.findViewById(R.id.AboutImage);
        Phone.touchOnScreen(about, MotionEvent.ACTION_DOWN);
        Phone.touchOnScreen(about, MotionEvent.ACTION_UP);
        assertEquals(AboutView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        // A second press scrolls back to the status page at offset 0.
        Phone.touch(phone.main.findViewById(R.id.MenuButton), MotionEvent.ACTION_DOWN);
        phone.run(400);
        assertEquals(0, scroll.getScrollX());
    }
}
