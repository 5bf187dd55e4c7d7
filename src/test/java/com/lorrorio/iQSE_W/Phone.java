package com.lorrorio.iQSE_W;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ModuleStandIn;

/**
 * Drives the app on Robolectric as a phone would: the host's part (permissions, GPS, the WiFi
 * connection, starting the activities the app asks for) and both clocks, with the module
 * stand-in as the module.
 */
class Phone {
    static final String MODULE_HOST = System.getProperty("iqse.ip", "127.0.0.2");

    final Application app = RuntimeEnvironment.getApplication();
    final ModuleStandIn module = new ModuleStandIn(MODULE_HOST);
    MainView main;
    /** The activity that open() opened last, to take it through later steps of its life. */
    ActivityController<? extends Activity> opened;

    private boolean connected;

    /** The phone with the location permission granted or not, the storage permissions granted
     * and GPS on; V and MainView keep static state from one test to the next, so it is reset. */
    Phone(boolean locationPermission) {
        V.ClearVars();
        V.CloseProgressDialog = true;
        V.Permissions = false;
        MainView.DisableConnection = false;
        MainView.NowUpgrade = false;
        MainView.CustomFirmware = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (locationPermission) shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the app from its launcher activity and opens the MainView that Start opens. */
    static Phone launch() {
        Phone phone = new Phone(true);
        Robolectric.buildActivity(Start.class).setup();
        phone.main = phone.open(MainView.class);
        return phone;
    }

    /** Joins Android's WiFi to the module's network and waits until the app has read the
     * module's settings and live values, and dated a factory-new module. */
    void connect() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("iQSE-W-4A7C11");
        shadowOf(info).setBSSID("92:20:4a:7c:11:09");
        shadowOf(info).setInetAddress(InetAddress.getByName(MODULE_HOST));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        module.start();
        connected = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(100));
        open(ProgressDialogView.class);
        settled(() -> V.CloseProgressDialog && V.DN.endsWith(V.Ver) && !V.Ver.isEmpty()
                && V.CurrRPM == module.engineRpm && module.image[80] != (byte) 0xFE);
    }

    /** Runs the clocks until this holds and the app has read the module's settings back and
     * handled them: a read leaves 5 in V.dataArray[0], a write 0. */
    void settled(BooleanSupplier done) {
        runUntil(() -> done.getAsBoolean() && V.dataArray[0] == 5 && V.InData[1] != 0x11, 10000);
    }

    /** Runs the clocks until the app starts an activity of this type, and starts it as Android
     * would, its window gaining focus. Activities of other types that the app starts meanwhile are not opened. */
    <T extends Activity> T open(Class<T> type) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        ActivityController<T> controller = Robolectric.buildActivity(type, found[0]).setup().windowFocusChanged(true);
        opened = controller;
        return controller.get();
    }

    /** Destroys the activity that open() opened last and creates it again, as Android does on a
     * rotation, and returns the new one. */
    <T extends Activity> T recreate() {
        @SuppressWarnings("unchecked") T activity = (T) opened.recreate().get();
        return activity;
    }

    /** Live threads of this name, such as a screen's timer. */
    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    /** Runs the real-time threads and the main looper together for about this long. */
    void run(long ms) {
        for (long t = 0; t < ms; t += 10) step();
    }

    void runUntil(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += 10) {
            if (done.getAsBoolean()) return;
            step();
        }
        if (!done.getAsBoolean()) fail("timed out");
    }

    private static void step() {
        try {
            Thread.sleep(10);
            // As on a phone, the sender thread has sent what was queued before the app's loop
            // queues its next packet: it waits 50 ms before a write, the loop 60 ms or more.
            for (int i = 0; i < 50 && V.WriteOK; i++) Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The text box of a dialog that MainView builds around one. */
    static EditText box(AlertDialog dialog) {
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    /** A finger's tap on a view: down, then up. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** A finger's touch on the middle of a view, through its window: the window hands the view
     * the lift only if the view took the press. */
    static void touchOnScreen(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Stops the app's UDP threads and closes its socket, and stops the stand-in. */
    void close() throws Exception {
        for (String name : main == null ? new String[0] : new String[]{"UDPRead", "UDPWrite"}) {
            Field field = MainView.class.getDeclaredField(name);
            field.setAccessible(true);
            Thread thread = (Thread) field.get(main);
            thread.interrupt();
            thread.join(2000);
        }
        if (V.udpSocket != null) V.udpSocket.close();
        if (connected) module.stop();
    }
}
