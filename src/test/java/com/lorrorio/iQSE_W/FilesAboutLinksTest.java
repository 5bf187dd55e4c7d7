/*
 * Checks the open/save screen, the about screen and the FAQ and troubleshooting links. Saved files
 * are .iQSE files in an iQSE folder under the app's external files dir. The tests reach them
 * through the list, where an item tap followed by one of four buttons opens, saves, renames or
 * deletes, and through name, which fills the screen's static text box and confirms the latest
 * dialog. The link tests read the intents the app starts from Robolectric's record, so nothing is
 * launched.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesAboutLinksTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    private OpenSaveView openSave() {
        Phone.tap(phone.main.findViewById(R.id.OpenSaveImage));
        return phone.open(OpenSaveView.class);
    }

    private static String[] names(OpenSaveView view) {
        ListView list = view.findViewById(R.id.SavedFiles);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = list.getItemAtPosition(i).toString();
        return names;
    }

    /** A tap on the file at this place of the list, then on a button of the dialog it offers. */
    private static void choose(OpenSaveView view, int position, int button) {
        ListView list = view.findViewById(R.id.SavedFiles);
        // performItemClick with a null view selects this position; the index then picks Open 0,
        // Save 1, Rename 2 or Delete 3.
        list.performItemClick(null, position, position);
        Phone.tap(new Button[]{view.OpenButton, view.SaveButton, view.RenameButton, view.DeleteButton}[button]);
    }

    /** Types a name into the name dialog and confirms it. */
    private void name(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // textBox is static on OpenSaveView, so it is the box of the name dialog built last.
        OpenSaveView.textBox.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms of both clocks let the file and list changes finish before the caller asserts.
        phone.run(100);
    }

    @Test
    public void savedFileIsListedOpenedRenamedAndDeleted() throws Exception {
        phone = Phone.launch();
        // A module dated before, so that the app writes nothing to it on its own.
        System.arraycopy(new byte[]{1, 1, 22, 1, 1, 24}, 0, phone.module.image, 75, 6);
        phone.connect();
        OpenSaveView view = openSave();
        Phone.tap(view.findViewById(R.id.OpenSaveSaveas));
        name("Track");
        // Saving under a new name finishes the screen and leaves a 128-byte file.
        assertTrue(view.isFinishing());
        File dir = new File(view.getExternalFilesDir(null), "iQSE");
        assertEquals(128, new File(dir, "Track.iQSE").length());

        // PPR and threshold are changed in both the app and the module, so that opening Track can
        // be seen to restore both.
        int ppr = V.PPR, thr = V.Thr;
        V.PPR = ppr + 1;
        V.Thr = thr + 2;
        phone.module.image[5] = (byte) V.PPR;
        phone.module.image[3] = (byte) V.Thr;
        view = openSave();
        assertArrayEquals(new String[]{"Track"}, names(view));
        choose(view, 0, 0);
        assertTrue(view.isFinishing());
        assertEquals(ppr, V.PPR);
        assertEquals(thr, V.Thr);
        phone.runUntil(() -> phone.module.image[5] == ppr && phone.module.image[3] == thr, 10000);

        view = openSave();
        choose(view, 0, 2);
        // Rename fills the box with the file's current name.
        assertEquals("Track", OpenSaveView.textBox.getText().toString());
        name("Road");
        assertArrayEquals(new String[]{"Road"}, names(view));
        assertTrue(new File(dir, "Road.iQSE").exists());

        choose(view, 0, 3);
        assertArrayEquals(new String[0], names(view));
        assertFalse(new File(dir, "Road.iQSE").exists());
    }

    @Test
    public void fileWithoutTheSettingsMarkerOrAFailedSaveLeavesTheScreenOpen() throws Exception {
        phone = Phone.launch();
        OpenSaveView view = openSave();
        // Only byte 11 is set, to V.PPR + 1, so a file that did load would show as a changed PPR.
        byte[] data = new byte[128];
        data[11] = (byte) (V.PPR + 1);
        File dir = new File(view.getExternalFilesDir(null), "iQSE");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Other.iQSE"))) {
            out.write(data);
        }
        int ppr = V.PPR;
        view = openSave();
        assertArrayEquals(new String[]{"Other"}, names(view));
        choose(view, 0, 0);
        assertEquals(ppr, V.PPR);
        assertFalse(view.isFinishing());

        // A name the file can't be made under: the screen stays open.
        Phone.tap(view.findViewById(R.id.OpenSaveSaveas));
        name("Race 12/05");
        assertFalse(view.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensWebsiteAndMail() {
        phone = Phone.launch();
        Phone.tap(phone.main.findViewById(R.id.AboutImage));
        AboutView about = phone.open(AboutView.class);
        // Without this, an empty version would let the text check pass with just " v".
        assertFalse(V.AppVer.isEmpty());
        assertEquals(V.GetString("D006") + " v" + V.AppVer,
                ((TextView) about.findViewById(R.id.textView4)).getText().toString());

        Phone.tap(about.findViewById(R.id.AboutWebsite));
        Intent web = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/products/qse", web.getDataString());
        // Opening the website also finishes the about screen, so the screen is opened again for
        // the mail link.
        assertTrue(about.isFinishing());

        Phone.tap(phone.main.findViewById(R.id.AboutImage));
        about = phone.open(AboutView.class);
        Phone.tap(about.findViewById(R.id.AboutEmail));
        Intent chooser = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals("iQSE v" + V.AppVer, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void faqAndTroubleshootingOpenTheirAddressesOnlyWithABrowser() {
        phone = Phone.launch();
        Phone.tap(phone.main.findViewById(R.id.FAQImage));
        // With no activity able to view the addresses, a tap starts nothing.
        assertNull(shadowOf(phone.app).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        // One fake browser is registered for viewing each of the two addresses that the language
        // table holds under these codes.
        for (String code : new String[]{"T0221", "T0222"}) {
            Uri address = Uri.parse(V.GetString(code));
            assertEquals("www.vendor.example", address.getHost());
            shadowOf(phone.app.getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, address), browser);
        }
        Phone.tap(phone.main.findViewById(R.id.FAQImage));
        assertEquals(V.GetString("T0221"), shadowOf(phone.app).getNextStartedActivity().getDataString());
        Phone.tap(phone.main.findViewById(R.id.TroubleImage));
        assertEquals(V.GetString("T0222"), shadowOf(phone.app).getNextStartedActivity().getDataString());
    }
}
