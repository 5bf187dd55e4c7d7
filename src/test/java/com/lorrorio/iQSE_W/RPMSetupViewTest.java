/*
 * Tests the RPM setup screen. open writes the given bytes into the module image from an index,
 * then Screens.open connects with the engine at 4000 rpm and opens the screen. The tests drive the
 * seek bars, the PPR and Test buttons, and the WiFi suffix field. They then poll the module image
 * until the app's writes arrive. moduleHolds rebuilds the first and last RPM bytes the way the
 * module stores them, as periods.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RPMSetupViewTest {
    private Phone phone;
    /**
     * Holds the screen that is showing. It is replaced after phone.recreate() so that tearDown
     * finishes the live instance.
     */
    private RPMSetupView rpm;

    @After
    public void tearDown() throws Exception {
        // Skips finish when the screen is already closing, as it is after a suffix is confirmed.
        if (rpm != null && !rpm.isFinishing()) rpm.finish();
        if (phone != null) phone.close();
    }

    /** Opens the screen on a module whose image holds these values from this index on. */
    private void open(int index, int... values) throws Exception {
        phone = Phone.launch();
        // index moves on with each value, so open(9, 0x1A, 0x0A) writes bytes 9 and 10.
        for (int value : values) phone.module.image[index++] = (byte) value;
        rpm = Screens.open(phone, R.id.RPMImage, RPMSetupView.class);
    }

    private String text(int id) {
        return ((TextView) rpm.findViewById(id)).getText().toString();
    }

    /** The module holds these first and last RPM, as periods of 30000000 / RPM, high byte first. */
    private boolean moduleHolds(int first, int last) {
        byte[] image = phone.module.image;
        // Periods are stored high byte first: first RPM at bytes 7..8, last at 9..10. For example,
        // 4000 rpm gives 7500 = 0x1D4C, so bytes 0x1D and 0x4C. The byte casts keep only the low 8
        // bits, matching the signed bytes in the image.
        int p1 = 30000000 / first, p2 = 30000000 / last;
        return image[7] == (byte) (p1 >> 8) && image[8] == (byte) p1
                && image[9] == (byte) (p2 >> 8) && image[10] == (byte) p2;
    }

    private void enterSuffix(String name) {
        TextView field = rpm.findViewById(R.id.WiFiSuffix);
        Phone.tap(field);
        field.setText(name);
        // The Done action submits the name as the keyboard would, and run(100) gives the app time
        // to react.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.run(100);
    }

    @Test
    public void pprAndFirstAndLastRpmReachTheModule() throws Exception {
        open(5, 0);
        byte[] image = phone.module.image;
        // Waiting for the live engine speed shows that the screen's polling has started before
        // anything is changed.
        phone.runUntil(() -> text(R.id.RPMSetupEngineSpeed).equals("4000 " + V.GetString("T0204")), 10000);
        Phone.tap(rpm.findViewById(R.id.RPMSetupPPRPos));
        SeekFinger.tap(rpm.findViewById(R.id.seekFirstRPM), 6);      // 3000 -> 4000 rpm
        SeekFinger.tap(rpm.findViewById(R.id.seekLastRPM), 15);      // 15000 -> 12500 rpm
        assertEquals("4000 " + V.GetString("T0204"), text(R.id.RPMSetupFirstRPM));
        assertEquals("12500 " + V.GetString("T0204"), text(R.id.RPMSetupLastRPM));
        // Both the PPR byte and the two periods must reach the module, not just the screen's text.
        phone.runUntil(() -> image[5] == 1 && moduleHolds(4000, 12500), 10000);
    }

    @Test
    public void aRecreatedScreenGoesOnShowingTheEngineSpeed() throws Exception {
        open(5, 0);
        phone.runUntil(() -> text(R.id.RPMSetupEngineSpeed).equals("4000 " + V.GetString("T0204")), 10000);
        // recreate returns the new activity. The module's speed then changes to 5000, which the
        // new screen must pick up, so polling survives the recreation.
        rpm = phone.recreate();
        phone.module.engineRpm = 5000;
        phone.runUntil(() -> text(R.id.RPMSetupEngineSpeed).equals("5000 " + V.GetString("T0204")), 10000);
    }

    @Test
    public void firstRpmRefusesJumpsAndPushesLastRpmUp() throws Exception {
        // Bytes 0x1A, 0x0A are the period 6666, and 30000000 / 6666 = 4500 rpm after integer
        // division.
        open(9, 0x1A, 0x0A);                                // last RPM 4500
        SeekBar first = rpm.findViewById(R.id.seekFirstRPM);
        SeekFinger.tap(first, 12);                                   // 3000 -> 7000 rpm: too far at once
        assertEquals("3000 " + V.GetString("T0204"), text(R.id.RPMSetupFirstRPM));
        // The last RPM, 4500, is pushed up to 5000 so that it stays 1000 above the new first RPM
        // of 4000.
        SeekFinger.tap(first, 6);                                    // 4000 rpm, last 1000 above it
        assertEquals("5000 " + V.GetString("T0204"), text(R.id.RPMSetupLastRPM));
        phone.runUntil(() -> moduleHolds(4000, 5000), 10000);
    }

    @Test
    public void pprStopsAtHalfAndRepeatsUpToTheTopWhileHeld() throws Exception {
        open(5, 1);
        // Starting from PPR 1, two taps on minus stop at 0, which the screen shows as 0.5.
        Phone.tap(rpm.findViewById(R.id.RPMSetupPPRNeg));
        Phone.tap(rpm.findViewById(R.id.RPMSetupPPRNeg));
        phone.run(300);
        assertEquals(0, V.PPR);
        assertEquals("0.5", text(R.id.RPMSetupPPR));

        // The connected module is an iQSE2 (its BSSID starts 92:20), so the top is 15.
        View plus = rpm.findViewById(R.id.RPMSetupPPRPos);
        // Holding plus down makes it repeat. The wait allows up to 15 seconds to climb to 15.
        Phone.touchOnScreen(plus, MotionEvent.ACTION_DOWN);
        phone.runUntil(() -> V.PPR == 15, 15000);
        // Another 500 ms while still held shows that the value stops at the top.
        phone.run(500);
        Phone.touchOnScreen(plus, MotionEvent.ACTION_UP);
        assertEquals(15, V.PPR);
        phone.runUntil(() -> phone.module.image[5] == 15, 10000);
        assertEquals("15", text(R.id.RPMSetupPPR));
    }

    @Test
    public void testButtonCutsOffAndTenSecondHoldTogglesLowRpmShift() throws Exception {
        open(5, 0);
        Phone.tap(rpm.findViewById(R.id.RPMSetupTest));
        // A single tap fires exactly one test cut-off on the module.
        phone.runUntil(() -> phone.module.testCutOffs == 1, 10000);

        Phone.touch(rpm.findViewById(R.id.RPMSetupTest), MotionEvent.ACTION_DOWN);
        // The hold lasts until the app sets LowRPMShift, and the wait allows up to 20 seconds.
        phone.runUntil(() -> V.LowRPMShift == 1, 20000);
        Phone.touch(rpm.findViewById(R.id.RPMSetupTest), MotionEvent.ACTION_UP);
        assertEquals("Low & High RPM Shift disabled", ShadowToast.getTextOfLatestToast());
        // The change must also reach the module as bit 4 of byte 1.
        phone.runUntil(() -> (phone.module.image[1] & 4) != 0, 10000);
    }

    @Test
    public void newSuffixReachesTheModuleAfterOk() throws Exception {
        open(5, 0);
        // Only 8 characters are kept, so "Superbike12" reaches the module as "Superbik".
        enterSuffix("Superbike12");                     // the field takes 8 characters
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.runUntil(() -> phone.module.suffix.equals("Superbik"), 10000);
        // After sending the suffix, the screen closes itself.
        phone.runUntil(rpm::isFinishing, 3000);
    }

    @Test
    public void shortOrCancelledSuffixIsNotSent() throws Exception {
        open(5, 0);
        String name = V.WiFiName;
        enterSuffix("ab");
        // A two-character suffix brings no dialog, and the field goes back to the current WiFi
        // name.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(name, text(R.id.WiFiSuffix));

        enterSuffix("Bike7");
        // Cancel on the confirmation dialog for "Bike7" must leave both V.WiFiName and the field
        // unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.run(100);
        assertEquals(name, V.WiFiName);
        assertEquals(name, text(R.id.WiFiSuffix));
        phone.run(1000);
        // A second later the module still has no suffix, so nothing was sent.
        assertEquals("", phone.module.suffix);
    }
}
