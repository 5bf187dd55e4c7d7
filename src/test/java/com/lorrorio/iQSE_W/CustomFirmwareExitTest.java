/*
 * Checks what a module with custom firmware unlocks on the main view. The last RPM and output time
 * dialogs must refuse entries out of range and write accepted ones to the module, and the last RPM
 * dialog must still read its own box after a PIN prompt. Finishing the main view must save a
 * Settings.dat that a fresh start loads. Values go out through the module's byte image, which the
 * tests poll, and come back as main view texts.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class CustomFirmwareExitTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    private String text(int id) {
        return ((TextView) phone.main.findViewById(id)).getText().toString();
    }

    /** Long-presses the line, types into the dialog it opens and returns its OK button. */
    private Button type(int line, String value) {
        // getLatestAlertDialog returns the newest dialog shown, which here is the one the
        // long-press opens.
        phone.main.findViewById(line).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText box = Phone.box(dialog);
        box.setText(value);
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void connectCustom() throws Exception {
        phone = Phone.launch();
        phone.main.findViewById(R.id.LRPM).performLongClick();
        // Before the module reports custom firmware, a long-press on the last RPM line opens no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        phone.module.customFirmware = true;
        phone.connect();
        phone.runUntil(() -> phone.main.findViewById(R.id.cV1).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, phone.main.findViewById(R.id.cV2).getVisibility());
    }

    @Test
    public void lastRpmDialogTakesOnlyValuesAboveFirstRpmPlus1000() throws Exception {
        connectCustom();
        assertFalse(type(R.id.LRPM, "4000").isEnabled());   // first RPM 3000 + 1000

        // 12374 is accepted and must come back as 12350 on the main view.
        Button ok = type(R.id.LRPM, "12374");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // RPM is kept as a period of 30000000 / RPM, high byte first, in bytes 9 and 10: 30000000
        // / 12350 = 2429 = 9 × 256 + 125, so byte 9 must be 9 and byte 10 must be 125.
        int period = 30000000 / 12350;
        phone.runUntil(() -> (phone.module.image[9] & 0xFF) == period >> 8
                && (phone.module.image[10] & 0xFF) == (period & 0xFF), 5000);
        assertEquals("12350", text(R.id.MainLastRPM));
    }

    @Test
    public void lastRpmDialogReadsItsOwnBoxAfterThePinPrompt() throws Exception {
        phone = Phone.launch();
        byte[] image = phone.module.image;
        // Bytes 11 to 14 hold 4, 3, 2, 1, the digits that the PIN prompt accepts below as 4321.
        System.arraycopy(new byte[]{4, 3, 2, 1}, 0, image, 11, 4);
        // Bytes 75 to 80 set to 1 give the module a date, so connect's wait for byte 80 to differ
        // from 0xFE holds without the app dating it.
        for (int i = 75; i <= 80; i++) image[i] = 1;
        phone.module.customFirmware = true;
        phone.connect();
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        Phone.box(pin).setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An access level of 2 together with visible custom lines shows that the PIN was taken.
        phone.runUntil(() -> phone.module.access() == 2 && phone.main.findViewById(R.id.cV1).getVisibility() == View.VISIBLE, 10000);

        type(R.id.LRPM, "12374").performClick();
        phone.runUntil(() -> text(R.id.MainLastRPM).equals("12350"), 3000);
    }

    @Test
    public void outputTimeDialogTakesUpTo500() throws Exception {
        connectCustom();
        // 501 is one above the 500 limit, so OK stays disabled.
        assertFalse(type(R.id.cV2, "501").isEnabled());

        Button ok = type(R.id.cV2, "496");
        assertTrue(ok.isEnabled());
        ok.performClick();
        phone.runUntil(() -> phone.module.image[81] == 50, 5000);
        assertEquals("Unlimited", text(R.id.iVCustom3));
    }

    @Test
    public void finishingSavesSettingsThatTheNextStartShows() throws Exception {
        phone = Phone.launch();
        byte[] image = phone.module.image;
        image[7] = 0x2E; image[8] = (byte) 0xE0;   // first RPM 2500
        image[9] = 0x09; image[10] = (byte) 0xC4;  // last RPM 12000
        byte[] kills = {80, 78, 76, 74, 72, 70, 68, 66, 64, 64};
        System.arraycopy(kills, 0, image, 25, 10);
        phone.connect();
        V.Language = "de";                          // as the language screen leaves it

        File file = new File(phone.app.getFilesDir(), "Settings.dat");
        // Kept in a local so it can be closed after phone.close, whatever V.udpSocket holds by
        // then.
        DatagramSocket socket = V.udpSocket;
        phone.main.finish();                        // from here on the clock must not run 500 ms
        assertTrue(phone.main.isFinishing());
        // Finishing must already have written the whole 128-byte settings file.
        assertEquals(128, file.length());
        phone.close();
        socket.close();

        // A new start: Start opens MainView with the clock idled, never advanced.
        phone = new Phone(true);
        Robolectric.buildActivity(Start.class).setup();
        Intent next = null;
        // Polls up to 2000 times, 5 ms apart, idling the main looper without moving its clock;
        // activities other than MainView that Start opens are dropped.
        for (int i = 0; i < 2000 && next == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(phone.app).getNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(MainView.class.getName())) next = null;
        }
        assertNotNull("MainView was not opened", next);
        phone.main = Robolectric.buildActivity(MainView.class, next).setup().get();

        // No module is connected in this start, so these values can only come from Settings.dat,
        // with the COT text in German.
        assertEquals("de", V.Language);
        assertEquals("2500", text(R.id.MainFirstRPM));
        assertEquals("12000", text(R.id.MainLastRPM));
        assertEquals("80 - 64 ms (Experte)", text(R.id.MainCOTs));
    }
}
