/*
 * Runs a start screen that checks three asset files, loads settings and language text, walks a
 * progress counter through location, storage and VPN checks, and then opens MainView. A static
 * Timer fires every 5 ms and posts timerTick to the UI thread. timerTick reads and moves the
 * shared V.Startcounter, which the dialogs, the permission callback and onResume also set to hold,
 * restart or skip steps. Counter values below 200 are normal progress, 200 opens MainView, 1500 or
 * more closes the screen, and values from 1001 to 1499 count down one per tick and exit the
 * process at 1000. The flags allowNoGPS, EnableGPS, EnableFile and EnableGPSAccess record the
 * user's choices, so timerTick stops holding the counter at -1 when location is off or not
 * permitted.
 */
package com.lorrorio.iQSE_W;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class Start extends AppCompatActivity
{
    ProgressBar StartProgressBar;
    /**
     * Shared by CheckFile and LoadSettings; each asset they read is first opened into this field.
     */
    InputStream fis;
    /**
     * Filled in onCreate; stays null if the package lookup fails.
     */
    PackageInfo pInfo = null;
    /**
     * Its task drives the Start that scheduled it. It is cancelled and nulled before finishing and
     * when that Start is destroyed, so a recreated or later Start creates a fresh one.
     */
    static Timer StartTimer;

    /**
     * Built once in onCreate and started by timerTick when the counter reaches 200.
     */
    Intent Mainintent;

    /**
     * Holds whichever of the two location dialogs was shown last, since both builders assign it.
     */
    AlertDialog dialogpos = null;
    AlertDialog dialogVPN = null;

    /**
     * Set by either location dialog's negative button, and when focus returns without location
     * permission. While true, timerTick does not hold the counter at -1.
     */
    boolean allowNoGPS = false;
    /**
     * allowNoGPS as it was when another window took the focus. A start without GPS chosen before
     * stays chosen: the hold in timerTick doesn't apply, and the focus's return gives it back.
     */
    boolean allowNoGPSBefore = false;
    /**
     * Cleared when permissionCountdown runs out, so the next focus gain rechecks permission and
     * GPS once.
     */
    boolean isFocused = true;
    /**
     * Set by the GPS dialog's positive button before the location settings open. Each later
     * onResume then restarts the counter at 0, and timerTick stops holding it.
     */
    boolean EnableGPS = false;
    /**
     * Set when storage permission is requested at count 50; onResume then moves the counter to 52.
     */
    boolean EnableFile = false;
    /**
     * Set by the access dialog's positive button, or from PermissionBack. onResume then restarts
     * the counter and allows a start without GPS if permission is still missing.
     */
    boolean EnableGPSAccess = false;
    /**
     * Set when onResume opens this app's settings page; the following onResume turns it into
     * EnableGPSAccess.
     */
    boolean PermissionBack = false;
    /**
     * Result of the last CheckVPN. While true, timerTick holds the counter at 61 to 62 and
     * chkaccess leaves V.Permissions false.
     */
    boolean VPN = false;

    /**
     * Ticks left after a location permission request, set to 100, or about 500 ms at one tick per
     * 5 ms. A resume while it is nonzero opens the app's settings page, and reaching 0 clears
     * isFocused.
     */
    int permissionCountdown = 0;

    LocationManager manager;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Fixes the font scale at 1.0, so text sizes set in code and in layouts ignore the system
        // font size setting. The override is applied before the base context is attached.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Both typefaces are loaded here because Style and every dialog in this class use V.twB
        // and V.twR.
        V.twB = Typeface.createFromAsset(getAssets(), "fonts/exo2-bold.ttf");
        V.twR = Typeface.createFromAsset(getAssets(), "fonts/exo2-reg.ttf");

        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {}

        // The three asset files are checked in order, and a later one only if the ones before it
        // matched. A mismatch sets V.Startcounter to 1500, so the first timer tick finishes the
        // screen. It also shows the sum in upper-case hex: a sum of 4464 shows as W1 error
        // :0x1170.
        int Error = 0;
        V.Files = true;

        if(CheckFile("iqse-w/iqse-w1.dat") != 29967)
        {
            V.Files = false;
            // CheckFile runs again here to get the sum for the message. It returns 0 if the asset
            // can't be opened or read.
            Error =(int)CheckFile("iqse-w/iqse-w1.dat");
        }

        if(!V.Files)
        {
            V.Startcounter = 1500;
            Toast.makeText(this, String.format("W1 error :0x%H", Error), Toast.LENGTH_LONG).show();
        }
        else
        {
            if(CheckFile("iqse-w/iqse-w1b.dat") != 48798)
            {
                V.Files = false;
                Error =(int)CheckFile("iqse-w/iqse-w1b.dat");
            }

            if(!V.Files)
            {
                V.Startcounter = 1500;
                Toast.makeText(this, String.format("W1b error :0x%H", Error), Toast.LENGTH_LONG).show();
            }
            else
            {
                if(CheckFile("iqse-w/iqse-w2.dat") != 20258)
                {
                    V.Files = false;
                    Error =(int)CheckFile("iqse-w/iqse-w2.dat");
                }

                if(!V.Files)
                {
                    V.Startcounter = 1500;
                    Toast.makeText(this, String.format("W2 error :0x%H", Error), Toast.LENGTH_LONG).show();
                }
            }

        }

        // With MainView.EnableInternalUpgrade set, any file check result is overridden and the
        // counter restarts at 0.
        if(MainView.EnableInternalUpgrade)
        {
            V.Files = true;
            V.Startcounter = 0;
        }

        // Runs before the first V.GetString call below. It sets V.Language and reads the language
        // assets into V.FL and V.FLD.
        LoadSettings();

        StartProgressBar = findViewById(R.id.StartProgressBar);

        if(StartProgressBar != null)
        {
            // Matches the counter range 0..200 that timerTick walks through before opening
            // MainView.
            StartProgressBar.setMax(200);
        }

        // The static timer is created only when none exists, so a second onCreate while one is
        // running does not add another. The task runs once at once and then every 5 ms, so 200
        // ticks take about one second nominally.
        if(StartTimer == null)
        {
            StartTimer = new Timer("Start Timer");
            StartTimer.schedule
                    (
                            new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    timerMethod();
                                }
                            }, 0, 5
                    );
        }

        Mainintent = new Intent(this, MainView.class);

        Style(R.id.StartText,V.GetString("T0101"),18,false,0);

        manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // At most one dialog is shown at start: the access dialog if coarse location is not
        // granted, else the GPS dialog if the GPS provider is off. With neither, timerTick counts
        // without holding.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            buildAlertMessageNoGpsAccess();
        }
        else
        {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                buildAlertMessageNoGps();
            }
        }
    }

    // Sums the first 14144 bytes of an asset file, truncated to 16 bits
    public long CheckFile(String name)
    {
        long FileSum = 0;
        byte[] bytes = new byte[14144];

        try
        {
            // An open or read failure returns 0, which callers compare like any other sum.
            fis = this.getResources().getAssets().open(name);
        }
        catch (IOException e) { return 0;}

        try
        {
            V.Itmp = fis.read(bytes, 0, 14144);
        }
        catch (IOException e) { return 0;}

        // Bytes the single read does not fill stay 0 in the fresh array, so they add nothing to
        // the sum.
        for(int i=0;i<14144;i++)
        {
            FileSum += bytes[i] & 0xff;
        }

        try
        {
            fis.close();
        }
        catch (IOException e) {}

        // The mask keeps the low 16 bits: a sum of 70000 returns 70000 & 0xffff = 4464.
        return FileSum & 0xffff;
    }

    /**
     * Sets a TextView's text, its size in sp and one of the two typefaces loaded in onCreate:
     * V.twB when bold, otherwise V.twR. Does nothing if viewId is not found in this layout.
     */
    public void Style(int viewId, String text, float textSize, boolean bold,int offset)
    {
        TextView view;
        view = findViewById(viewId);

        if(view == null) return;

        // An empty text keeps the text from the layout, and a size of 0 keeps the layout size.
        if(!text.isEmpty())
        {
            view.setText(text);
        }

        if(textSize != 0)
        {
            view.setTextSize(textSize);
        }

        if(bold)
            view.setTypeface(V.twB);
        else
            view.setTypeface(V.twR);


        if(offset != 0)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin with an equal bottom margin moves the view up by offset pixels
            // without changing the space it takes. The layout params are replaced with
            // WRAP_CONTENT in both directions.
            layoutParams.setMargins(0, -offset, 0, offset);
            view.setLayoutParams(layoutParams);
            view.invalidate();
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Picks V.Language from the device locale, lets Settings.dat override it and fill many V
     * settings, then reads the chosen language asset and the default language asset.
     */
    private void LoadSettings()
    {
        boolean isFile = true;
        FileInputStream stream = null;
        byte[] bytes = new byte[128];

        String deflang;

        Locale locale = Locale.getDefault();

        deflang = locale.getLanguage();

        // The locale code maps to the asset suffix, and some suffixes differ from the code, such
        // as ko to kr, ja to jp, cs to cz and zh to tc. Any other language falls back to en.
        if (deflang.equalsIgnoreCase("en") == true)
        {
            V.Language = "en";
        }
        else if (deflang.equalsIgnoreCase("hu") == true)
        {
            V.Language = "hu";
        }
        else if (deflang.equalsIgnoreCase("es") == true)
        {
            V.Language = "es";
        }
        else if (deflang.equalsIgnoreCase("pt") == true)
        {
            V.Language = "pt";
        }
        else if (deflang.equalsIgnoreCase("ru") == true)
        {
            V.Language = "ru";
        }
        else if (deflang.equalsIgnoreCase("de") == true)
        {
            V.Language = "de";
        }
        else if (deflang.equalsIgnoreCase("it") == true)
        {
            V.Language = "it";
        }
        else if (deflang.equalsIgnoreCase("fr") == true)
        {
            V.Language = "fr";
        }
        else if (deflang.equalsIgnoreCase("ko") == true)
        {
            V.Language = "kr";
        }
        else if (deflang.equalsIgnoreCase("ja") == true)
        {
            V.Language = "jp";
        }
        else if (deflang.equalsIgnoreCase("cs") == true)
        {
            V.Language = "cz";
        }
        else if (deflang.equalsIgnoreCase("zh") == true)
        {
            V.Language = "tc";
        }
        else if (deflang.equalsIgnoreCase("tr") == true)
        {
            V.Language = "tr";
        }
        else
        {
            V.Language = "en";
        }

        // Without Settings.dat, or if reading it fails, only V.KillTable[0] is set to 0 and every
        // other value read below keeps what it had.
        try
        {
            stream = openFileInput("Settings.dat");
        }
        catch (FileNotFoundException ignored)
        {
            V.KillTable[0] = 0;
            isFile = false;
        }

        if (isFile)
        {
            try
            {
                // One read into the 128-byte buffer; the fixed offsets below index into it.
                V.Itmp = stream.read(bytes);
                stream.close();
            }
            catch (IOException e)
            {
                V.KillTable[0] = 0;
                isFile = false;
            }
        }

        if (isFile)
        {
            V.KillTable[0] = bytes[20] & 0xff;
            V.KillTable[1] = bytes[21] & 0xff;
            V.KillTable[2] = bytes[22] & 0xff;
            V.KillTable[3] = bytes[23] & 0xff;

            V.KillTable[4] = bytes[24] & 0xff;
            V.KillTable[5] = bytes[25] & 0xff;
            V.KillTable[6] = bytes[26] & 0xff;
            V.KillTable[7] = bytes[27] & 0xff;
            V.KillTable[8] = bytes[28] & 0xff;

            V.Thr = bytes[30] & 0xff;
            V.PPR = bytes[31] & 0xff;
            V.COD = bytes[32] & 0xff;
            V.Bypass = bytes[33] & 0xff;
            V.SwitchType = bytes[34] & 0xff;

            // Two bytes, high byte first: bytes 0x0B and 0xB8 give 11 * 256 + 184 = 3000.
            V.MinRPM = (bytes[36] & 0xff) * 256 + (bytes[37] & 0xff);
            V.MaxRPM = (bytes[38] & 0xff) * 256 + (bytes[39] & 0xff);

            V.KillAll = bytes[40] & 0xff;
            V.manual = bytes[41] & 0xff;
            // Stored in tens: a byte of 12 gives 120.
            V.OT = (bytes[42] & 0xff)*10;

            V.AccessOK = bytes[55] & 0xff;
            V.Polarity = bytes[57] & 0xff;

            // A language byte from 0 to 13 overrides the locale choice, and 12 gives pl, which the
            // locale mapping never picks. Any other value keeps the locale language, while V.Lang
            // still takes the raw byte.
            if (bytes[58] == 0) V.Language = "en";
            if (bytes[58] == 1) V.Language = "hu";
            if (bytes[58] == 2) V.Language = "es";
            if (bytes[58] == 3) V.Language = "pt";
            if (bytes[58] == 4) V.Language = "ru";
            if (bytes[58] == 5) V.Language = "de";
            if (bytes[58] == 6) V.Language = "it";
            if (bytes[58] == 7) V.Language = "fr";
            if (bytes[58] == 8) V.Language = "kr";
            if (bytes[58] == 9) V.Language = "jp";
            if (bytes[58] == 10) V.Language = "cz";
            if (bytes[58] == 11) V.Language = "tc";
            if (bytes[58] == 12) V.Language = "pl";
            if (bytes[58] == 13) V.Language = "tr";

            V.Lang = bytes[58];

            StringBuilder builder = new StringBuilder();

            // bytes[69] holds the character count, and the characters start at byte 70, one byte
            // per char.
            for (int index = 0; index < bytes[69]; index++)
            {
                char ch;
                ch = (char) bytes[index + 70];
                builder.append(ch);
            }

            V.ConnectedDevice = builder.toString();

            for (int index = 0; index < 17; index++)
            {
                char ch;
                ch = (char) bytes[index + 110];
            }

            // V.address and V.ConnectedDevice end up empty whatever the file holds.
            V.address = "";
            V.ConnectedDevice = "";

        }

        // V.FL gets the text for V.Language and V.FLD the default text. Failures to open or read
        // either asset are ignored.
        try
        {
            fis = this.getResources().getAssets().open("language/iQSE_lang_" + V.Language + ".txt");
        }
        catch (IOException e) {}

        try
        {
            V.Itmp = fis.read(V.FL);
            fis.close();
        }
        catch (IOException e) {}

        try
        {
            fis = this.getResources().getAssets().open("language/iQSE_lang_def.txt");
        }
        catch (IOException e) {}

        try
        {
            V.Itmp = fis.read(V.FLD);
            fis.close();
        }
        catch (IOException e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Only request code 100, the location request from the access dialog, is handled; the
        // storage request made with 101 is followed up through EnableFile in onResume.
        // V.Permissions becomes true only if every result is granted, which also holds for an
        // empty array, and the counter then jumps to 89.
        switch (requestCode)
        {
            case 100:
            {
                V.Permissions = true;

                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        V.Permissions = false;
                        break;
                    }
                }

                V.Startcounter = 89;

                break;
            }
        }
    }

    /**
     * Sets V.Permissions true only when the GPS provider is on, the listed permissions are granted
     * and no VPN was found. From API 23 it checks fine and coarse location and the Wi-Fi and
     * network state permissions, and below API 26 external storage as well. Below API 23 it checks
     * only coarse location. The != 0 tests compare with PackageManager.PERMISSION_GRANTED, which
     * is 0.
     */
    private void chkaccess()
    {
        V.Permissions = false;

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            V.Permissions = false;
            return;
        }

        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0 ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) != 0 ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) != 0 ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != 0 ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0)
            {
                V.Permissions = false;
                return;
            }

            if(Build.VERSION.SDK_INT < 26)
            {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0 ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != 0)
                {
                    V.Permissions = false;
                    return;
                }
            }
        }
        else
        {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0)
            {
                V.Permissions = false;
                return;
            }
        }

        if(!VPN)
        {
            V.Permissions = true;
        }
    }

    private void buildAlertMessageNoGps() //  "turn on GPS-->OK"
    {
        // Not cancelable, so one of the two buttons must be pressed. Either button lets
        // timerTick stop holding the count at -1.
        allowNoGPS = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        TextView title = new TextView(this);
        title.setText(V.GetString("T0230"));
        title.setPadding(0, 30, 0, 0);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(V.twB);

        builder.setCustomTitle(title);

        builder.setMessage(V.GetString("T2105")).setCancelable(false);

        builder.setPositiveButton(V.GetString("T0232"), (dialog, id) ->
        {
            // Opens the system location settings. EnableGPS makes each later onResume restart the
            // counter at 0 and ends the hold in timerTick.
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            EnableGPS = true;
        });

        builder.setNegativeButton(V.GetString("T0904"), (dialog, id) ->
        {
            // Restarting at 0 with allowNoGPS set lets the count run on to MainView with location
            // off.
            V.Startcounter = 0;
            allowNoGPS = true;
        });

        dialogpos = builder.create();

        dialogpos.show();

        // The window background is made transparent and the title divider, looked up by its
        // platform name, is hidden. The buttons are styled after show(), because getButton returns
        // them only once the dialog is shown.
        Objects.requireNonNull(dialogpos.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        int dividerId = dialogpos.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialogpos.findViewById(dividerId);

        if (titleDivider != null) titleDivider.setBackgroundColor(Color.TRANSPARENT);

        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
    }

    /**
     * Same layout as the GPS dialog. Its positive button requests coarse and fine location with
     * code 100 and starts permissionCountdown.
     */
    private void buildAlertMessageNoGpsAccess()  //  "Allow iQSE to access GPS-->OK"
    {
        // Cleared so that timerTick holds the count at -1 until a button is pressed.
        allowNoGPS = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        TextView title = new TextView(this);
        title.setText(V.GetString("T0227"));
        title.setPadding(0,30,0,0);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(V.twB);

        builder.setCustomTitle(title);

        builder.setMessage(V.GetString("T2102")).setCancelable(false);

        builder.setPositiveButton(V.GetString("T0229"), (dialog, id) ->
        {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},100);

            // If onResume runs before these 100 ticks run out, it opens the app's settings page.
            permissionCountdown = 100;
            EnableGPSAccess = true;
        });

        builder.setNegativeButton(V.GetString("T0904"), (dialog, id) ->
        {
            V.Startcounter = 0;
            allowNoGPS = true;
        });

        dialogpos = builder.create();

        dialogpos.show();

        Objects.requireNonNull(dialogpos.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        int dividerId = dialogpos.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialogpos.findViewById(dividerId);

        if(titleDivider != null) titleDivider.setBackgroundColor(Color.TRANSPARENT);

        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
        dialogpos.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
        dialogpos.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if(hasFocus)
        {
            // Restores a start without GPS that was chosen before focus was lost.
            if(allowNoGPSBefore) allowNoGPS = true;

            // This check runs only after permissionCountdown has cleared isFocused. If permission
            // is still missing, start is allowed without GPS. If permission is granted but GPS is
            // off, the GPS dialog is shown.
            if(!isFocused)
            {
                isFocused = true;

                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    allowNoGPS = true;
                }
                else
                {
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        buildAlertMessageNoGps();
                    }
                }
            }
        }
        else
        {
            // While another window has focus, the GPS hold in timerTick applies again, unless a
            // start without GPS was chosen before.
            allowNoGPSBefore = allowNoGPS;
            allowNoGPS = false;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs on the UI thread once per timer tick and moves V.Startcounter. A run with nothing held
     * goes from 0 to 50, checks storage, jumps to 52, checks VPN at 60, and then climbs to 200,
     * where MainView opens.
     */
    private final Runnable timerTick = new Runnable()
    {
        @Override
        public void run()
        {
            // 1500 or more ends the screen without opening MainView, and onDestroy then stops the
            // timer.
            if(V.Startcounter >= 1500)
            {
                finish();
                return;
            }

            // Counts down the ticks after a location permission request; at 0, the next focus gain
            // rechecks permission and GPS.
            if(permissionCountdown != 0)
            {
                if(--permissionCountdown == 0)
                {
                    isFocused = false;
                }
            }

            // With GPS off or coarse location not granted, the count is held at -1 until the user
            // chooses to start without GPS, goes to location settings, or storage permission has
            // been requested. -1 is not incremented, so only a button or onResume moves it on.
            if ((!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (ActivityCompat.checkSelfPermission(Start.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            {
                if(!allowNoGPS && !allowNoGPSBefore && !EnableFile && !EnableGPS)
                {
                    V.Startcounter = -1;
                }
            }

            if (V.Startcounter < 200)
            {
                if (V.Startcounter != -1) V.Startcounter++;

                // At 50, with both storage permissions missing, the request is made once. The
                // count then swings from 51 back to 50 each tick until a permission is granted or
                // onResume sets 52. If either permission is granted, the count jumps to 52.
                if ((V.Startcounter == 50) || (V.Startcounter == 51))
                {
                    if ((ActivityCompat.checkSelfPermission(Start.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                       (ActivityCompat.checkSelfPermission(Start.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                    {
                        if (V.Startcounter == 50)
                        {
                            List<String> listPermissions = new ArrayList<>();
                            listPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            listPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            ActivityCompat.requestPermissions(Start.this, listPermissions.toArray(new String[0]), 101);
                            EnableFile = true;
                        }
                        else
                        {
                            V.Startcounter = 50;
                        }
                    }
                    else
                    {
                        V.Startcounter = 52;
                    }
                }

                // The VPN check runs once at 60. While VPN is set, 62 goes back to 61, so the
                // count holds until the dialog's button sets 63.
                if(V.Startcounter == 60) CheckVPN();

                if((V.Startcounter == 62) && VPN)
                {
                    V.Startcounter = 61;
                }

            }

            // chkaccess runs just before MainView opens. stopTimer and finish end this screen, and
            // the return skips the progress update below.
            if (V.Startcounter == 200)
            {
                chkaccess();

                V.Startcounter = 501;
                startActivity(Mainintent);
                stopTimer();
                finish();
                return;
            }

            // Values from 1001 to 1499 count down one per tick, and the bar shows the counter
            // minus 1000. For example, 1100 becomes 1099 and shows 99, and it reaches 1000 after
            // 100 ticks.
            if(V.Startcounter > 1000)  //  уменьшаем
            {
                V.Startcounter--;
                StartProgressBar.setProgress(V.Startcounter-1000);           //  вывод на экран
            }
            else
            {
                StartProgressBar.setProgress(V.Startcounter);           //  вывод на экран
            }

            if(V.Startcounter == 1000) //  Проверяем
            {
                // At exactly 1000 the timer stops and the whole process exits.
                stopTimer();
                finish();
                System.exit(0);
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the shared static timer so its task no longer posts to a destroyed screen.
        stopTimer();
        super.onDestroy();
    }

    /**
     * Cancels and discards the static timer. Nulling it lets the next onCreate make a fresh one,
     * and a second call does nothing.
     */
    private void stopTimer()
    {
        if (StartTimer != null)
        {
            StartTimer.cancel();
            StartTimer.purge();
            StartTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        // Asks Play for update info on each resume. When an immediate update is available, the
        // update flow starts with request code 1000 and the counter goes to 1500, so the next tick
        // finishes the screen. The listener runs when the info arrives, separately from the steps
        // below.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
            appUpdateInfo ->
            {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                {
                    try
                    {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                                this,
                            1000);

                        V.Startcounter = 1500;
                    }
                    catch (IntentSender.SendIntentException e) {}
                }
            });

        // A return from the app settings page opened below is handled like a return from the
        // access dialog.
        if(PermissionBack)
        {
            EnableGPSAccess = true;
            PermissionBack = false;
        }

        // Later steps override earlier ones: with EnableGPS and EnableFile both set, the counter
        // ends at 52, not 0.
        if(EnableGPS) V.Startcounter = 0;

        if(EnableGPSAccess)
        {
            V.Startcounter = 0;

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                allowNoGPS = true;
            }
        }

        // A resume while permissionCountdown is still running opens this app's details page in the
        // system settings. The next resume handles that return through PermissionBack.
        if(permissionCountdown != 0)
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

            PermissionBack = true;
        }

        if(EnableFile)
        {
            V.Startcounter = 52;
        }

        super.onResume();
    }

    /**
     * Uses the per-type network query for TYPE_VPN, and a null result counts as no VPN. When a VPN
     * is connected or connecting, a one-button dialog is shown whose button sets the counter to
     * 63, past the hold at 61 to 62. VPN stays true, so chkaccess later leaves V.Permissions
     * false.
     */
    private void CheckVPN()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        VPN  = false;
        if (netInfo != null)
        {
            VPN = netInfo.isConnectedOrConnecting();
        }

        if(VPN)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

            TextView title = new TextView(this);
            title.setText(V.GetString("T2501"));
            title.setPadding(0, 30, 0, 0);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            title.setTextSize(18);
            title.setTypeface(V.twB);

            builder.setCustomTitle(title);

            builder.setMessage(V.GetString("T2106")).setCancelable(false);

            builder.setPositiveButton(V.GetString("T0214"), (dialog, id) ->
            {
                V.Startcounter = 63;
            });

            dialogVPN = builder.create();

            dialogVPN.show();

            Objects.requireNonNull(dialogVPN.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            int dividerId = dialogVPN.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = dialogVPN.findViewById(dividerId);

            if(titleDivider != null) titleDivider.setBackgroundColor(Color.TRANSPARENT);

            dialogVPN.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
            dialogVPN.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
            dialogVPN.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
            dialogVPN.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
        }
    }

    /**
     * TimerTask runs on the Timer thread, and timerTick touches views, so it is posted to the UI
     * thread.
     */
    private void timerMethod()
    {
        this.runOnUiThread(timerTick);
    }

}
