/*
 * Drives the app's WiFi features through Robolectric with a simulated WifiManager. The tests check
 * the message and settings panel shown from the main view's WiFi icon, and the message shown
 * without location permission. They also check the list of module networks built from scan results
 * and how tapping an entry enables a network. Each test sets `phone`, and tearDown closes it, so
 * no phone outlives its test.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    private WifiManager manager() {
        return (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
    }

    private ShadowWifiManager wifi() {
        return shadowOf(manager());
    }

    /** The host's scan: SSID and BSSID pairs. */
    private void scan(String... ssidBssid) {
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i < ssidBssid.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = ssidBssid[i];
            result.BSSID = ssidBssid[i + 1];
            list.add(result);
        }
        wifi().setScanResults(list);
    }

    /**
     * Each item is cast to Module, so anything else in the adapter throws ClassCastException.
     */
    private List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Module) list.getItemAtPosition(i)).Name);
        return names;
    }

    /** Opens ConnectActivity with the Intent MainView builds for it (MainView opens it below SDK 29). */
    private ConnectActivity openConnect() {
        phone.main.startActivity(phone.main.ConnectActivity);
        return phone.open(ConnectActivity.class);
    }

    @Test
    public void wifiIconShowsMessageOpensPanelAndClosesOnFocusChangeAfterASecond() {
        phone = Phone.launch();
        Phone.tap(phone.main.findViewById(R.id.WiFiImage));
        ToastMsg toast = phone.open(ToastMsg.class);
        assertFalse(V.GetString("T2503").isEmpty());
        assertEquals(V.GetString("T2503"), ((TextView) toast.findViewById(R.id.Msg)).getText().toString());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) toast.getWindow().getDecorView().getLayoutParams();
        // The message sits at the top centre, pushed down by a positive y offset.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, window.gravity);
        assertTrue(window.y > 0);

        // Drains every started activity until one carries the WiFi panel action. Other intents are
        // consumed along the way; the wait gives up after 3000 ms.
        phone.runUntil(() -> {
            Intent next;
            while ((next = shadowOf(phone.app).getNextStartedActivity()) != null)
                if (Settings.Panel.ACTION_WIFI.equals(next.getAction())) return true;
            return false;
        }, 3000);
        // The panel taking the focus leaves the message up.
        toast.onWindowFocusChanged(false);
        assertFalse(toast.isFinishing());

        // After 700 ms more, the message's window regaining focus finishes it.
        phone.run(700);
        toast.onWindowFocusChanged(true);
        assertTrue(toast.isFinishing());
        // Once the activity is destroyed, its tick count must stay put for 200 ms, showing the
        // ticking stops with it.
        phone.opened.pause().stop().destroy();
        int ticks = toast.tickCount;
        phone.run(200);
        assertEquals(ticks, toast.tickCount);
    }

    @Test
    public void wifiIconWithoutLocationPermissionShowsPermissionMessage() {
        // Start holds at its location access message until the user answers it: here with its
        // Cancel button, starting without the permission.
        phone = new Phone(false);
        Robolectric.buildActivity(Start.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.main = phone.open(MainView.class);
        Phone.tap(phone.main.findViewById(R.id.WiFiImage));
        phone.run(200);

        // The non-empty check keeps the equality below from passing on two empty strings.
        assertFalse(V.GetString("T2508").isEmpty());
        assertEquals(V.GetString("T2508"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No panel or other activity may be started while the permission is missing.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void listsModuleNetworksOfTheScanAndTapAddsAndEnablesTheNetwork() {
        phone = Phone.launch();
        // HomeNet lacks the module prefix. The list below keeps only the two module networks, in
        // scan order.
        scan("iQSE-W-4A7C11", "92:20:4a:7c:11:09", "HomeNet", "10:20:30:40:50:60",
                "iQSE-W-0B12CD", "92:20:0b:12:cd:09");
        ConnectActivity connect = openConnect();
        ListView list = connect.findViewById(R.id.devices);
        // Waits until every listed entry has a name.
        phone.runUntil(() -> !listed(list).contains(""), 3000);
        assertEquals(List.of("iQSE-W-4A7C11", "iQSE-W-0B12CD"), listed(list));

        // The first entry is tapped, so its SSID is the one enabled. The SSID is stored in quotes,
        // as WifiConfiguration needs.
        Phone.tap(list);
        phone.runUntil(connect::isFinishing, 3000);
        Pair<Integer, Boolean> enabled = wifi().getLastEnabledNetwork();
        assertTrue(enabled.second);
        assertEquals("\"iQSE-W-4A7C11\"", wifi().getWifiConfiguration(enabled.first).SSID);
        assertEquals("\"iQSE-W-4A7C11\"", V.ConnectedSSID);
    }

    @Test
    public void laterScansPutNewNetworksOnTopOnceAndTapEnablesTheSavedConfiguration() {
        phone = Phone.launch();
        // A configuration for the second module exists before any scan lists it.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"iQSE-W-0B12CD\"";
        int savedId = manager().addNetwork(saved);
        scan("iQSE-W-4A7C11", "92:20:4a:7c:11:09");
        ConnectActivity connect = openConnect();
        ListView list = connect.findViewById(R.id.devices);
        phone.runUntil(() -> !listed(list).contains(""), 3000);
        assertEquals(List.of("iQSE-W-4A7C11"), listed(list));

        // The second scan adds the saved network. It must appear on top, and the extra 500 ms
        // checks that it stays listed just once.
        scan("iQSE-W-4A7C11", "92:20:4a:7c:11:09", "iQSE-W-0B12CD", "92:20:0b:12:cd:09");
        phone.runUntil(() -> list.getCount() == 2, 3000);
        phone.run(500);
        assertEquals(List.of("iQSE-W-0B12CD", "iQSE-W-4A7C11"), listed(list));

        Phone.tap(list);
        phone.runUntil(connect::isFinishing, 3000);
        // Tapping the top entry enables the saved configuration's own id. A count of one
        // configured network shows that no duplicate was added.
        assertEquals(Pair.create(savedId, true), wifi().getLastEnabledNetwork());
        assertEquals(1, manager().getConfiguredNetworks().size());
    }
}
