/*
 * Tests the app's PIN handling against the module that Phone runs. connect writes PIN digits into
 * the module's image, and enterPin answers the app's PIN dialog. security() reads the status
 * page's security line, which the tests poll with runUntil while the app works in the background.
 * Each new dialog is told apart from the last one by identity, so each test passes on the dialog
 * it has already handled. The security screen tests set a PIN, remove a PIN after the current one
 * is entered, and check the input rules on the PIN fields.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Set by connect in each test and closed in tearDown. It stays null if a test fails before
     * Phone.launch returns.
     */
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        // The null check covers a launch that threw before phone was assigned.
        if (phone != null) phone.close();
    }

    /** Launches the app with a dated module holding these PIN digits (none: no PIN) and connects. */
    private void connect(int... pin) throws Exception {
        phone = Phone.launch();
        byte[] image = phone.module.image;
        // Digits go one per byte from image index 11, so connect(4, 3, 2, 1) fills bytes 11..14.
        // With no arguments those bytes keep their launch values, which the tests treat as a
        // module without a PIN.
        for (int i = 0; i < pin.length; i++) image[11 + i] = (byte) pin[i];
        // Setting bytes 75..80 to 1 makes the module dated, so the app writes no date code before
        // the PIN handshake.
        for (int i = 75; i <= 80; i++) image[i] = 1;
        phone.connect();
    }

    /** Waits for a PIN dialog newer than the last one, enters the PIN and presses OK. */
    private AlertDialog enterPin(AlertDialog last, String pin) {
        // The first call passes null, so any dialog counts. Later calls pass the previous dialog,
        // so the wait ends only when the app shows a newer one. It gives up after 10000 ms.
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != last, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Phone.box(dialog).setText(pin);
        // OK must already be enabled once four digits are in the box, before it is clicked.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returned so the next enterPin can wait for a dialog newer than this one.
        return dialog;
    }

    private String security() {
        return ((TextView) phone.main.findViewById(R.id.MainSecurity)).getText().toString();
    }

    /** Once the status page shows this security state, and a user's moment later, taps Security
     * on the menu page. */
    private SecurityView openSecurity(String state) {
        // Waiting for the state first makes sure the handshake has finished before the menu is
        // tapped.
        phone.runUntil(() -> security().equals(state), 10000);
        phone.run(1000);
        Phone.tap(phone.main.findViewById(R.id.SecurityImage));
        return phone.open(SecurityView.class);
    }

    @Test
    public void pinFromTheDialogUnlocksAndIsSavedForTheNextConnection() throws Exception {
        connect(4, 3, 2, 1);
        AlertDialog dialog = enterPin(null, "4321");
        phone.runUntil(() -> security().equals("PIN OK"), 10000);
        // After the right PIN the module's access reads 2. After the lockout in
        // wrongPinsEndInTheLockoutMessage it reads 0.
        assertEquals(2, phone.module.access());

        // Off the module's network and back: the handshake locks the module again.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        // Reporting the SSID "Home" makes the phone look as if it has left the module's network.
        // Stopping the module then lets the app drop the link.
        shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        phone.module.stop();
        // Both conditions are needed: the later wait for "PIN OK" must show a fresh unlock, not
        // the state left over from the first connection.
        phone.runUntil(() -> !V.Connected && !security().equals("PIN OK"), 10000);
        phone.connect();
        phone.runUntil(() -> security().equals("PIN OK"), 10000);
        // The latest dialog is still the first one, so the saved PIN unlocked the second
        // connection without asking.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongPinsEndInTheLockoutMessage() throws Exception {
        connect(4, 3, 2, 1);
        AlertDialog dialog = null;
        // Three wrong PINs are entered in turn, and each dialog is awaited after the previous one.
        for (String pin : new String[]{"1111", "2222", "3333"}) dialog = enterPin(dialog, pin);
        AlertDialog last = dialog;
        // The lockout dialog is the one newer than the third PIN dialog whose message is T1314.
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != last
                && V.GetString("T1314").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
        View title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        assertEquals(V.GetString("T1313"), ((TextView) title).getText().toString());
        // After the lockout the app has disconnected, and the module's access is 0.
        assertFalse(V.Connected);
        assertEquals(0, phone.module.access());
    }

    @Test
    public void securityScreenSetsAPinOnAModuleWithoutOne() throws Exception {
        connect();
        SecurityView screen = openSecurity(V.GetString("T0207"));
        // With no PIN on the module, the current-PIN row is hidden, so the new PIN and its repeat
        // are enough to enable Save.
        assertEquals(View.GONE, screen.CurrentPinLayout.getVisibility());
        screen.NewPINText.setText("2010");
        screen.RepeatPINText.setText("2010");
        assertTrue(screen.SecuritySave.isEnabled());
        Phone.tap(screen.SecuritySave);
        phone.runUntil(() -> phone.module.hasPin(), 10000);
        byte[] image = phone.module.image;
        // Each byte is concatenated as a decimal string: bytes 2, 0, 1, 0 at 11..14 give "2010".
        assertEquals("2010", "" + image[11] + image[12] + image[13] + image[14]);
    }

    @Test
    public void securityScreenRemovesThePinAfterTheCurrentOne() throws Exception {
        connect(4, 3, 2, 1);
        enterPin(null, "4321");
        SecurityView screen = openSecurity("PIN OK");
        assertEquals(View.VISIBLE, screen.CurrentPinLayout.getVisibility());
        screen.CurrentPINText.setText("1111");
        // A wrong current PIN is wiped from the field at once, and the new-PIN field and Save stay
        // disabled.
        assertEquals("", screen.CurrentPINText.getText().toString());
        assertFalse(screen.NewPINText.isEnabled());
        assertFalse(screen.SecuritySave.isEnabled());

        screen.CurrentPINText.setText("4321");
        assertTrue(screen.NewPINText.isEnabled());
        // With the right current PIN and no new one, Save shows the T1306 label. Tapping it clears
        // the module's PIN.
        assertEquals(V.GetString("T1306"), screen.SecuritySave.getText().toString());
        Phone.tap(screen.SecuritySave);
        phone.runUntil(() -> !phone.module.hasPin(), 10000);
    }

    @Test
    public void aPinStartingWith0OrADifferentRepeatLeavesSaveDisabled() throws Exception {
        connect();
        SecurityView screen = openSecurity(V.GetString("T0207"));
        screen.NewPINText.setText("0123");
        // A PIN starting with 0 is wiped, so the repeat field and Save stay disabled.
        assertEquals("", screen.NewPINText.getText().toString());
        assertFalse(screen.RepeatPINText.isEnabled());
        assertFalse(screen.SecuritySave.isEnabled());

        screen.NewPINText.setText("1234");
        screen.RepeatPINText.setText("1243");
        // A repeat that differs from the new PIN ("1243" against "1234") is wiped too.
        assertEquals("", screen.RepeatPINText.getText().toString());
        assertFalse(screen.SecuritySave.isEnabled());
    }
}
