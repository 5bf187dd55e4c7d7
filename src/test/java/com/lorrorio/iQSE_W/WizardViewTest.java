/*
 * Walks the setup wizard's eight steps against a simulated module and checks the bytes the module
 * stores in its settings image. Helpers wait on shared V fields: V.Wizard for the shown step,
 * V.dataArray[0] for a pending write, V.WantData for a finished read-back and V.MaxThr for the
 * sensor peak. Every test opens the wizard first, and tearDown finishes it before closing the
 * phone. Other tests cover the timer after recreation, the weak-signal warning, stepping back, and
 * closing when the WiFi network is lost.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WizardViewTest {
    private Phone phone;
    private WizardView wizard;

    @After
    public void tearDown() throws Exception {
        if (wizard != null) wizard.finish();             // stops its timer
        if (phone != null) phone.close();
    }

    /** Connects to the module (dated, set to 2 PPR), its engine idling at 1000 RPM, and opens
     * the wizard from the menu page. */
    private void openWizard() throws Exception {
        phone = Phone.launch();
        // Bytes 75 to 80 are set to 1, replacing the unset date code 0xFE, so the module counts as
        // dated.
        for (int i = 75; i <= 80; i++) phone.module.image[i] = 1;
        phone.module.image[5] = 2;
        phone.module.engineRpm = 1000;
        phone.connect();
        Phone.tap(phone.main.findViewById(R.id.SetupWizardImage));
        wizard = phone.open(WizardView.class);
        settled();
    }

    private void tap(int id) {
        Phone.tap(wizard.findViewById(id));
    }

    /**
     * Steps 1 to 8 map to frames Wiz1 to Wiz8. Only the frame for the current step is visible, and
     * all others are GONE.
     */
    private void assertStep(int step) {
        assertEquals(step, V.Wizard);
        int[] frames = {R.id.Wiz1, R.id.Wiz2, R.id.Wiz3, R.id.Wiz4, R.id.Wiz5, R.id.Wiz6, R.id.Wiz7, R.id.Wiz8};
        for (int i = 0; i < 8; i++)
            assertEquals(i + 1 == step ? View.VISIBLE : View.GONE, wizard.findViewById(frames[i]).getVisibility());
    }

    private void runUntil(BooleanSupplier done) {
        phone.runUntil(done, 10000);
    }

    /** Runs until no write is pending and the module's settings have been read back and handled. */
    private void settled() {
        phone.settled(() -> V.WantData == 1);
    }

    /**
     * V.dataArray[0] dropping to 0 marks the write as sent. The settings are then read back before
     * the test goes on.
     */
    private void written() {
        runUntil(() -> V.dataArray[0] == 0);
        settled();
    }

    /** A press on the shift lever: the sensor's signal rises to this level, then falls to 0. */
    private void shift(int level, int polarityBits) {
        phone.module.shifting = polarityBits;
        phone.module.sensorValue = level;
        // The peak is seen when V.MaxThr reaches level + 1, so level 74 waits for 75. A value of 0
        // marks the release.
        runUntil(() -> V.MaxThr == level + 1);
        phone.run(300);
        phone.module.shifting = 0;
        phone.module.sensorValue = 0;
        runUntil(() -> V.MaxThr == 0);
        phone.run(300);
    }

    @Test
    public void walkingAllEightStepsWritesTheWizardsSettingsToTheModule() throws Exception {
        openWizard();
        byte[] image = phone.module.image;
        assertStep(1);

        tap(R.id.Wiz1_Next);
        written();
        assertStep(2);
        assertEquals(0, image[5]);
        // The engine speed of 1000 RPM set in openWizard is shown with the unit string T0204.
        runUntil(() -> ((TextView) wizard.findViewById(R.id.TV_2_EngineSpeed)).getText()
                .toString().equals("1000 " + V.GetString("T0204")));
        tap(R.id.TV_2_RPMSetupPPRPos);
        written();
        assertEquals(1, image[5]);

        tap(R.id.Wiz1_Next);
        written();
        assertStep(3);
        tap(R.id.RPMSetupTest);
        runUntil(() -> phone.module.testCutOffs == 1);

        tap(R.id.Wiz1_Next);
        written();
        assertStep(4);
        // Seek position 6 ends as 4000 RPM, stored as the period 30000000 / 4000 = 7500 in bytes 7
        // and 8.
        SeekFinger.tap(wizard.findViewById(R.id.TV_4_seekFirstRPM), 6);
        written();

        tap(R.id.Wiz1_Next);
        written();
        assertStep(5);
        // Position 16 ends as 13000 RPM, stored as 30000000 / 13000 = 2307 in bytes 9 and 10.
        SeekFinger.tap(wizard.findViewById(R.id.TV_5_seekLastRPM), 16);
        written();

        tap(R.id.Wiz1_Next);
        written();
        assertStep(6);
        // Three presses at level 74 with polarity bits 2 give V.Polarity 1.
        for (int i = 0; i < 3; i++) shift(74, 2);
        assertEquals(1, V.Polarity);

        tap(R.id.Wiz1_Next);
        written();
        assertStep(7);
        assertEquals(80, image[25]);
        tap(R.id.TV_7_Pos);
        written();
        runUntil(() -> ((TextView) wizard.findViewById(R.id.TV_7_NOC)).getText().toString().equals("6"));

        tap(R.id.Wiz1_Next);
        // The last step writes nothing. The final Next finishes the wizard, and its write still
        // completes afterwards.
        assertStep(8);
        tap(R.id.Wiz1_Next);
        assertTrue(wizard.isFinishing());
        written();

        assertEquals(1, image[5]);                       // PPR
        assertEquals(4, image[1] & 4);                   // low RPM shift: left step 2 at 1000 RPM
        assertEquals(30000000 / 4000, ((image[7] & 0xFF) << 8) | (image[8] & 0xFF));
        assertEquals(30000000 / 13000, ((image[9] & 0xFF) << 8) | (image[10] & 0xFF));
        assertEquals(4, image[3]);                       // threshold 50 %
        assertEquals(1, image[2]);                       // polarity
        // Bytes 25 to 34 all hold 85, replacing the 80 asserted at step 7.
        for (int i = 25; i < 35; i++) assertEquals(85, image[i]);   // 6 cylinders
    }

    @Test
    public void aRecreatedWizardRunsOneTimer() throws Exception {
        openWizard();
        // After recreation, the number of threads named "Wizard Timer" must return to the count
        // before, within 3 s.
        long timers = Phone.threads("Wizard Timer");
        wizard = phone.recreate();
        phone.runUntil(() -> Phone.threads("Wizard Timer") == timers, 3000);
    }

    @Test
    public void leavingTheSensorStepWithTooLowASignalWarnsFirst() throws Exception {
        openWizard();
        // Five Next taps reach step 6 without waiting for writes.
        for (int i = 1; i < 6; i++) tap(R.id.Wiz1_Next);
        assertStep(6);
        shift(30, 2);                                    // too weak: the signal stays below 40 %

        tap(R.id.Wiz1_Next);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals(V.GetString("T1517") + "\n", shadowOf(warning).getMessage().toString());
        // While the warning is up, the wizard stays at step 6.
        assertStep(6);

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(100);
        assertFalse(warning.isShowing());
        tap(R.id.Wiz1_Next);
        assertStep(7);
        // After the warning is dismissed, Next moves on and shows no new dialog.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backGoesOneStepBackAndALostConnectionClosesTheWizard() throws Exception {
        openWizard();
        tap(R.id.Wiz1_Next);
        tap(R.id.Wiz1_Next);
        assertStep(3);
        // Close goes back one step, from 3 to 2, and does not close the wizard.
        tap(R.id.Wiz1_Close);
        assertStep(2);
        settled();

        // The phone leaves the module's WiFi network. (Here the app's packets to the stand-in's
        // address then come back to its own socket: nothing is left to write that would.)
        phone.module.stop();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The connection now reports another SSID. The wizard must finish and reset V.Wizard to 0.
        shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        runUntil(wizard::isFinishing);
        assertEquals(0, V.Wizard);
    }
}
