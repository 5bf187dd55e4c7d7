/*
 * Tests module firmware upgrades. connect joins a module at a chosen version, reports the network
 * as available to every registered callback, and waits for the app's version dialog. An older
 * module is offered the bundled firmware. The tests follow that transfer to success, or to failure
 * when the module goes silent halfway. A newer module gets a message and is not connected again. A
 * bootloader request sent over UDP must start an upgrade by itself.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class UpgradeViewTest {
    private Phone phone;
    /**
     * True only once connect has started the module itself, so tearDown stops only a module this
     * class started.
     */
    private boolean moduleStarted;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
        // The module is stopped after phone.close, and only when connect set the flag.
        if (moduleStarted) phone.module.stop();
    }

    /** Joins the module at this version, as Phone.connect does but with a BSSID of a module that
     * is not an iQSE2 one, and waits for the version's dialog instead of live values. */
    private AlertDialog connect(int version) throws Exception {
        phone = Phone.launch();
        phone.module.version = version;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("iQSE-W-4A7C11");
        // A BSSID starting 92:10 rather than 92:20 marks a module that is not an iQSE2.
        shadowOf(info).setBSSID("92:10:4a:7c:11:09");
        shadowOf(info).setInetAddress(InetAddress.getByName(Phone.MODULE_HOST));
        shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        phone.module.start();
        moduleStarted = true;
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback is told a network is available, as a real WiFi join
        // would trigger.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(100));
        // The app shows ProgressDialogView while it connects and reads the module's version.
        phone.open(ProgressDialogView.class);
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private UpgradeView acceptUpgrade(AlertDialog offer) {
        assertEquals(V.GetString("T0504"), title(offer));
        // The offer shows the module's version and the bundled one before the T0505 text.
        assertEquals("v1.1.8 -> v1.1.9\n\n" + V.GetString("T0505"), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return phone.open(UpgradeView.class);
    }

    /** Runs until MainView shows its next dialog, the one after this. */
    private AlertDialog nextDialog(AlertDialog shown) {
        // Allows up to 60 seconds, enough for a full firmware transfer.
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 60000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString();
    }

    @Test
    public void olderModuleIsUpgradedWithTheBundledFirmwareAndConnectedAgain() throws Exception {
        AlertDialog offer = connect(118);
        UpgradeView upgrade = acceptUpgrade(offer);
        AlertDialog result = nextDialog(offer);

        byte[] image;
        try (InputStream in = phone.app.getAssets().open("iqse-w/iqse-w1.dat")) {
            image = in.readAllBytes();
        }
        // The bundled file is 221 blocks of 64 bytes, 14144 bytes, and the module must receive it
        // unchanged.
        assertEquals(221 * 64, image.length);
        assertArrayEquals(image, phone.module.firmware);
        // At the end of the transfer the bar reads 220 and the percentage 100.0.
        assertEquals(220, upgrade.progressBar.getProgress());
        assertEquals("100.0 " + V.GetString("D004"), upgrade.percentText.getText().toString());
        assertEquals(V.GetString("T0506"), title(result));
        assertEquals(V.GetString("T0503"), shadowOf(result).getMessage());

        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the app reconnects and reads the new version 119.
        phone.runUntil(() -> V.Ver.equals("119"), 10000);
    }

    @Test
    public void moduleThatStopsAnsweringHalfwayEndsInTheFailureMessage() throws Exception {
        AlertDialog offer = connect(118);
        UpgradeView upgrade = acceptUpgrade(offer);
        // The module goes silent once the bar passes 110, about halfway to 220.
        phone.runUntil(() -> upgrade.progressBar.getProgress() >= 110, 60000);
        phone.module.silent = true;
        AlertDialog result = nextDialog(offer);

        assertEquals(V.GetString("T0512"), title(result));
        assertEquals(V.GetString("T0513"), shadowOf(result).getMessage());
    }

    @Test
    public void aBootLoaderRequestWhoseAddressByteIs0StartsTheUpgrade() throws Exception {
        phone = Phone.launch();
        try (DatagramSocket module = new DatagramSocket()) {
            // The request is ')' and 'X' followed by an address byte of 0, sent to the app's UDP
            // port 10006 on loopback.
            byte[] request = {')', 'X', 0};
            module.send(new DatagramPacket(request, 3, InetAddress.getLoopbackAddress(), 10006));
        }
        phone.runUntil(() -> V.RunUpgrade, 3000);
    }

    @Test
    public void newerModuleGetsT0219AndIsNotConnectedAgain() throws Exception {
        AlertDialog dialog = connect(120);
        // A module at version 120 gets the T0219 message instead of an upgrade offer.
        assertEquals(V.GetString("T0219"), shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Four seconds after OK, the app has still not connected.
        phone.run(4000);
        assertFalse(V.Connected);
    }
}
