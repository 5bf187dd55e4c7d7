/*
 * Main screen of an Android app that talks over UDP to a device reached through WiFi, showing its
 * live readings and settings on a left page and a grid of menu tiles on a right page that the user
 * swipes or toggles between. onCreate opens a UDP socket on port 10006, starts a sender and a
 * listener thread, and posts two Handler loops on the UI thread. mainTimer watches the WiFi SSID
 * to connect or drop, acts on the latest reply through CheckInData and queues the next request
 * according to V.WantData. animeTimer keeps the screen on while connected, enables the
 * connection-only tiles and plays the WiFi icon animation. Packets are only placed in the shared
 * V.Sd buffer by Write, settings live in static fields of V and are packed into the 97-byte
 * V.dataArray by CalcUpload before an upload, and a per-MAC PIN file and a settings file written
 * on finish keep state between runs.
 */
package com.lorrorio.iQSE_W;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Objects;

public class MainView extends AppCompatActivity {

    /**
     * Only gates the hidden long-press upgrade on MainHWID; it is not set anywhere in this class.
     */
    public static boolean EnableInternalUpgrade;
    /**
     * Raised when an upgrade request is sent, from the version dialog or the MainHWID long press,
     * and cleared by the OK button of the upgrade-finished dialog; while it is true GetPin does
     * nothing.
     */
    public static boolean NowUpgrade;
    /**
     * Ticks of mainTimer since the last SSID check; reset at each check and while the progress
     * dialog is open, and a check runs once it passes 25.
     */
    public static int tmr1;
    private Handler mHandler;
    private Handler mHandlerAnime;
    /**
     * Positive button of whichever of the PIN, top-RPM or output-time dialogs was shown last; the
     * three text watchers enable or disable it, so it must be reassigned before a dialog's box is
     * edited.
     */
    public Button PosBtn;
    Intent ToastActivity;
    Intent ProgressDial;
    Intent Wizard;
    Intent Upgradeintent;
    Intent Aboutintent;
    Intent Bypassintent;
    Intent RPMSetupintent;
    Intent SensorSetupintent;
    Intent OpenSaveintent;
    Intent COTintent;
    Intent Securityintent;
    Intent Languageintent;
    Intent ResetToDefaultintent;
    Intent ConnectActivity;
    TextView MainAppVer;
    TextView MainHWID;
    TextView MainSecurity;
    TextView MainMACAddress;
    TextView MainSensorValue;
    TextView MainEngineSpeed;
    TextView MainBypassMode;
    TextView MainPPR;
    TextView MainFirstRPM;
    TextView MainLastRPM;
    TextView MainSensorType;
    TextView MainSensorThreshold;
    TextView MainCOD;
    TextView MainCOTs;
    TextView iVCustom3;
    LinearLayout customPanel1;
    LinearLayout outputTimePanel;
    LinearLayout WiFiButtonLayout;
    ImageButton WiFiImage;
    LinearLayout LRPM;
    /**
     * Started in onCreate and interrupted in exit() shortly before the socket is closed.
     */
    private Thread UDPRead, UDPWrite;
    /**
     * 0 while the left page (scrollX 0) is shown, 1 for the right page (scrollX equal to width);
     * every toggle path keeps it in step with the scroll position and the menu icon.
     */
    private int Page;
    ImageButton MenuButton;
    LinearLayout MenuButtonLayout;
    private HorizontalScrollView MainScroll;
    LinearLayout HeadWindow;
    LinearLayout LeftWindow;
    LinearLayout RightWindow;
    ImageView SetupWizardImage;
    TextView SetupWizardText;
    ImageView BypassImage;
    TextView BypassText;
    ImageView OpenSaveImage;
    TextView OpenSaveText;
    ImageView RPMImage;
    TextView RPMText;
    ImageView SensorImage;
    TextView SensorText;
    ImageView CUTImage;
    TextView CUTText;
    ImageView SecurityImage;
    TextView SecurityText;
    ImageView LanguageImage;
    TextView LanguageText;
    ImageView ResetImage;
    TextView ResetText;
    ImageView AboutImage;
    TextView AboutText;
    ImageView FAQImage;
    TextView FAQText;
    ImageView TroubleImage;
    TextView TroubleText;
    AlertDialog.Builder StartLRPDialog;
    AlertDialog.Builder StartOTDialog;
    AlertDialog dialogPIN = null;
    AlertDialog dialogLRPStart = null;
    AlertDialog dialogOTStart = null;

    /**
     * Index 0 is never used: the four digits sit in 1..4 because Write copies payloads from index
     * 1; a zero or unreadable PIN is held as four 0xFF bytes.
     */
    byte[] _PIN = new byte[5];
    /**
     * Byte 1 holds the WiFi name length and bytes 2 onward its characters; Write sends bytes 1..9
     * of it.
     */
    byte[] _Suff = new byte[11];

    private int width;
    /**
     * Direction of the last move sample, 1 for leftward or still and -1 for rightward; a change of
     * direction restarts the swipe measurement.
     */
    private int Moving;
    /**
     * LastPos is where the current swipe is measured from, 0 meaning unset; LastPos2 is the
     * previous move sample and Move the signed distance at lift.
     */
    private float LastPos, LastPos2, Move;

    /**
     * Firmware version offered as an upgrade; CheckInData compares the parsed V.Ver with it and
     * prints it digit by digit, so it must keep three digits (119 shows as 1.1.9).
     */
    public int DefaultVer = 119;
    /**
     * Versions below this get neither the upgrade offer nor the too-new warning.
     */
    public int MinDefVer = 100;

    /**
     * Cleared whenever a tile opens another screen; onResume sets it again.
     */
    public static boolean MainScreen = true;
    public static int Anime;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so animeTimer changes the window flags only when
     * V.Connected changes.
     */
    public static boolean isScreenOn;
    /**
     * True while the upgrade or version-error dialog is up; mainTimer then holds back reading and
     * sending, and CheckInData skips both GetPin and the version dialogs.
     */
    public static boolean isShowDialog;
    /**
     * When false, mainTimer stops checking the SSID, so neither a new connection nor a drop is
     * detected; declining the upgrade and a too-new firmware both clear it until onCreate sets it
     * again.
     */
    public static boolean Wantreconnect = true;
    /**
     * Blocks the touch handlers of the tiles that check it; Language, About, FAQ and
     * Troubleshooting ignore it.
     */
    public static boolean DisableButtons;
    /**
     * Set once the PIN prompt has been failed out, so the lockout message appears only once.
     */
    public static boolean DisableConnection;
    public static boolean isReceiver;
    public static boolean ErrorVer;
    /**
     * Tracks whether the connected-state UI was set up, so Disconnected resets the tile images and
     * address fields only once per connection.
     */
    public static boolean isConnected;
    /**
     * Count of consecutive sensor replies at the 100 ceiling; 255 latches it after the warning at
     * 40 until a lower reading resets it.
     */
    private int QSSError = 0;
    /**
     * Hold counter for the peak sensor display: 6 right after a new peak, counting down to 0
     * before the display follows the live value.
     */
    private int MaxChk;
    /**
     * Number 1..12 of the menu tile currently pressed, or 0; each tile reacts only to a press it
     * claimed itself, so two fingers cannot open two screens.
     */
    private int selectedwindow = 0;
    public static boolean CustomFirmware;
    /**
     * Retries after an upload error reply; once it reaches three, further errors only show a
     * toast.
     */
    private int TryWrite = 0;
    /**
     * Text size in sp handed to the Style batches; onWindowFocusChanged searches a fitting value
     * for each group.
     */
    public static int sizes;
    /**
     * Two-byte request header: byte 0 is 0x23 for polls and 0x19 for the upgrade request, byte 1
     * selects the request.
     */
    public static byte[] SendDefData = new byte[20];
    /**
     * Access attempts for the current connection: 0..1 resend the stored PIN, 2..5 prompt the
     * user, 6 gives up; reset by Disconnected, by uploads (WantData 4) and by the 0x88 request
     * (WantData 7).
     */
    public static int TryGetPin;

    /**
     * Static so the watcher and button lambdas can reach them; GetPin declares its own local box
     * instead.
     */
    public static EditText textBox, textBoxOT;
    /**
     * Set by Style when a text does not fit its view; callers clear it before each size search.
     */
    public static boolean ToHigh;

    //--- App Start/Stop ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView for it to take
        // effect.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);

        // Starting size for the Style batches until onWindowFocusChanged fits real sizes;
        // V.ChangeSize below asks for that fit.
        sizes = 20;

        // V's static fields outlive an activity instance within the same process, so the upgrade,
        // wizard and dialog state is reset here on every create.
        V.AccessOK = 1;
        V.StartUpgrade = 0;
        V.RunUpgrade = false;
        isShowDialog = false;
        MainScreen = true;
        Wantreconnect = true;
        V.FinishUpgrade = 0;
        V.ChangeSize = true;
        V.Wizard = 0;

        QSSError = 0;
        isScreenOn = false;
        isReceiver = false;
        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        ConnectActivity = new Intent(this, ConnectActivity.class);
        ToastActivity = new Intent(this, ToastMsg.class);

        V.AppVer = pInfo.versionName;

        // A zero first kill-table entry is taken as the sign that nothing has filled the settings
        // yet, so LoadDefaults installs the default values and data image.
        if (V.KillTable[0] == 0) LoadDefaults();

        // Order matters: buttons() finds the tile views, labels() the value views that
        // changetexts() writes into, and Disconnected() uses the tile images found by buttons().
        buttons();
        labels();
        changetexts();
        Disconnected();

        // mainTimer reads the SSID, BSSID and IP address through this manager.
        V.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Stays null until mainTimer resolves the device address from the phone's own IP.
        V.serverAddr = null;

        try {
            // Fixed local port 10006, and each receive on the socket waits at most 100 ms; if
            // creation fails the exception is swallowed and V.udpSocket keeps its previous value.
            V.udpSocket = new DatagramSocket(10006);
            V.udpSocket.setSoTimeout(100);
            V.udpSocket.setReuseAddress(true);
        } catch (SocketException ignored) {}

        //--- Bind the socket to the WiFi network ---
        if (!V.BindOK) {
            // Disconnected() above has just cleared V.BindOK, so the callback is registered on
            // every create; it binds the socket once a WiFi network with a matching SSID becomes
            // available.
            MyNetworkCallbackListener nc = new MyNetworkCallbackListener();
            NetworkRequest nr = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(nr, nc);
        }

        // Both threads stay alive until exit() interrupts them.
        UDPWrite = new Thread(new ClientSend());
        UDPWrite.start();
        UDPRead = new Thread(new ClientListen());
        UDPRead.start();

        //--- Timer 1 ---
        mHandler = new Handler();
        // post runs the first tick on a later pass of the main loop; from then on mainTimer
        // reschedules itself.
        this.mHandler.post(mainTimer);

        //--- Timer 2 ---
        mHandlerAnime = new Handler();
        // animeTimer reschedules itself every 150 ms.
        this.mHandlerAnime.post(animeTimer);

        // CalcUpload packs this value into bits 3 and 4 of data byte 1.
        V.ChangedFilterType = 1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Re-finds and recolours the value views each time the activity becomes visible, such as
        // on return from a settings screen.
        labels();
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        // Marks this screen as being in front again after a tile's screen closes.
        MainScreen = true;
        super.onResume();
    }

    //--- Buttons ---

    private void buttons() {

        /*--- Get width ---*/
        Display d = getWindowManager().getDefaultDisplay();
        Point pos = new Point();
        d.getSize(pos);
        // Full screen width in pixels; it is both the width of each page and the scrollX of the
        // right page.
        width = pos.x;

        /*--- Intents ---*/
        Aboutintent = new Intent(this, AboutView.class);
        ResetToDefaultintent = new Intent(this, ResetToDefaultView.class);
        Securityintent = new Intent(this, SecurityView.class);
        Languageintent = new Intent(this, LanguageView.class);
        OpenSaveintent = new Intent(this, OpenSaveView.class);
        Bypassintent = new Intent(this, BypassModeView.class);
        RPMSetupintent = new Intent(this, RPMSetupView.class);
        SensorSetupintent = new Intent(this, SensorSetupView.class);
        COTintent = new Intent(this, COTView.class);
        Upgradeintent = new Intent(this, UpgradeView.class);
        ProgressDial = new Intent(this, ProgressDialogView.class);
        Wizard = new Intent(this, WizardView.class);

        /*--- Layout finder ---*/
        HeadWindow = findViewById(R.id.HeadWindow);
        LeftWindow = findViewById(R.id.LeftWindow);
        RightWindow = findViewById(R.id.RightWindow);

        customPanel1 = findViewById(R.id.cV1);
        outputTimePanel = findViewById(R.id.cV2);
        iVCustom3 = findViewById(R.id.iVCustom3);

        /*--- Slider ---*/
        MainScroll = findViewById(R.id.MainScroll);
        MainScroll.setHorizontalScrollBarEnabled(false);
        // Snaps the HorizontalScrollView to one of the two pages instead of letting it rest in
        // between.
        MainScroll.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Start of the swipe distance.
                    LastPos = event.getX();

                    break;

                case MotionEvent.ACTION_UP:

                    // Positive when the finger moved left. Example: down at 300 and lift at 200
                    // gives 100, which flips page 0 to page 1; a lift at 280 gives 20 and snaps
                    // back.
                    Move = LastPos - event.getX();

                    ObjectAnimator objectAnimator;

                    // A swipe must go beyond 50 px toward the other page; otherwise the animator
                    // returns to the current page.
                    if (Page == 0) {
                        objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
                        if (Move > 50) {
                            Page = 1;
                            objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
                        }
                    } else {
                        objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
                        if (Move < -50) {
                            Page = 0;
                            objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
                        }
                    }
                    objectAnimator.setDuration(200);
                    objectAnimator.start();

                    if (Page == 0) MenuButton.setBackgroundResource(R.drawable.menu_a);
                    else MenuButton.setBackgroundResource(R.drawable.menu_b);

                    LastPos = 0;

                    // Returning true keeps the scroll view's own handling of the lift, such as a
                    // fling, from running after the snap starts.
                    return true;

                case MotionEvent.ACTION_MOVE:

                    // When the finger turns back against the previous direction, LastPos is zeroed
                    // so the distance restarts from the turning point.
                    if (Moving == 1) {
                        if (LastPos2 - event.getX() < 0) LastPos = 0;
                    }

                    if (Moving == -1) {
                        if (LastPos2 - event.getX() > 0) LastPos = 0;
                    }

                    // A zero delta counts as moving left.
                    if (LastPos2 - event.getX() < 0) Moving = -1;
                    else Moving = 1;

                    LastPos2 = event.getX();

                    // Re-anchors after a reset, so only the last leg of a back-and-forth drag
                    // counts toward the page change.
                    if (LastPos == 0) {
                        LastPos = event.getX();
                    }

                    break;
            }

            // Other events fall through to the scroll view so it still follows the finger.
            return false;
        });

        /*--- Menu Button Layout ---*/
        MenuButtonLayout = findViewById(R.id.MenuButtonLayout);
        // Tapping the menu area toggles pages; going back to page 0 refreshes labels and texts
        // first so the values are current when they come into view.
        MenuButtonLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ObjectAnimator objectAnimator;

                if (Page == 0) {
                    Page = 1;
                    objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
                    MenuButton.setBackgroundResource(R.drawable.menu_b);
                } else {
                    Page = 0;
                    labels();
                    changetexts();
                    objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
                    MenuButton.setBackgroundResource(R.drawable.menu_a);
                }
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
            return false;
        });

        /*--- Menu Button Icon ---*/
        MenuButton = findViewById(R.id.MenuButton);
        // Page keeps its value when buttons() runs, so the icon matches the page already shown.
        if (Page == 0)
            MenuButton.setBackgroundResource(R.drawable.menu_a);
        else
            MenuButton.setBackgroundResource(R.drawable.menu_b);

        // Same toggle as the menu area, on the icon itself.
        MenuButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ObjectAnimator objectAnimator;

                if (Page == 0) {
                    Page = 1;
                    objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
                    MenuButton.setBackgroundResource(R.drawable.menu_b);
                } else {
                    Page = 0;
                    labels();
                    changetexts();
                    objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
                    MenuButton.setBackgroundResource(R.drawable.menu_a);
                }
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
            return false;
        });

        /*--- Wifi Layout ---*/
        WiFiButtonLayout = findViewById(R.id.WiFiButtonLayout);
        // The DOWN event is turned into CANCEL before returning false, so the layout's own press
        // handling only sees a cancel; from API 29 ToastActivity opens instead of ConnectActivity.
        WiFiButtonLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                event.setAction(MotionEvent.ACTION_CANCEL);
                if (V.Permissions) {
                    if (Build.VERSION.SDK_INT >= 29) startActivity(ToastActivity);
                    else startActivity(ConnectActivity);
                } else MsgPerm();
            }
            return false;
        });

        /*--- WiFi Image Icon ---*/
        WiFiImage = findViewById(R.id.WiFiImage);
        WiFiImage.setBackgroundResource(R.drawable.wifi_0);
        // Behaves exactly like the WiFi layout above.
        WiFiImage.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                event.setAction(MotionEvent.ACTION_CANCEL);
                if (V.Permissions) {
                    if (Build.VERSION.SDK_INT >= 29) startActivity(ToastActivity);
                    else startActivity(ConnectActivity);
                } else MsgPerm();
            }
            return false;
        });

        /*--- Setup Wizard ---*/
        SetupWizardText = findViewById(R.id.SetupWizardText);
        SetupWizardText.setTextColor(Color.WHITE);

        // Drawn with the _c image and disabled until animeTimer sees a connection; a disabled
        // view's touch listener is not called, so the tile is inert until then.
        SetupWizardImage = findViewById(R.id.SetupWizardImage);
        SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_c);
        SetupWizardImage.setEnabled(false);

        // Every tile follows this pattern: DOWN claims selectedwindow if it is free and
        // highlights, CANCEL releases, UP clears the highlight and opens the screen only if this
        // tile still owns the press.
        SetupWizardImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 1;
                SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_b);
                SetupWizardText.setTextColor(Color.YELLOW);
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
                SetupWizardText.setTextColor(Color.WHITE);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
                SetupWizardText.setTextColor(Color.WHITE);
                // A lift without a matching press, or after another tile took the press, does
                // nothing.
                if (selectedwindow != 1) return false;
                selectedwindow = 0;
                // The wizard opens only while connected; otherwise the press is simply released.
                if (V.Connected) {
                    V.Wizard = 1;
                    startActivity(Wizard);
                    MainScreen = false;
                }
            }
            return false;
        });

        /*--- Bypass Mode ---*/
        BypassText = findViewById(R.id.BypassText);
        BypassText.setTextColor(Color.WHITE);

        BypassImage = findViewById(R.id.BypassImage);
        BypassImage.setBackgroundResource(R.drawable.bypass_c);
        BypassImage.setEnabled(false);
        BypassImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 2;
                BypassImage.setBackgroundResource(R.drawable.bypass_b);
                BypassText.setTextColor(Color.YELLOW);

            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                BypassImage.setBackgroundResource(R.drawable.bypass_a);
                BypassText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                BypassImage.setBackgroundResource(R.drawable.bypass_a);
                BypassText.setTextColor(Color.WHITE);

                if (selectedwindow != 2) return false;
                selectedwindow = 0;
                // Like the wizard, bypass mode opens only while connected.
                if (V.Connected) {
                    startActivity(Bypassintent);
                    MainScreen = false;
                }
            }
            return false;
        });

        /*--- Open/Save ---*/
        OpenSaveText = findViewById(R.id.OpenSaveText);
        OpenSaveText.setTextColor(Color.WHITE);

        OpenSaveImage = findViewById(R.id.OpenSaveImage);
        // Open/Save needs no connection, so it starts enabled with its normal image.
        OpenSaveImage.setBackgroundResource(R.drawable.open_a);
        OpenSaveImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 3;
                OpenSaveImage.setBackgroundResource(R.drawable.open_b);
                OpenSaveText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                OpenSaveImage.setBackgroundResource(R.drawable.open_a);
                OpenSaveText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                OpenSaveImage.setBackgroundResource(R.drawable.open_a);
                OpenSaveText.setTextColor(Color.WHITE);

                if (selectedwindow != 3) return false;
                selectedwindow = 0;
                startActivity(OpenSaveintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- RPM Setup ---*/
        RPMText = findViewById(R.id.RPMText);
        RPMText.setTextColor(Color.WHITE);

        RPMImage = findViewById(R.id.RPMImage);
        RPMImage.setBackgroundResource(R.drawable.rpm_a);
        RPMImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 4;
                RPMImage.setBackgroundResource(R.drawable.rpm_b);
                RPMText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                RPMImage.setBackgroundResource(R.drawable.rpm_a);
                RPMText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                RPMImage.setBackgroundResource(R.drawable.rpm_a);
                RPMText.setTextColor(Color.WHITE);

                if (selectedwindow != 4) return false;
                selectedwindow = 0;
                // Opens without a connection check, unlike the wizard and bypass tiles.
                startActivity(RPMSetupintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- Sensor Setup ---*/
        SensorText = findViewById(R.id.SensorText);
        SensorText.setTextColor(Color.WHITE);

        SensorImage = findViewById(R.id.SensorImage);
        SensorImage.setBackgroundResource(R.drawable.sensor_a);
        SensorImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 5;
                SensorImage.setBackgroundResource(R.drawable.sensor_b);
                SensorText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                SensorImage.setBackgroundResource(R.drawable.sensor_a);
                SensorText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                SensorImage.setBackgroundResource(R.drawable.sensor_a);
                SensorText.setTextColor(Color.WHITE);

                if (selectedwindow != 5) return false;
                selectedwindow = 0;
                startActivity(SensorSetupintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- COT Setup ---*/
        CUTText = findViewById(R.id.CUTText);
        CUTText.setTextColor(Color.WHITE);

        CUTImage = findViewById(R.id.CUTImage);
        CUTImage.setBackgroundResource(R.drawable.cot_a);
        CUTImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 6;
                CUTImage.setBackgroundResource(R.drawable.cot_b);
                CUTText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                CUTImage.setBackgroundResource(R.drawable.cot_a);
                CUTText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CUTImage.setBackgroundResource(R.drawable.cot_a);
                CUTText.setTextColor(Color.WHITE);

                if (selectedwindow != 6) return false;
                selectedwindow = 0;
                startActivity(COTintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- Security ---*/
        SecurityText = findViewById(R.id.SecurityText);
        SecurityText.setTextColor(Color.WHITE);

        SecurityImage = findViewById(R.id.SecurityImage);
        // Disabled together with the wizard and bypass tiles until connected, but once enabled it
        // opens without checking V.Connected.
        SecurityImage.setBackgroundResource(R.drawable.security_c);
        SecurityImage.setEnabled(false);
        SecurityImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 7;
                SecurityImage.setBackgroundResource(R.drawable.security_b);
                SecurityText.setTextColor(Color.YELLOW);
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                SecurityImage.setBackgroundResource(R.drawable.security_a);
                SecurityText.setTextColor(Color.WHITE);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                SecurityImage.setBackgroundResource(R.drawable.security_a);
                SecurityText.setTextColor(Color.WHITE);

                if (selectedwindow != 7) return false;
                selectedwindow = 0;
                startActivity(Securityintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- Language ---*/
        LanguageText = findViewById(R.id.LanguageText);
        LanguageText.setTextColor(Color.WHITE);

        LanguageImage = findViewById(R.id.LanguageImage);
        LanguageImage.setBackgroundResource(R.drawable.language_a);
        // Language ignores DisableButtons, so it can be changed while other tiles are blocked.
        LanguageImage.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 8;
                LanguageImage.setBackgroundResource(R.drawable.language_b);
                LanguageText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                LanguageImage.setBackgroundResource(R.drawable.language_a);
                LanguageText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                LanguageImage.setBackgroundResource(R.drawable.language_a);
                LanguageText.setTextColor(Color.WHITE);

                if (selectedwindow != 8) return false;
                selectedwindow = 0;
                startActivity(Languageintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- Reset ---*/
        ResetText = findViewById(R.id.ResetText);
        ResetText.setTextColor(Color.WHITE);

        ResetImage = findViewById(R.id.ResetImage);
        ResetImage.setBackgroundResource(R.drawable.reset_a);
        ResetImage.setOnTouchListener((v, event) -> {
            if (DisableButtons) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 9;
                ResetImage.setBackgroundResource(R.drawable.reset_b);
                ResetText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                ResetImage.setBackgroundResource(R.drawable.reset_a);
                ResetText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ResetImage.setBackgroundResource(R.drawable.reset_a);
                ResetText.setTextColor(Color.WHITE);

                if (selectedwindow != 9) return false;
                selectedwindow = 0;
                startActivity(ResetToDefaultintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- About ---*/
        AboutText = findViewById(R.id.AboutText);
        AboutText.setTextColor(Color.WHITE);

        AboutImage = findViewById(R.id.AboutImage);
        AboutImage.setBackgroundResource(R.drawable.about_a);
        AboutImage.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 10;
                AboutImage.setBackgroundResource(R.drawable.about_b);
                AboutText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                AboutImage.setBackgroundResource(R.drawable.about_a);
                AboutText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                AboutImage.setBackgroundResource(R.drawable.about_a);
                AboutText.setTextColor(Color.WHITE);

                if (selectedwindow != 10) return false;
                selectedwindow = 0;
                startActivity(Aboutintent);
                MainScreen = false;
            }
            return false;
        });

        /*--- FAQ ---*/
        FAQText = findViewById(R.id.FAQText);
        FAQText.setTextColor(Color.WHITE);

        FAQImage = findViewById(R.id.FAQImage);
        FAQImage.setBackgroundResource(R.drawable.help_a);
        FAQImage.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 11;
                FAQImage.setBackgroundResource(R.drawable.help_b);
                FAQText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                FAQImage.setBackgroundResource(R.drawable.help_a);
                FAQText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FAQImage.setBackgroundResource(R.drawable.help_a);
                FAQText.setTextColor(Color.WHITE);

                if (selectedwindow != 11) return false;
                selectedwindow = 0;
                // The FAQ address comes from the string table; resolveActivity returns null when
                // no app can view it, and then nothing opens.
                Intent faqintent = new Intent(Intent.ACTION_VIEW, Uri.parse(V.GetString("T0221")));
                faqintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getPackageManager().resolveActivity(faqintent, 0) != null) startActivity(faqintent);

                // MainScreen is cleared even when no viewer was found.
                MainScreen = false;
            }
            return false;
        });


        /*--- Troubleshooting ---*/
        TroubleText = findViewById(R.id.TroubleText);
        TroubleText.setTextColor(Color.WHITE);

        TroubleImage = findViewById(R.id.TroubleImage);
        TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
        TroubleImage.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (selectedwindow != 0) return false;
                selectedwindow = 12;
                TroubleImage.setBackgroundResource(R.drawable.troubleshoot_b);
                TroubleText.setTextColor(Color.YELLOW);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedwindow = 0;
                TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
                TroubleText.setTextColor(Color.WHITE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
                TroubleText.setTextColor(Color.WHITE);

                if (selectedwindow != 12) return false;
                selectedwindow = 0;

                // Same as FAQ, with the troubleshooting address.
                Intent faqintent = new Intent(Intent.ACTION_VIEW, Uri.parse(V.GetString("T0222")));
                faqintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getPackageManager().resolveActivity(faqintent, 0) != null) startActivity(faqintent);

                MainScreen = false;
            }
            return false;
        });

        /*--- Manual RPM Setting ---*/
        StartLRPDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        /*--- Dialog title ---*/
        TextView RPMtitleView = new TextView(MainView.this);
        RPMtitleView.setText(V.GetString("T0404"));
        RPMtitleView.setPadding(0, 30, 0, 20);
        RPMtitleView.setGravity(Gravity.CENTER);
        RPMtitleView.setTextColor(Color.BLACK);
        RPMtitleView.setTextSize(18);
        RPMtitleView.setTypeface(V.twB);

        /*--- Dialog message ---*/
        StartLRPDialog.setCustomTitle(RPMtitleView);
        StartLRPDialog.setMessage(V.GetString("T1512"));
        StartLRPDialog.setCancelable(true);

        /*--- Input text ---*/
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        // A 400 px wide input box centred by the vertical layout.
        LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayout.setMargins(0, 0, 0, 0);

        textBox = new EditText(this);
        textBox.setGravity(Gravity.CENTER);
        textBox.setTypeface(V.twR);
        // Digits only, so parseInt in the watcher never sees a sign or separator.
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);

        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Needs two to nine digits and a value strictly between MinRPM + 1000 and 20000;
                // with MinRPM 3000 that is 4001..19999. PosBtn is the positive button of whichever
                // of the three dialogs was shown last.
                if (textBox.length() > 1 && textBox.length() < 10) {
                    int NewRPM = Integer.parseInt(textBox.getText().toString());
                    if ((NewRPM > V.MinRPM + 1000) && (NewRPM < 20000)) {
                        PosBtn.setEnabled(true);
                        dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    } else {
                        PosBtn.setEnabled(false);
                        dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                    }
                } else {
                    PosBtn.setEnabled(false);
                    dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                }
            }
        });

        linearLayout.addView(textBox, textViewLayout);
        StartLRPDialog.setView(linearLayout);

        StartLRPDialog.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
            // Rounded to the nearest 50: 12337 + 25 = 12362, /50 = 247, *50 = 12350; WantData 4
            // then uploads it with a recalculated RPM table.
            V.MaxRPM = Integer.parseInt(textBox.getText().toString());
            V.MaxRPM = V.MaxRPM+25;
            V.MaxRPM = V.MaxRPM/50;
            V.MaxRPM = V.MaxRPM*50;
            MainLastRPM.setText("" + V.MaxRPM);
            V.WantData = 4;
            dialog.cancel();
        });

        StartLRPDialog.setNegativeButton(V.GetString("T0904"), (dialog, which) -> dialog.cancel());

        // Created up front so the long-press handler and the watcher can reach its buttons; hide
        // keeps it off screen until then.
        dialogLRPStart = StartLRPDialog.create();
        dialogLRPStart.hide();

        LRPM = findViewById(R.id.LRPM);
        LRPM.setOnLongClickListener(view -> {
            // Offered only while the device reports custom mode, which CheckInData copies into
            // CustomFirmware.
            if (CustomFirmware) {
                dialogLRPStart.show();
                // Styling and getButton must follow show(), since an AlertDialog's buttons exist
                // only once it has been shown.
                Objects.requireNonNull(dialogLRPStart.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                View divider = dialogLRPStart.findViewById(dialogLRPStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (divider != null) { divider.setBackgroundColor(Color.TRANSPARENT); }

                dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                dialogLRPStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialogLRPStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialogLRPStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialogLRPStart.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

                // PosBtn must point at this dialog's button before setText below fires the
                // watcher.
                PosBtn = dialogLRPStart.getButton(DialogInterface.BUTTON_POSITIVE);
                PosBtn.setEnabled(false);

                textBox.requestFocus();
                // Clearing the box fires afterTextChanged, which disables the button again for the
                // empty box; the hint shows the current top RPM.
                textBox.setText("");
                textBox.setHint("" + V.MaxRPM);

                Objects.requireNonNull(dialogLRPStart.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                TextView dialogText = dialogLRPStart.findViewById(android.R.id.message);
                if (dialogText != null) {
                    dialogText.setGravity(Gravity.CENTER);
                    dialogText.setTextSize(16);
                    dialogText.setTypeface(V.twR);
                }
            }
            return false;
        });

        /*--- Output time Setting ---*/
        StartOTDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        /*--- Dialog title ---*/
        TextView OTtitleView = new TextView(MainView.this);
        OTtitleView.setText("OUTPUT SETUP");
        OTtitleView.setPadding(0, 30, 0, 20);
        OTtitleView.setGravity(Gravity.CENTER);
        OTtitleView.setTextColor(Color.BLACK);
        OTtitleView.setTextSize(18);
        OTtitleView.setTypeface(V.twB);

        /*--- Dialog message ---*/
        StartOTDialog.setCustomTitle(OTtitleView);
        StartOTDialog.setMessage("Setting the OUTPUT TIME");
        StartOTDialog.setCancelable(true);

        /*--- Input text ---*/
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cll = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT);
        cll.setMargins(0, 0, 0, 0);

        textBoxOT = new EditText(this);
        textBoxOT.setGravity(Gravity.CENTER);
        textBoxOT.setTypeface(V.twR);
        textBoxOT.setInputType(InputType.TYPE_CLASS_NUMBER);

        textBoxOT.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Accepts 0..500, in at most nine digits. TYPE_CLASS_NUMBER without the signed flag
                // does not allow a minus sign to be typed.
                if (textBoxOT.length() > 0 && textBoxOT.length() < 10) {
                    int NewOT = Integer.parseInt(textBoxOT.getText().toString());
                    if ((NewOT > 500) || (NewOT < 0)){
                        PosBtn.setEnabled(false);
                        dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                    } else {
                        PosBtn.setEnabled(true);
                        dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    }
                } else {
                    PosBtn.setEnabled(false);
                    dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                }
            }
        });

        ll.addView(textBoxOT, cll);
        StartOTDialog.setView(ll);

        StartOTDialog.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
            // Rounded to the nearest 10: 237 + 5 = 242, /10 = 24, *10 = 240; entries 0..4 become 0
            // and 496..500 become 500, shown as Disabled and Unlimited.
            V.OT = Integer.parseInt(textBoxOT.getText().toString());
            V.OT = V.OT+5;
            V.OT = V.OT/10;
            V.OT = V.OT*10;
            if (V.OT==0) iVCustom3.setText("Disabled");
            else if (V.OT==500) iVCustom3.setText("Unlimited");
            else iVCustom3.setText(V.OT + " " + V.GetString("T0213"));
            V.WantData = 4;
            dialog.cancel();
        });

        StartOTDialog.setNegativeButton(V.GetString("T0904"), (dialog, which) -> dialog.cancel());

        dialogOTStart = StartOTDialog.create();
        dialogOTStart.hide();

        // Long press on the output-time row, only in custom mode, with the same show-then-style
        // order as the top-RPM dialog.
        outputTimePanel.setOnLongClickListener(view -> {
            if (CustomFirmware) {
                dialogOTStart.show();
                Objects.requireNonNull(dialogOTStart.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                View divider = dialogOTStart.findViewById(dialogOTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (divider != null) { divider.setBackgroundColor(Color.TRANSPARENT); }

                dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                dialogOTStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialogOTStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialogOTStart.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialogOTStart.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

                PosBtn = dialogOTStart.getButton(DialogInterface.BUTTON_POSITIVE);
                PosBtn.setEnabled(false);

                textBoxOT.requestFocus();
                textBoxOT.setText("");
                textBoxOT.setHint("0 - 500");

                Objects.requireNonNull(dialogOTStart.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                TextView dialogText = dialogOTStart.findViewById(android.R.id.message);
                if (dialogText != null) {
                    dialogText.setGravity(Gravity.CENTER);
                    dialogText.setTextSize(16);
                    dialogText.setTypeface(V.twR);
                }
            }
            return false;
        });

        //--- App version ---
        MainAppVer = findViewById(R.id.MainAppVer);
        MainAppVer.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainAppVer.setText(V.AppVer);

        /*--- Set sidebar widths ---*/
        LeftWindow.setVisibility(View.VISIBLE);
        // Each side page is exactly one screen wide, so scrollX equal to width shows the right
        // page alone.
        LeftWindow.getLayoutParams().width = width;
        LeftWindow.requestLayout();

        RightWindow.setVisibility(View.VISIBLE);
        RightWindow.getLayoutParams().width = width;
        RightWindow.requestLayout();
    }

    //--- Labels ---

    private void labels() {
        // Called from onCreate, onStart, every return to page 0 and on V.Invalidate; it resets all
        // value texts to yellow, including the sensor value that CheckInData colours red or blue.
        MainSensorValue = findViewById(R.id.MainSensorValue);
        MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainEngineSpeed = findViewById(R.id.MainEngineSpeed);
        MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainMACAddress = findViewById(R.id.MainMACAddress);
        MainMACAddress.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainBypassMode = findViewById(R.id.MainBypassMode);
        MainBypassMode.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainPPR = findViewById(R.id.MainPPR);
        MainPPR.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainFirstRPM = findViewById(R.id.MainFirstRPM);
        MainFirstRPM.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainLastRPM = findViewById(R.id.MainLastRPM);
        MainLastRPM.setTextColor(getResources().getColorStateList(R.color.Yellow));

        iVCustom3 = findViewById(R.id.iVCustom3);
        iVCustom3.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainSensorType = findViewById(R.id.MainSensorType);
        MainSensorType.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainSensorThreshold = findViewById(R.id.MainSensorThreshold);
        MainSensorThreshold.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainCOD = findViewById(R.id.MainCOD);
        MainCOD.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainCOTs = findViewById(R.id.MainCOTs);
        MainCOTs.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainSecurity = findViewById(R.id.MainSecurity);
        MainSecurity.setTextColor(getResources().getColorStateList(R.color.Yellow));

        MainHWID = findViewById(R.id.MainHWID);
        MainHWID.setTextColor(getResources().getColorStateList(R.color.Yellow));
        // Hidden upgrade trigger: a long press on the hardware ID sends the same upgrade request
        // as accepting the version dialog.
        MainHWID.setOnLongClickListener(view -> {
            /*--- Upgrade ---*/
            if (EnableInternalUpgrade && V.Connected) {
                NowUpgrade = true;
                // Write copies the header at once, then byte 1 is zeroed so the next reuse of the
                // header does not repeat the request; SendType 101 matches no send branch, and
                // mainTimer sets SendType afresh on its next send.
                SendDefData[0] = 0x19;
                SendDefData[1] = 0x57;
                V.SendType = 101;
                Write(SendDefData, 2, null, 0);
                SendDefData[1] = 0x00;
                V.WantData = 7;
                isShowDialog = false;
                Toast.makeText(MainView.this, "Start upgrade ...",Toast.LENGTH_LONG).show();
            }

            return false;
        });

        /*--- Sizes ---*/
        Style(R.id.tv1, V.GetString("D001"), 24, true, 0);
        Style(R.id.textView3, V.GetString("D002"), 16, true, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Pins the font scale to 1.0 so the system font size cannot change the sizes fitted in
        // onWindowFocusChanged.
        Configuration con = new Configuration(newBase.getResources().getConfiguration());
        con.fontScale = 1.0f;
        applyOverrideConfiguration(con);
        super.attachBaseContext(newBase);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware menu key performs the same page toggle as the menu icon; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ObjectAnimator objectAnimator;
            if (Page == 0) {
                Page = 1;
                objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
                MenuButton.setBackgroundResource(R.drawable.menu_b);
            } else {
                Page = 0;
                labels();
                changetexts();
                objectAnimator = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
                MenuButton.setBackgroundResource(R.drawable.menu_a);
            }
            objectAnimator.setDuration(300);
            objectAnimator.start();

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    //---

    public void menuLabels() {
        // Applies one size to all twelve tile captions; the fit in onWindowFocusChanged calls it
        // once per trial size.
        Style(R.id.SetupWizardText, V.GetString("T0401"), sizes, false, 0);
        Style(R.id.BypassText, V.GetString("T0402"), sizes, false, 0);
        Style(R.id.OpenSaveText, V.GetString("T0403"), sizes, false, 0);
        Style(R.id.RPMText, V.GetString("T0404"), sizes, false, 0);
        Style(R.id.SensorText, V.GetString("T0405"), sizes, false, 0);
        Style(R.id.CUTText, V.GetString("T0406"), sizes, false, 0);
        Style(R.id.SecurityText, V.GetString("T0407"), sizes, false, 0);
        Style(R.id.LanguageText, V.GetString("T0408"), sizes, false, 0);
        Style(R.id.ResetText, V.GetString("T0409"), sizes, false, 0);
        Style(R.id.AboutText, V.GetString("T0410"), sizes, false, 0);
        Style(R.id.FAQText, V.GetString("T0411"), sizes, false, 0);
        Style(R.id.TroubleText, V.GetString("T0412"), sizes, false, 0);
    }

    public void valueLabels() {
        // Empty texts leave the values in place and only change size and typeface, while Style
        // measures them as a lone '-'; the sensor type row gets a sample text so its width is
        // measured with real content.
        Style(R.id.MainMACAddress, "", sizes, true, 0);
        Style(R.id.MainSensorValue, "", sizes, true, 0);
        Style(R.id.MainEngineSpeed, "", sizes, true, 0);
        Style(R.id.MainMACAddress, "", sizes, true, 0);
        Style(R.id.MainBypassMode, "", sizes, true, 0);
        Style(R.id.MainPPR, "", sizes, true, 0);
        Style(R.id.MainFirstRPM, "", sizes, true, 0);
        Style(R.id.MainLastRPM, "", sizes, true, 0);
        Style(R.id.MainSensorType, V.GetString("T0210") + " (" + V.GetString("T0208") + "+" + ")", sizes, true, 0);
        Style(R.id.MainSensorThreshold, "", sizes, true, 0);
        Style(R.id.MainCOD, "", sizes, true, 0);
        Style(R.id.MainCOTs, "", sizes, true, 0);
        Style(R.id.MainSecurity, "", sizes, true, 0);
        Style(R.id.MainHWID, "", sizes, true, 0);
        Style(R.id.MainAppVer, "", sizes, true, 0);
        Style(R.id.iVCustom3, "", sizes, true, 0);
    }

    public void captionLabels() {
        // Sets the fourteen row captions and the output-time caption at the current size.
        Style(R.id.textView2, V.GetString("T0301"), sizes, false, 0);
        Style(R.id.textView6, V.GetString("T0302"), sizes, false, 0);
        Style(R.id.textView8, V.GetString("T0303"), sizes, false, 0);
        Style(R.id.textView24, V.GetString("T0304"), sizes, false, 0);
        Style(R.id.textView10, V.GetString("T0305"), sizes, false, 0);
        Style(R.id.textView26, V.GetString("T0306"), sizes, false, 0);
        Style(R.id.textView12, V.GetString("T0307"), sizes, false, 0);
        Style(R.id.textView28, V.GetString("T0308"), sizes, false, 0);
        Style(R.id.textView14, V.GetString("T0309"), sizes, false, 0);
        Style(R.id.textView30, V.GetString("T0310"), sizes, false, 0);
        Style(R.id.textView16, V.GetString("T0311"), sizes, false, 0);
        Style(R.id.textView18, V.GetString("T0312"), sizes, false, 0);
        Style(R.id.textView20, V.GetString("T0313"), sizes, false, 0);
        Style(R.id.textView22, V.GetString("T0314"), sizes, false, 0);
        Style(R.id.iVCustom2, "Output time:", sizes, false, 0);
    }

    /**
     * Sets the text unless empty, the size unless 0 and a bold or regular typeface on a TextView,
     * then sets ToHigh if the text plus one '-' would be wider or taller than the view currently
     * is.
     */
    public void Style(int Resource, String text, float size, boolean bold, int depth) {
        TextView t = this.findViewById(Resource);

        if (!text.isEmpty()) t.setText(text);
        if (size != 0) t.setTextSize(size);
        t.setTypeface(bold ? V.twB : V.twR);

        // A non-zero depth pulls the view up and pads below it: depth 4 gives a top margin of -4
        // and a bottom margin of 3.
        if (depth != 0) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            p.setMargins(0, depth * -1, 0, depth - 1);
            t.setLayoutParams(p);
            t.invalidate();
        }

        Paint paint = t.getPaint();

        Rect bounds = new Rect();
        // The extra '-' adds one character of slack, so a text only counts as fitting with some
        // margin; an empty text measures just the '-'.
        paint.getTextBounds(text + "-", 0, text.length() + 1, bounds);

        int textWidth = bounds.width();
        int textHeight = bounds.height();

        // getWidth and getHeight are the sizes from the last layout pass, not re-measured after
        // setTextSize; Style only ever sets ToHigh, so callers must clear it before a search.
        if (t.getWidth() < textWidth) ToHigh = true;
        if (t.getHeight() < textHeight) ToHigh = true;

    }

    //-- Get real Textbox Sizes (compensation) ---

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, on the first focus change when the views have real sizes, because
        // V.ChangeSize is set in onCreate and cleared here.
        if (V.ChangeSize) {
            V.ChangeSize = false;

            ToHigh = false;
            // Tries tile caption sizes 8..23 and stops at the first that overflows, then steps
            // back one; if none overflow the loop ends at 23 and 22 is used.
            for (int i = 8; i < 24; i++) {
                sizes = i;
                menuLabels();
                if (ToHigh) break;
            }
            sizes = sizes - 1;
            menuLabels();

            // On overflow the overflowing size is kept, otherwise the last size tried
            ToHigh = false;
            int m1 = 0, s1 = 16;

            // Caption sizes 16..49, with m1 remembering the last size that fitted; if none
            // overflow, 49 is kept.
            for (; s1 < 50; s1++) {
                sizes = s1;
                captionLabels();
                if (ToHigh) break;
                m1 = s1;
            }
            if (s1 >= 50) s1 = m1;

            ToHigh = false;
            int m2 = 0, s2 = 16;

            // Value sizes 16..59, searched the same way.
            for (; s2 < 60; s2++) {
                sizes = s2;
                valueLabels();
                if (ToHigh) break;
                m2 = s2;
            }
            if (s2 >= 60) s2 = m2;

            // Both groups get 95% of the smaller result and captions a further 95%: with s1 30 and
            // s2 40, values get 28 and captions 26 after truncation.
            sizes = (int) (Math.min(s1, s2) * 0.95);

            valueLabels();
            sizes = (int) (sizes * 0.95);
            captionLabels();

            // Values were re-styled with empty or sample text, so their contents are written
            // again.
            changetexts();

            // Measured width of the MAC row less a 20 px margin.
            V.Width = MainMACAddress.getMeasuredWidth() - 20;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    //--- Textbox texts ---

    public void changetexts() {

        // When disconnected the sensor value shows a placeholder; while connected it is left to
        // CheckInData, which updates it on each data reply.
        if (!V.Connected)
            MainSensorValue.setText(V.GetString("D003") + " " + V.GetString("D004"));

        if (V.Connected)
            MainEngineSpeed.setText(V.CurrRPM + " " + V.GetString("T0204"));
        else
            MainEngineSpeed.setText(V.GetString("D003") + " " + V.GetString("T0204"));

        if (V.MACAddress.isEmpty())
            MainMACAddress.setText(V.GetString("D003"));
        else {
            String ssidappend = "";

            // The SSID suffix is added only for names longer than two characters.
            if (V.WiFiName.length() > 2) ssidappend = " (" + V.WiFiName + ")";

            // V.FC chooses a one-character marker before the address: none, '*', '+' or '#' for
            // 0..3; any other value leaves the previous text.
            if (V.FC == 0) MainMACAddress.setText(V.MACAddress + ssidappend);
            if (V.FC == 1) MainMACAddress.setText("*" + V.MACAddress + ssidappend);
            if (V.FC == 2) MainMACAddress.setText("+" + V.MACAddress + ssidappend);
            if (V.FC == 3) MainMACAddress.setText("#" + V.MACAddress + ssidappend);
        }

        if (!V.Connected) {
            MainBypassMode.setText(V.GetString("D003"));
            MainHWID.setText(V.GetString("D003"));
            MainSecurity.setText(V.GetString("D003"));
        } else {
            if (V.DN.isEmpty()) MainHWID.setText(V.GetString("D003"));
            else MainHWID.setText(V.DN);

            // Bypass 0 and AccessOK 1 both show T0207, while a non-zero bypass and AccessOK 0 show
            // T0206.
            if (V.Bypass == 0) MainBypassMode.setText(V.GetString("T0207"));
            else MainBypassMode.setText(V.GetString("T0206"));

            if (V.AccessOK == 0) MainSecurity.setText(V.GetString("T0206"));
            if (V.AccessOK == 1) MainSecurity.setText(V.GetString("T0207"));
            if (V.AccessOK == 2) MainSecurity.setText("PIN OK");
            if (V.AccessOK == 3) MainSecurity.setText("MasterPIN OK");
        }

        if (V.PPR == 0) MainPPR.setText("0.5");
        else MainPPR.setText("" + V.PPR);

        MainFirstRPM.setText("" + V.MinRPM);
        MainLastRPM.setText("" + V.MaxRPM);

        // For SwitchType 0 the polarity picks the wording and filter type 2 swaps round brackets
        // for square ones; SwitchTypes 1 and 2 show fixed names.
        if (V.SwitchType == 0) {
            String PrepName = " (", AfterName = ")";

            if (V.ChangedFilterType == 2) {
                PrepName = " [";
                AfterName = "]";
            }

            // Polarity 0, 129 and 130 read the same; 130 is the value LoadDefaults sets.
            if (V.Polarity == 0 || V.Polarity == 129 || V.Polarity == 130)
                MainSensorType.setText(V.GetString("T0210") + PrepName + V.GetString("T0209") + AfterName);

            if (V.Polarity == 1)
                MainSensorType.setText(V.GetString("T0210") + PrepName + V.GetString("T0208") + "+" + AfterName);

            if (V.Polarity == 2)
                MainSensorType.setText(V.GetString("T0210") + PrepName + V.GetString("T0208") + AfterName);
        } else {
            if (V.SwitchType == 1)
                MainSensorType.setText(V.GetString("T0211"));

            if (V.SwitchType == 2)
                MainSensorType.setText(V.GetString("T0212"));
        }

        // The threshold reads 10 + 10 * Thr, so Thr 3 shows 40; CheckInData colours the sensor
        // value against the same figure.
        if (V.SwitchType == 0)
            MainSensorThreshold.setText((10 + (V.Thr * 10)) + " " + V.GetString("D004"));
        else
            MainSensorThreshold.setText(V.GetString("D003"));

        MainCOD.setText(V.COD + " " + V.GetString("T0213"));

        // OT 0 and 500 are shown as words, any other value with the unit string T0213.
        if (V.OT == 0) iVCustom3.setText("Disabled");
        else if (V.OT == 500) iVCustom3.setText("Unlimited");
        else iVCustom3.setText(V.OT + " " + V.GetString("T0213"));

        // manual 0 shows the single KillAll value, otherwise the range from the first to the ninth
        // kill-table entry.
        if (V.manual == 0) {
            MainCOTs.setText(V.KillAll + " " + V.GetString("T0213") + " " + V.GetString("T0316"));
        } else {
            MainCOTs.setText(V.KillTable[0] + " - " + V.KillTable[8] + " " + V.GetString("T0213") + " " + V.GetString("T0315"));
        }
    }

    /**
     * Resets connection state: the UI and address part runs only if a connection had been set up,
     * while counters and flags are reset on every call.
     */
    private void Disconnected() {

        if (isConnected) {
            SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_c);
            SetupWizardImage.setEnabled(false);

            BypassImage.setBackgroundResource(R.drawable.bypass_c);
            BypassImage.setEnabled(false);

            SecurityImage.setBackgroundResource(R.drawable.security_c);
            SecurityImage.setEnabled(false);

            // Makes the next mainTimer tick refresh labels and texts for the now empty address.
            V.Invalidate = true;

            V.MACAddress = "";
            V.address = "";
            V.ConnectedDevice = "";

            WiFiImage.setBackgroundResource(R.drawable.wifi_0);
        }

        isConnected = false;

        TryGetPin = 0;

        V.ErrorCnt = 0;
        V.WaitSendCnt = 0;

        V.BlinkWiFiImage = 0;
        // The first request after a reconnect is therefore the 0x88 one, which then turns into 6.
        V.WantData = 7;
        // Cleared so that a later onCreate registers the network callback again.
        V.BindOK = false;

        // animeTimer sees this and clears the keep-screen-on flag, and BlinkWiFiImage 0 makes it
        // enable the tiles again on the next connection.
        V.Connected = false;

        Anime = 0;
        // Lets the too-new firmware warning appear again on the next connection.
        ErrorVer = false;
    }

    //--- Load Defaults ---

    public void LoadDefaults() {
        // Installs default settings in V and a 97-byte default data image; the byte values are
        // taken as given.
        byte[] DefaultData = new byte[97];

        V.KillTable[0] = 85;
        V.KillTable[1] = 85;
        V.KillTable[2] = 85;
        V.KillTable[3] = 80;
        V.KillTable[4] = 80;
        V.KillTable[5] = 80;
        V.KillTable[6] = 75;
        V.KillTable[7] = 75;
        V.KillTable[8] = 70;
        V.KillAll = 85;

        V.manual = 0;
        V.Thr = 3;
        V.PPR = 0;
        V.COD = 15;
        V.OT = 150;
        V.MinRPM = 3000;
        V.MaxRPM = 15000;
        V.Bypass = 0;
        V.SwitchType = 0;
        V.ChangedFilterType=1;

        V.Polarity = 130;
        V.LowRPMShift = 0;

        DefaultData[0]=0x00;
        DefaultData[1]=0x40;
        DefaultData[2]=(byte)0x82;
        DefaultData[3]=0x03;
        DefaultData[4]=0x0F;
        DefaultData[5]=0x00;
        DefaultData[6]=(byte)0x91;
        DefaultData[7]=0x27;
        DefaultData[8]=0x10;
        DefaultData[9]=0x07;
        DefaultData[10]=(byte)0xD0;
        DefaultData[11]=(byte)0xFF;
        DefaultData[12]=(byte)0xFF;
        DefaultData[13]=(byte)0xFF;
        DefaultData[14]=(byte)0xFF;
        DefaultData[15]=0x00;
        DefaultData[16]=0x00;
        DefaultData[17]=0x00;
        DefaultData[18]=0x00;
        DefaultData[19]=0x00;
        DefaultData[20]=0x00;
        DefaultData[21]=0x00;
        DefaultData[22]=0x00;
        DefaultData[23]=0x00;

        DefaultData[24]=0x00;
        DefaultData[25]=0x55;
        DefaultData[26]=0x55;
        DefaultData[27]=0x55;
        DefaultData[28]=0x55;
        DefaultData[29]=0x55;
        DefaultData[30]=0x55;
        DefaultData[31]=0x55;
        DefaultData[32]=0x55;
        DefaultData[33]=0x55;
        DefaultData[34]=0x55;
        DefaultData[35]=0x55;
        DefaultData[36]=0x55;
        DefaultData[37]=0x55;
        DefaultData[38]=0x50;
        DefaultData[39]=0x50;
        DefaultData[40]=0x50;
        DefaultData[41]=0x4B;
        DefaultData[42]=0x4B;
        DefaultData[43]=0x4B;
        DefaultData[44]=0x41;

        DefaultData[45]=0x55;
        DefaultData[46]=0x55;
        DefaultData[47]=0x55;
        DefaultData[48]=0x50;
        DefaultData[49]=0x50;
        DefaultData[50]=0x50;
        DefaultData[51]=0x4B;
        DefaultData[52]=0x4B;
        DefaultData[53]=0x4B;
        DefaultData[54]=0x41;
        DefaultData[55]=0x55;
        DefaultData[56]=0x55;
        DefaultData[57]=0x55;
        DefaultData[58]=0x50;
        DefaultData[59]=0x50;
        DefaultData[60]=0x50;
        DefaultData[61]=0x4B;
        DefaultData[62]=0x4B;
        DefaultData[63]=0x4B;
        DefaultData[64]=0x41;
        DefaultData[65]=0x55;
        DefaultData[66]=0x55;
        DefaultData[67]=0x55;
        DefaultData[68]=0x50;
        DefaultData[69]=0x50;
        DefaultData[70]=0x50;
        DefaultData[71]=0x4B;
        DefaultData[72]=0x4B;
        DefaultData[73]=0x4B;
        DefaultData[74]=0x41;

        DefaultData[75]=(byte)0xFE;
        DefaultData[76]=(byte)0xFE;
        DefaultData[77]=(byte)0xFE;
        DefaultData[78]=(byte)0xFE;
        DefaultData[79]=(byte)0xFE;
        DefaultData[80]=(byte)0xFE;
        DefaultData[81]=0x00;
        DefaultData[82]=0x00;
        DefaultData[83]=0x00;
        DefaultData[84]=0x00;
        DefaultData[85]=0x00;
        DefaultData[86]=0x00;
        DefaultData[87]=0x00;
        DefaultData[88]=0x00;
        DefaultData[89]=0x00;
        DefaultData[90]=0x00;
        DefaultData[91]=0x00;
        DefaultData[92]=0x00;
        DefaultData[93]=0x00;
        DefaultData[94]=0x00;
        DefaultData[95]=0x00;
        DefaultData[96]=0x00;

        // While connected, bytes 11..14, where WantData 3 writes the PIN, and 75..80, where SetDN
        // writes DN0, are kept from the current image so a reset does not drop them.
        if (V.Connected) {
            System.arraycopy(V.dataArray, 11, DefaultData, 11, 4);
            System.arraycopy(V.dataArray, 75, DefaultData, 75, 6);
        }

        // Only bytes 0..96 are replaced; byte 97 holds the checksum, which mainTimer recomputes
        // before every upload.
        System.arraycopy(DefaultData, 0, V.dataArray, 0, 97);
    }

    //--- Connect ---

    private final Runnable mainTimer = new Runnable() {
        // UI-thread loop reposted every 100 ms, every 200 ms or 20 ms in the waiting cases and
        // after 1 s right after connecting. Each tick waits out the progress dialog, checks
        // permission, checks the SSID every 26 ticks, handles upgrade-finish, reset and refresh
        // requests, then, while connected, acts on the last reply and queues the next request.
        @Override
        public void run() {

            /*--- Connected, progress dialog still open ---*/
            if (!V.CloseProgressDialog && V.Connected) {
                // While the progress dialog opened at connect is still up, only the animation is
                // started and the SSID check is held off.
                if (Anime == 0) Anime = 1;
                mHandler.postDelayed(this, 200);
                tmr1 = 0;
                return;
            }

            /*--- No permission ---*/
            if (!V.Permissions) {
                // Without permission the loop returns without reposting, so polling stops for this
                // activity; GetPin clears V.Permissions after the PIN lockout.
                WiFiImage.setBackgroundResource(R.drawable.wifi_x);
                return;
            }

            /*--- Countdown and tick ---*/
            if (V.TryConnectTime != 0) V.TryConnectTime--;
            // TryConnectTime counts down to 0 one step per tick, and tmr1 counts ticks toward the
            // next SSID check.
            tmr1++;

            /*--- Try reconnect not connected  ---*/
            if ((tmr1 > 25) && Wantreconnect) {

                // About every 26 ticks (2.6 s at the usual 100 ms) the current SSID decides
                // whether to connect or drop; getSSID returns a known name wrapped in double
                // quotes, which is why the length check allows two extra characters and the prefix
                // starts with a quote.
                String SSID = V.wifiManager.getConnectionInfo().getSSID();
                tmr1 = 0;

                /*--- API 29+ connected SSID ---*/
                if (Build.VERSION.SDK_INT >= 29) V.ConnectedSSID = SSID;

                /*--- Wifi device connected ---*/
                if ((SSID != null) && (SSID.length() >= V.DefNameLength + 2)) {
                    // The first six characters, opening quote included, must equal a quote plus
                    // V.DefName ignoring case, so this only matches when V.DefName has five
                    // characters.
                    String prefix = SSID.substring(0, 6);

                    /*--- We connected ---*/
                    if (prefix.equalsIgnoreCase("\"" + V.DefName)) {

                        /*--- Is not 29 --- */
                        if (V.ConnectedSSID.isEmpty()) V.ConnectedSSID = SSID;

                        WifiInfo connectionInfo = V.wifiManager.getConnectionInfo();

                        V.serverAddr = null;
                        // The top byte of the int from getIpAddress holds the last octet of the
                        // phone's address; above 50 the device is taken to be at V.ip, otherwise
                        // at V.ip2, so a last octet of 100 picks V.ip.
                        int ip = connectionInfo.getIpAddress() >> 24 & 0xFF;

                        try {
                            if (ip > 50)
                                V.serverAddr = InetAddress.getByName(V.ip);
                            else
                                V.serverAddr = InetAddress.getByName(V.ip2);
                        } catch (UnknownHostException ignored) {
                        }

                        // Connection setup happens once; later checks with the same SSID only
                        // refresh serverAddr.
                        if (!V.Connected) {
                            // Keeps the characters from index 9 up to the last two, dropping the
                            // opening quote, the next eight characters, and the closing quote with
                            // the character before it.
                            if (SSID.length() > 9)
                                V.WiFiName = SSID.substring(9, SSID.length() - 2);
                            isConnected = true;
                            V.Connected = true;
                            Anime = 1;

                            // The BSSID becomes the address used for PIN file records, which need
                            // 17 characters.
                            V.MACAddress = connectionInfo.getBSSID();

                            // A BSSID containing 92:20 or 92:30 anywhere sets V.iQSE2; nothing in
                            // this class clears it.
                            if (V.MACAddress.length() > 5) {
                                String SubMACPrefix = V.MACAddress.replace("92:20", "");
                                if (!SubMACPrefix.equalsIgnoreCase(V.MACAddress)) {
                                    V.iQSE2 = true;
                                }
                                SubMACPrefix = V.MACAddress.replace("92:30", "");
                                if (!SubMACPrefix.equalsIgnoreCase(V.MACAddress)) {
                                    V.iQSE2 = true;
                                }
                            }

                            WiFiImage.setBackgroundResource(R.drawable.wifi_1);
                            // The progress screen is opened and the next tick delayed by 1 s;
                            // until V.CloseProgressDialog is set, the first branch above keeps
                            // polling paused.
                            startActivity(ProgressDial);
                            mHandler.postDelayed(this, 1000);
                            return;
                        }
                    } else Disconnected();

                } else Disconnected();
            }

            /*--- Upgrade finished ---*/
            String upgradeTitle = "", upgradeMessage = "";

            // FinishUpgrade 1 or 2 chooses the dialog texts, 3 means the dialog is open and the
            // tick only waits, and the OK button sets it back to 0.
            if (V.FinishUpgrade != 0) {
                if (V.FinishUpgrade == 1) {
                    upgradeTitle = V.GetString("T0506");
                    upgradeMessage = V.GetString("T0503");
                }

                if (V.FinishUpgrade == 2) {
                    upgradeTitle = V.GetString("T0512");
                    upgradeMessage = V.GetString("T0513");
                }

                if (V.FinishUpgrade == 3) {
                    mHandler.postDelayed(this, 200);
                    return;
                }

                // Set to 3 before the dialog is built so it appears only once; WantData 100 has no
                // branch of its own, so plain 0x22 polls go out until OK sets 7.
                V.FinishUpgrade = 3;
                V.WantData = 100;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                TextView title = new TextView(MainView.this);
                title.setText(upgradeTitle);
                title.setPadding(0, 30, 0, 0);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.BLACK);
                title.setTextSize(16);
                title.setTypeface(V.twB);
                builder.setCustomTitle(title);
                builder.setMessage(upgradeMessage);
                builder.setCancelable(true);
                builder.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
                    NowUpgrade = false;
                    V.WantData = 7;
                    V.FinishUpgrade = 0;
                    dialog.cancel();
                });

                AlertDialog alert = builder.create();
                alert.show();
                TextView dialogText = alert.findViewById(android.R.id.message);
                if (dialogText != null) {
                    dialogText.setGravity(Gravity.CENTER);
                    dialogText.setTextSize(16);
                    dialogText.setTypeface(V.twR);
                }
                Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                View divider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (divider != null) { divider.setBackgroundColor(Color.TRANSPARENT); }
            }

            /*--- Load defaults on reset request ---*/
            if (V.WantReset) {
                // A reset request from another screen: defaults are loaded and uploaded, and
                // because Invalidate is set first the texts refresh on this same tick.
                V.WantReset = false;
                V.Invalidate = true;
                LoadDefaults();
                V.WantData = 4;
            }

            /*--- Refresh labels and text ---*/
            if (V.Invalidate) {
                V.Invalidate = false;
                labels();
                changetexts();
            }

            /*--- Connected ---*/
            if (V.Connected) {
                /*--- Start Upgrade ---*/
                if (V.RunUpgrade) {
                    // While an upgrade runs, the upgrade screen is opened once (StartUpgrade 1
                    // becomes 2) and all polling is paused.
                    if (V.StartUpgrade == 1) {
                        startActivity(Upgradeintent);
                        V.StartUpgrade = 2;
                        MainScreen = false;
                    }

                    mHandler.postDelayed(this, 200);
                    return;
                }

                /*--- Dialog -> Not read  ---*/
                if (isShowDialog) V.Received=1;

                /*--- Wait for a new packet ---*/
                if (V.Received < 3) {
                    // With a dialog open Received was just pinned to 1, so the tick keeps
                    // reposting at 20 ms without reading replies or sending; otherwise a Received
                    // below 3 delays the poll by up to three 20 ms ticks.
                    V.Received++;
                    mHandler.postDelayed(this, 20);
                    return;
                }

                /*--- Checking InData ---*/
                CheckInData();

                /*--- Prepare Data to Sending ---*/
                SendDefData[0] = 0x23;
                // CheckInData has just acted on the latest reply and may have changed WantData;
                // the default request is 0x23 0x22 with SendType 0 (header only), and WantData 1
                // or any value without a branch below sends it.
                SendDefData[1] = 0x22;

                /*--- Alap ---*/
                V.SendType = 0;

                /*--- Only Refresh ---*/
                if (V.WantData == 0) SendDefData[1] = 0x11;

                /*--- Read Data ---*/
                if (V.WantData == 2) {
                    SendDefData[1] = 0x32;
                    V.SendType = 2;
                }

                /*--- Write Data ---*/
                if (V.WantData == 3) {
                    // Full write with PIN: the image is rebuilt, the entered PIN converted and
                    // appended to the PIN file, and its digits placed in bytes 11..14 after
                    // CalcUpload's own check of those bytes.
                    CalcUpload();
                    ConvertPIN();
                    SavePin();

                    V.dataArray[11] = _PIN[1];
                    V.dataArray[12] = _PIN[2];
                    V.dataArray[13] = _PIN[3];
                    V.dataArray[14] = _PIN[4];

                    SendDefData[1] = 0x33;
                    V.SendType = 1;

                    Anime = 1;
                }

                /*--- Data Refresh ---*/
                if (V.WantData == 4) {
                    // Upload of changed settings, which also restarts the PIN attempts; the tail
                    // of the tick turns WantData 4 into 1 once this is queued.
                    CalcUpload();
                    SendDefData[1] = 0x33;
                    V.SendType = 1;

                    Anime = 1;

                    TryGetPin = 0;
                }

                /*--- Save Project ---*/
                if (V.WantData == 5) {
                    SendDefData[1] = 0x44;
                    Anime = 1;
                }

                /*--- Check Project ---*/
                if (V.WantData == 6) SendDefData[1] = 0x12;

                // 0x88 is sent once and the request becomes 6 (0x12), whose reply drives the
                // version check in CheckInData.
                if (V.WantData == 7) {
                    SendDefData[1] = (byte) 0x88;
                    V.WantData = 6;
                    TryGetPin = 0;
                }

                /*--- Only Data Write ---*/
                if (V.WantData == 10) {
                    // Sends the image as it stands, without CalcUpload; SetDN uses this so the
                    // bytes it edited are not rebuilt.
                    SendDefData[1] = 0x33;
                    V.SendType = 1;
                }

                /*--- Set Suffix ---*/
                if (V.WantData == 11) {
                    // Suffix request; once it is queued WantData falls back to 6.
                    SendDefData[1] = 0x58;
                    V.SendType = 3;
                }

                /*--- Set alap sending  ---*/
                if (V.SendType == 0) Write(SendDefData, 2, null, 0);

                /*--- Data sending with checksum ---*/
                if (V.SendType == 1) {
                    // Byte sum of data bytes 0..96, wrapping at 256, stored at index 97; Write
                    // sends bytes 1..97, so the packet is the 2-byte header, 96 data bytes and the
                    // checksum, 99 bytes in all.
                    byte CalcSum = 0;
                    for (int i = 0; i < 97; i++) {
                        CalcSum += V.dataArray[i];
                    }

                    CalcSum &= 0xFF;
                    V.dataArray[97] = CalcSum;
                    Write(SendDefData, 2, V.dataArray, 97);
                }

                /*--- Set PIN Code sending ---*/
                if (V.SendType == 2) Write(SendDefData, 2, _PIN, 4);

                /*--- Suffix sending ---*/
                if (V.SendType == 3) {
                    // A length byte then one byte per name character; Write sends 9 bytes from
                    // _Suff[1], the length and up to 8 characters.
                    _Suff[1]=(byte)V.WiFiName.length();
                    for (int i = 0; i < _Suff[1]; i++) _Suff[i+2]=(byte)(V.WiFiName.charAt(i));
                    Write(SendDefData, 2, _Suff,9);

                    V.WantData = 6;
                }

                // Both counters are cleared after every queued packet.
                V.WaitSendCnt = 0;
                V.ErrorCnt = 0;
            }

            /*--- Timer 1 ---*/
            if (V.WantData == 4) {
                // WantData 4 is consumed after one tick, so the next request defaults to 1 unless
                // a reply changes it; both branches repost after 100 ms.
                mHandler.postDelayed(this, 100);
                V.WantData = 1;
            } else mHandler.postDelayed(this, 100);
        }
    };

    //--- Upload Data ---

    private void CalcUpload() {
        // Packs the settings held in V into V.dataArray before an upload: flags in byte 1,
        // polarity, threshold, COD, PPR and AD zero in 2..6, period words in 7..10, the kill table
        // in 25..34 and OT/10 in 81.
        int MaxRpmCalc;

        V.dataArray[0] = 0;
        V.dataArray[1] = 0;

        // Byte 1 flags: 0x80 bypass, 0x04 low-RPM shift, 0x20 and 0x40 switch type, bits 3 and 4
        // filter type.
        if (V.Bypass == 1) V.dataArray[1] = (byte) 0x80;
        if (V.LowRPMShift == 1) V.dataArray[1] |= 4;

        for (int i = 0; i < 9; i++) {
            // Nine points spread evenly from MinRPM to MaxRPM. With 3000 and 14000 the step is
            // 1375; for i = 3, 4125 rounds up to 4200 (7200 in the table) on standard firmware, or
            // to the nearest 50, 4150 (7150), on custom firmware.
            MaxRpmCalc = (V.MaxRPM - V.MinRPM) / 8;
            MaxRpmCalc = MaxRpmCalc * i;

            if (CustomFirmware) MaxRpmCalc = ((MaxRpmCalc + (25)) / 50) * 50;
            else MaxRpmCalc = ((MaxRpmCalc + (99)) / 100) * 100;

            V.RPMTable[i] = V.MinRPM + MaxRpmCalc;
        }

        // 30000000 / RPM as a big-endian 16-bit value: 3000 gives 10000, bytes 0x27 0x10, and
        // 15000 gives 2000, bytes 0x07 0xD0.
        V.dataArray[7] = (byte) ((30000000 / V.MinRPM) >> 8);
        V.dataArray[8] = (byte) ((30000000 / V.MinRPM) & 0xFF);
        V.dataArray[9] = (byte) ((30000000 / V.MaxRPM) >> 8);
        V.dataArray[10] = (byte) ((30000000 / V.MaxRPM) & 0xFF);

        // SwitchType 0 sets 0x40 only, 1 clears both bits, 2 sets 0x20 only; other values leave
        // both bits clear.
        if (V.SwitchType == 0) {
            V.dataArray[1] &= ~0x20;
            V.dataArray[1] |= 0x40;
        } else if (V.SwitchType == 1) {
            V.dataArray[1] &= ~0x20;
            V.dataArray[1] &= ~0x40;
        } else if (V.SwitchType == 2) {
            V.dataArray[1] |= 0x20;
            V.dataArray[1] &= ~0x40;
        }

        //--- ChangedFilterType ---
        V.dataArray[1] &= ~0x18;
        // The mask clears both filter bits first; type 1 then sets 0x08 and type 2 sets 0x10.
        V.dataArray[1] |= (byte) (V.ChangedFilterType << 3);

        // The live AD zero is stored only when it is in 101..199 and either differs from the saved
        // one by more than 2 or nothing valid was saved: saved 150 and live 151 leave byte 6 as it
        // was, live 153 replaces it; an out-of-range live value writes the saved one.
        if ((V.ADZero > 100) && (V.ADZero < 200)) {
            if ((V.SavedADZero + 2 < V.ADZero) || (V.SavedADZero - 2 > V.ADZero) || (V.SavedADZero < 100)) {
                V.dataArray[6] = (byte) V.ADZero;
                V.SavedADZero = V.ADZero;
            }
        } else V.dataArray[6] = (byte) V.SavedADZero;

        // A byte 6 below 100, read unsigned, is replaced by the saved value and then by the live
        // one, whichever is above 100, the live one winning.
        if (((V.dataArray[6] & 0xff) < 100) && (V.SavedADZero > 100)) V.dataArray[6] = (byte) V.SavedADZero;
        if (((V.dataArray[6] & 0xff) < 100) && (V.ADZero > 100)) V.dataArray[6] = (byte) V.ADZero;

        V.dataArray[3] = (byte) V.Thr;
        V.dataArray[4] = (byte) V.COD;
        V.dataArray[5] = (byte) V.PPR;
        V.dataArray[2] = (byte) V.Polarity;
        V.dataArray[81] = (byte)(V.OT /10);

        // Entry 9 copies entry 8, so the ten table bytes 25..34 end with a repeat of the last
        // setting.
        V.KillTable[9] = V.KillTable[8];

        if (V.manual == 0) {
            for (int i = 0; i < 10; i++) V.dataArray[25 + i] = (byte) V.KillAll;
        } else {
            for (int i = 0; i < 10; i++) V.dataArray[25 + i] = (byte) V.KillTable[i];
        }

        // Bytes 11..14 keep their value only if all four are digits 0..9; anything else turns all
        // four into 0xFF.
        if (((V.dataArray[11]&0xff) <= 9)&&((V.dataArray[12]&0xff) <= 9)&&((V.dataArray[13]&0xff) <= 9)&&((V.dataArray[14]&0xff) <= 9)) {}
        else {
            V.dataArray[11] = (byte)0xFF;
            V.dataArray[12] = (byte)0xFF;
            V.dataArray[13] = (byte)0xFF;
            V.dataArray[14] = (byte)0xFF;
        }
    }

    //--- PIN Code Control ---

    private void ConvertPIN() {
        // Splits V.ModulePIN into four decimal digits in _PIN[1..4]: "4821" gives 4, 8, 2, 1 and
        // "12" gives 0, 0, 1, 2; empty, unparsable or zero input gives four 0xFF bytes.
        int tempPIN = 0;

        if (V.ModulePIN.isEmpty()) V.ModulePIN = "0";

        try {
            tempPIN = Integer.parseInt(V.ModulePIN);
        } catch (NumberFormatException nfe) {}

        _PIN[1]=0;
        _PIN[2]=0;
        _PIN[3]=0;
        _PIN[4]=0;

        if (tempPIN != 0){
            if (tempPIN >= 1000) {
                _PIN[1] = (byte)(tempPIN / 1000 & 0xFF);
                tempPIN = tempPIN - (_PIN[1] * 1000);
            }
            if (tempPIN >= 100) {
                _PIN[2] = (byte) (tempPIN / 100 & 0xFF);
                tempPIN = tempPIN - (_PIN[2] * 100);
            }
            if (tempPIN >= 10) {
                _PIN[3] = (byte) (tempPIN / 10 & 0xFF);
                tempPIN = tempPIN - (_PIN[3] * 10);
            }
            if (tempPIN > 0) _PIN[4] = (byte) (tempPIN & 0xFF);
        }
        else {
            _PIN[1]=(byte)0xFF;
            _PIN[2]=(byte)0xFF;
            _PIN[3]=(byte)0xFF;
            _PIN[4]=(byte)0xFF;
        }
    }

    /**
     * Called from CheckInData when the device reports no access. The first two calls resend the
     * PIN stored for this MAC with WantData 2; with none stored, or from the third call on, the
     * user is prompted, and the call that raises TryGetPin to 6 hides the prompt and drops the
     * connection.
     */
    private void GetPin() {
        if (!NowUpgrade){
            if (TryGetPin < 2) {
                // No stored PIN: "0000" converts to four 0xFF bytes and the count jumps to 2, so
                // the prompt is shown on this very call.
                if (!LoadPin()) {
                    V.ModulePIN = "0000";
                    ConvertPIN();
                    TryGetPin = 2;
                } else V.WantData = 2;
            }

            if (TryGetPin >= 2 && TryGetPin < 6) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

                /*--- Dialog title ---*/
                TextView PINtitleView = new TextView(MainView.this);
                PINtitleView.setText("*" + V.GetString("T1307") + " " + V.MACAddress);
                PINtitleView.setPadding(0, 30, 0, 20);
                PINtitleView.setGravity(Gravity.CENTER);
                PINtitleView.setTextColor(Color.BLACK);
                PINtitleView.setTextSize(18);
                PINtitleView.setTypeface(V.twB);

                /*--- Dialog message ---*/
                builder.setCustomTitle(PINtitleView);
                builder.setMessage(V.GetString("T1308"));
                builder.setCancelable(true);

                /*--- Input text ---*/
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams cll =  new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT);
                cll.setMargins(20, 0, 30, 0);

                // The prompt's own box: the static textBox stays the top RPM dialog's.
                EditText textBox = new EditText(this);
                textBox.setGravity(Gravity.CENTER);
                textBox.setTypeface(V.twR);
                // Numeric input shown masked.
                textBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textBox.setTransformationMethod(new PasswordTransformationMethod());

                textBox.addTextChangedListener(new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start,  int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable s) {
                        // Exactly four digits enable OK.
                        if (textBox.length() == 4){
                            PosBtn.setEnabled(true);
                            dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                        }
                        else {
                            PosBtn.setEnabled(false);
                            dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                        }
                    }
                });

                ll.addView(textBox, cll);
                builder.setView(ll);

                // The entered PIN is converted, appended to the PIN file and sent with WantData 2,
                // the PIN request.
                builder.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
                    V.ModulePIN = textBox.getText().toString();
                    ConvertPIN();
                    SavePin();
                    V.WantData = 2;
                    dialog.cancel();
                });

                // Cancel clears the connection fields; while reconnects are wanted, the next SSID
                // check finds the network still up and connects again.
                builder.setNegativeButton(V.GetString("T0904"), (dialog, which) -> {
                    V.Connected = false;
                    V.ConnectedDevice = "";
                    V.address = "";
                    dialog.cancel();
                });

                dialogPIN = builder.create();
                dialogPIN.show();
                // Made non-cancelable after show, so only the two buttons close it.
                dialogPIN.setCancelable(false);
                dialogPIN.setCanceledOnTouchOutside(false);

                Objects.requireNonNull(dialogPIN.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                View divider = dialogPIN.findViewById(dialogPIN.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (divider != null) divider.setBackgroundColor(Color.TRANSPARENT);

                dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF787878);
                dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                dialogPIN.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialogPIN.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialogPIN.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialogPIN.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

                // PosBtn is set before any typing so the watcher acts on this dialog's button.
                PosBtn = dialogPIN.getButton(DialogInterface.BUTTON_POSITIVE);
                PosBtn.setEnabled(false);

                textBox.requestFocus();
                Objects.requireNonNull(dialogPIN.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                TextView dialogText = dialogPIN.findViewById(android.R.id.message);
                if (dialogText != null) {
                    dialogText.setGravity(Gravity.CENTER);
                    dialogText.setTextSize(16);
                    dialogText.setTypeface(V.twR);
                }
            }

            // Counted on every call, whether or not a prompt was shown.
            TryGetPin++;
            if (TryGetPin >= 6) {
                dialogPIN.hide();

                V.Connected = false;
                V.ConnectedDevice = "";
                V.address = "";

                // The lockout message appears once; afterwards V.Permissions is false, which stops
                // mainTimer and makes the WiFi buttons show only the permission message.
                if (!DisableConnection) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

                    TextView title = new TextView(MainView.this);
                    title.setText(V.GetString("T1313"));
                    title.setPadding(0, 30, 0, 0);
                    title.setGravity(Gravity.CENTER);
                    title.setTextColor(Color.BLACK);
                    title.setTextSize(18);
                    title.setTypeface(V.twB);

                    builder.setCustomTitle(title);
                    builder.setMessage(V.GetString("T1314"));
                    builder.setCancelable(false);

                    builder.setPositiveButton(V.GetString("T0214"), (dialog, id) -> { });

                    AlertDialog alert = builder.create();
                    alert.show();

                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    View divider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                    if (divider != null) divider.setBackgroundColor(Color.TRANSPARENT);

                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    DisableConnection = true;
                    V.Permissions = false;
                }
            }
        }
    }

    /**
     * Looks up the PIN stored for V.MACAddress in the PIN file; returns false if the file cannot
     * be opened or no record matches.
     */
    private boolean LoadPin() {
        byte[] _pin = new byte[23];
        FileInputStream fis;
        try { fis = openFileInput("PINCode.cde"); }
        catch (IOException ignored) { return false; }

        boolean found = false;
        long cnt;
        try {
            cnt = fis.available();
            // Records are 23 bytes: '<', the 17-character MAC, four digit bytes and '>'; records
            // not framed by those two characters are skipped, and since SavePin appends, a later
            // record for the same MAC overrides an earlier one.
            for (long l = 0; l < cnt; l+=23){
                fis.read(_pin);
                if ((_pin[0] == '<') && (_pin[22] == '>')) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 1; i < 18; i++) s.append((char) _pin[i]);

                    if (s.toString().equalsIgnoreCase(V.MACAddress)) {
                        _PIN[1]=_pin[18];
                        _PIN[2]=_pin[19];
                        _PIN[3]=_pin[20];
                        _PIN[4]=_pin[21];
                        // Digits 4, 8, 2, 1 give "4821"; leading zeros drop, so 0, 0, 1, 2 gives
                        // "12", which ConvertPIN turns back into 0, 0, 1, 2.
                        V.ModulePIN = String.valueOf(_PIN[1]*1000+_PIN[2]*100+_PIN[3]*10+_PIN[4]);
                        found = true;
                    }
                }
            }

            fis.close();
        } catch (IOException ignored) {}

        return found;
    }

    /**
     * Appends one 23-byte record for the current MAC and _PIN[1..4]; needs a connection and a MAC
     * of at least 17 characters.
     */
    void SavePin() {
        FileOutputStream fos;

        if (!V.Connected) return;

        byte[] _pin = new byte[23];
        for (int i = 0; i < 17; i++) _pin[i + 1] = (byte) V.MACAddress.charAt(i);
        _pin[18] = _PIN[1];
        _pin[19] = _PIN[2];
        _pin[20] = _PIN[3];
        _pin[21] = _PIN[4];
        _pin[0] = '<';
        _pin[22] = '>';

        try {
            // MODE_APPEND adds a record on every save instead of rewriting the file.
            fos = openFileOutput("PINCode.cde", Context.MODE_APPEND);
        } catch (FileNotFoundException ignored) { return; }

        try {
            fos.write(_pin);
            fos.close();
        } catch (IOException ignored) {}
    }

    //--- Check Controller InData ---

    private void CheckInData() {
        // Every reply starts with 0x24 and its second byte selects the kind. That byte is cleared
        // once handled, so the same reply is never acted on twice. The branches leave a pending
        // WantData 4 alone so that a queued write is not lost.
        String moduleVersion;

        /*--- Refresh ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x11)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 1;

            /*--- Refresh Texts ---*/
            changetexts();

            /*--- Ask PIN Code ---*/
            if (V.AccessOK == 0) {
                // PIN handling waits while another dialog is up.
                if (!isShowDialog) GetPin();
            }
        }

        /*--- Digital data ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x22)) {
            V.InData[1] = 0x00;

            if (V.SwitchType == 0) {
                // The reading is clamped to 0..100, with values under 5 counted as 0.
                if (V.CurrThr > 100) V.CurrThr = 100;
                if (V.CurrThr < 5) V.CurrThr = 0;

                // Peak hold: a new peak shows at once and is held while MaxChk counts down.
                // Example: 60 followed by readings of 30 keeps 60 on screen until the seventh
                // lower reply, which shows 30.
                if (V.MaxThr < V.CurrThr) {
                    V.MaxThr = V.CurrThr;
                    MaxChk = 6;
                } else {
                    if (MaxChk != 0) MaxChk--;
                    else V.MaxThr = V.CurrThr;
                }

                if ((MaxChk == 6) || (MaxChk == 0)) {
                    MainSensorValue.setText(V.MaxThr + " " + V.GetString("D004"));
                    // At or above the threshold (10 + 10 * Thr) the colour depends on bits 1 and 2
                    // of V.Shifting: 4 gives red unless polarity is 1, 2 gives blue unless
                    // polarity is 2; other cases keep the current colour.
                    if (V.MaxThr >= (10 + (V.Thr * 10))) {
                        if ((V.Shifting & 0x06) == 4 && V.Polarity != 1)
                            MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Red));
                        if ((V.Shifting & 0x06) == 2 && V.Polarity != 2)
                            MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Blue));
                    } else {
                        MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Yellow));

                    }
                }

                // QSSError counts consecutive replies at 100; the 40th shows the warning once and
                // latches at 255 until a lower reading arrives.
                if (V.CurrThr == 100) {
                    if (QSSError != 255) QSSError++;
                } else QSSError = 0;

                if (QSSError == 40) {
                    QSSError = 255;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                    builder.setMessage(V.GetString("T0226"));
                    builder.setCancelable(true);
                    builder.setPositiveButton(V.GetString("T0214"), (dialog, which) -> dialog.cancel());

                    AlertDialog alert = builder.create();
                    alert.show();

                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    TextView dialogText = alert.findViewById(android.R.id.message);
                    if (dialogText != null) {
                        dialogText.setGravity(Gravity.CENTER);
                        dialogText.setTextSize(16);
                        dialogText.setTypeface(V.twR);
                    }
                }
            } else {
                // Other switch types show T0207 for a reading of 0 and T0206 otherwise.
                if (V.CurrThr == 0)
                    MainSensorValue.setText(V.GetString("T0207"));
                else {
                    MainSensorValue.setText(V.GetString("T0206"));
                }
            }

            // Custom mode reveals the two extra panels and enables the long-press dialogs on them.
            if (V.CustomMode) {
                CustomFirmware = true;
                customPanel1.setVisibility(View.VISIBLE);
                outputTimePanel.setVisibility(View.VISIBLE);
            } else CustomFirmware = false;

            // Readings of 20000 and above show as '> 20000', and a trailing '*' marks low-RPM
            // shift.
            if (V.CurrRPM < 20000) {
                if (V.LowRPMShift == 1) {
                    MainEngineSpeed.setText(V.CurrRPM + " " + V.GetString("T0204") + "*");
                } else {
                    MainEngineSpeed.setText(V.CurrRPM + " " + V.GetString("T0204"));
                }
            } else { MainEngineSpeed.setText("> 20000 " + V.GetString("T0204")); }

            if (V.CurrRPM != 0) MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Red));
            else MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Yellow));

            // With no valid saved AD zero, an idle reading alongside a live zero in 101..199
            // queues an upload so CalcUpload can store it.
            if (V.SavedADZero < 100) {
                if (V.CurrThr == 0) {
                    if ((V.ADZero > 100) && (V.ADZero < 200)) V.WantData = 4;
                }
            }

            // Any of DN0 bytes 3..5 still at 0xFE makes SetDN fill them from today's date and
            // write them out.
            if ((V.DN0[3] == (byte)0xFE) || (V.DN0[4] == (byte)0xFE) || (V.DN0[5] == (byte)0xFE)) SetDN();
        }

        /*--- Data Upload OK ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x33)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 6;
            TryWrite = 0;
        }

        /*--- Data Upload Error ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x34)) {
            V.InData[1] = 0x00;
            // Up to three retries through WantData 4; TryWrite is reset only by a success reply,
            // so after that, errors go straight to the toast.
            if (TryWrite >= 3) Toast.makeText(this, "Write data error, not stored", Toast.LENGTH_SHORT).show();
            else {
                TryWrite++;
                V.WantData = 4;
            }
        }

        /*--- Save Data OK ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x44)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 1;
        }

        /*--- Upload Suffix OK ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x58)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 6;
        }

        /*--- Read Data OK ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x32)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 6;
        }

        /*--- New Firmware Version ---*/
        if ((V.InData[0] == 0x24) && (V.InData[1] == 0x12)) {
            V.InData[1] = 0x00;
            if (V.WantData != 4) V.WantData = 0;

            int dt;
            // A non-numeric version skips the checks and restarts the check request.
            try {
                dt = Integer.parseInt(V.Ver);
            }
            catch (NumberFormatException nfe){
                V.WantData = 6;
                return;
            }

            if (!isShowDialog){
                // Versions from MinDefVer up to below DefaultVer get the upgrade offer, an equal
                // version gets nothing, and a higher one gets a one-time warning.
                if ((DefaultVer > dt) && (dt>=MinDefVer)){

                    isShowDialog = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

                    TextView title = new TextView(MainView.this);
                    title.setText(V.GetString("T0504"));
                    title.setPadding(20, 30, 20, 10);
                    title.setGravity(Gravity.CENTER);
                    title.setTextColor(Color.BLACK);
                    title.setTextSize(18);
                    title.setTypeface(V.twB);
                    builder.setCustomTitle(title);

                    // Shows the first five characters of V.ProgramVer as four, a dot and one; the
                    // offered version is DefaultVer digit by digit, so 119 becomes 1.1.9.
                    moduleVersion = "";
                    moduleVersion += V.ProgramVer.charAt(0);
                    moduleVersion += V.ProgramVer.charAt(1);
                    moduleVersion += V.ProgramVer.charAt(2);
                    moduleVersion += V.ProgramVer.charAt(3);
                    moduleVersion += ".";
                    moduleVersion += V.ProgramVer.charAt(4);

                    String defaultVersion;
                    defaultVersion = Integer.toString(DefaultVer);

                    String offeredVersion = "";
                    offeredVersion += defaultVersion.charAt(0);
                    offeredVersion += ".";
                    offeredVersion += defaultVersion.charAt(1);
                    offeredVersion += ".";
                    offeredVersion += defaultVersion.charAt(2);

                    V.Stmp = moduleVersion.toLowerCase() + " -> v" + offeredVersion + "\n\n";
                    V.Stmp += V.GetString("T0505");

                    builder.setMessage(V.Stmp);
                    builder.setCancelable(true);
                    // Accepting sends the 0x19 0x57 request at once through Write, then switches
                    // polling to the 0x88 request.
                    builder.setPositiveButton(V.GetString("T0215"), (dialog, which) -> {
                        NowUpgrade = true;
                        SendDefData[0] = 0x19;
                        SendDefData[1] = 0x57;
                        V.SendType = 101;
                        Write(SendDefData, 2, null, 0);
                        SendDefData[1] = 0x00;
                        V.WantData = 7;
                        isShowDialog = false;
                        dialog.cancel();
                    });

                    // Declining drops the connection and stops the SSID checks until onCreate sets
                    // Wantreconnect again.
                    builder.setNegativeButton(V.GetString("T0216"), (dialog, id) -> {
                        isShowDialog = false;
                        V.Connected = false;
                        Wantreconnect = false;
                        dialog.cancel();
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView dialogText = alert.findViewById(android.R.id.message);
                    if (dialogText != null) {
                        dialogText.setGravity(Gravity.CENTER);
                        dialogText.setTextSize(16);
                        dialogText.setTypeface(V.twR);
                    }

                    View divider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                    if (divider != null) { divider.setBackgroundColor(Color.TRANSPARENT); }
                }

                // ErrorVer limits this warning to once per connection; Disconnected clears it.
                if ((dt > DefaultVer) && (!ErrorVer)) {
                    ErrorVer = true;
                    isShowDialog = true;
                    Wantreconnect = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                    builder.setMessage(V.GetString("T0219"));
                    builder.setCancelable(true);

                    builder.setPositiveButton(V.GetString("T0214"), (dialog, id) -> {
                        isShowDialog = false;
                        V.Connected = false;
                        dialog.cancel();
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView dialogText = alert.findViewById(android.R.id.message);
                    if (dialogText != null) {
                        dialogText.setGravity(Gravity.CENTER);
                        dialogText.setTextSize(16);
                        dialogText.setTypeface(V.twR);
                    }
                }
            }
        }
    }

    //--- Set DN (from DN0 and the current date) ---

    private void SetDN() {
        // An unset first part, 0xFE in byte 2, gets fixed values before the date part is filled.
        if(V.DN0[2] == (byte)0xFE) {
            V.DN0[0] = 1;
            V.DN0[1] = 1;
            V.DN0[2] = 22;
        }

        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; the year is stored as years since 2000.
        V.DN0[3] = (byte)(c.get(Calendar.DAY_OF_MONTH) & 0xFF);
        V.DN0[4] = (byte)((c.get(Calendar.MONTH) + 1) & 0xFF);
        V.DN0[5] = (byte)((c.get(Calendar.YEAR) - 2000) & 0xFF);

        // Bytes 11..14 become 0xFF and the image is then sent with WantData 10, which skips
        // CalcUpload.
        V.dataArray[11] = (byte)0xFF;
        V.dataArray[12] = (byte)0xFF;
        V.dataArray[13] = (byte)0xFF;
        V.dataArray[14] = (byte)0xFF;

        // DN0 goes to data bytes 75..80, the range LoadDefaults keeps while connected.
        System.arraycopy(V.DN0, 0, V.dataArray, 75, 6);

        V.WantData = 10;
        V.DN = "";

        // DN is the six bytes as two-digit numbers (7 becomes 07) with a dash after the third,
        // then a dash and V.Ver.
        if (V.DN0[0] < 10) V.DN += "0";
        V.DN += V.DN0[0];
        if (V.DN0[1] < 10) V.DN += "0";
        V.DN += V.DN0[1];
        if (V.DN0[2] < 10) V.DN += "0";
        V.DN += V.DN0[2];
        V.DN += "-";
        if (V.DN0[3] < 10) V.DN += "0";
        V.DN += V.DN0[3];
        if (V.DN0[4] < 10) V.DN += "0";
        V.DN += V.DN0[4];
        if (V.DN0[5] < 10) V.DN += "0";
        V.DN += V.DN0[5];
        V.DN += "-" + V.Ver;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //--- Animate ---

    private final Runnable animeTimer = new Runnable() {
        // UI-thread loop every 150 ms: keeps the screen on only while connected, enables the
        // connection-only tiles and sets WantData 7 once per connection, and plays the WiFi icon
        // animation.
        @Override
        public void run() {

            // Reposted first, so the loop keeps running whatever the branches below do.
            mHandlerAnime.postDelayed(this, 150);

            if (!V.Connected && isScreenOn) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isScreenOn = false;
            }

            if (V.Connected && !isScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isScreenOn = true;
            }

            if (V.Connected) {

                // BlinkWiFiImage acts as a once-per-connection latch: Disconnected sets 0 and this
                // branch sets 100.
                if (V.BlinkWiFiImage < 100) {
                    V.BlinkWiFiImage = 100;
                    Anime = 1;
                    V.WantData = 7;
                    SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
                    SetupWizardImage.setEnabled(true);
                    BypassImage.setBackgroundResource(R.drawable.bypass_a);
                    BypassImage.setEnabled(true);
                    SecurityImage.setBackgroundResource(R.drawable.security_a);
                    SecurityImage.setEnabled(true);
                }

                // Anime 1..10 plays nine frames and then rests on wifi_1 at 0, ten ticks or about
                // 1.5 s; setting Anime to 1 anywhere restarts the run.
                if (Anime != 0) {
                    if (Anime == 1) WiFiImage.setBackgroundResource(R.drawable.wifi_2);
                    if (Anime == 2) WiFiImage.setBackgroundResource(R.drawable.wifi_3);
                    if (Anime == 3) WiFiImage.setBackgroundResource(R.drawable.wifi_4);
                    if (Anime == 4) WiFiImage.setBackgroundResource(R.drawable.wifi_5);
                    if (Anime == 5) WiFiImage.setBackgroundResource(R.drawable.wifi_6);
                    if (Anime == 6) WiFiImage.setBackgroundResource(R.drawable.wifi_7);
                    if (Anime == 7) WiFiImage.setBackgroundResource(R.drawable.wifi_2);
                    if (Anime == 8) WiFiImage.setBackgroundResource(R.drawable.wifi_3);
                    if (Anime == 9) WiFiImage.setBackgroundResource(R.drawable.wifi_4);

                    if (Anime == 10) {
                        WiFiImage.setBackgroundResource(R.drawable.wifi_1);
                        Anime = 0;
                    } else Anime++;
                }
            }
        }
    };

    //--- Exit ---

    public void exit() {

        // After 500 ms the reader and sender threads are interrupted, the socket is closed 100 ms
        // later and the process ends.
        new CountDownTimer(500, 200) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                UDPRead.interrupt();
                UDPWrite.interrupt();
                if (V.udpSocket != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) { }

                    V.udpSocket.close();
                }
                System.exit(0);
            }
        }.start();

        // super.finish() closes the activity now; calling the overridden finish() here would
        // recurse.
        super.finish();
    }

    @Override
    public void finish() {
        // Both loops are stopped first, so mainTimer cannot overwrite the final packet in V.Sd.
        mHandler.removeCallbacks(mainTimer);
        mHandlerAnime.removeCallbacks(animeTimer);
        SystemClock.sleep(100);

        // A final 0x88 request is queued while connected, with 100 ms sleeps before and after it.
        if (V.Connected) {
            SendDefData[0] = 0x23;
            SendDefData[1] = (byte) 0x88;
            Write(SendDefData, 2, null,0);
        }

        SystemClock.sleep(100);
        SaveSettings();

        // Settings are written before V.ClearVars wipes the shared fields.
        V.ClearVars();
        exit();
    }

    //--- Save Settings ---

    private void SaveSettings() {
        // Writes a 128-byte settings file that is zero except for the fields at 20..42, 55, 57 and
        // 58; if the file cannot be opened nothing is written.
        FileOutputStream fos = null;

        try {
            fos = openFileOutput("Settings.dat", Context.MODE_PRIVATE);
        } catch (FileNotFoundException ignored) { }

        byte[] _tmp = new byte[128];

        for (int i = 0; i < 128; i++) _tmp[i] = 0;

        _tmp[20] = (byte) V.KillTable[0];
        _tmp[21] = (byte) V.KillTable[1];
        _tmp[22] = (byte) V.KillTable[2];
        _tmp[23] = (byte) V.KillTable[3];
        _tmp[24] = (byte) V.KillTable[4];
        _tmp[25] = (byte) V.KillTable[5];
        _tmp[26] = (byte) V.KillTable[6];
        _tmp[27] = (byte) V.KillTable[7];
        _tmp[28] = (byte) V.KillTable[8];
        _tmp[29] = 100;
        _tmp[30] = (byte) V.Thr;
        _tmp[31] = (byte) V.PPR;
        _tmp[32] = (byte) V.COD;
        _tmp[33] = (byte) V.Bypass;
        _tmp[34] = (byte) V.SwitchType;

        // 16-bit big-endian RPM values: 3000 is stored as 0x0B 0xB8.
        _tmp[36] = (byte) (V.MinRPM >> 8);
        _tmp[37] = (byte) (V.MinRPM & 0xFF);
        _tmp[38] = (byte) (V.MaxRPM >> 8);
        _tmp[39] = (byte) (V.MaxRPM & 0xFF);

        _tmp[40] = (byte) V.KillAll;
        _tmp[41] = (byte) V.manual;
        // Stored in tens, so 240 becomes 24.
        _tmp[42] = (byte) (V.OT/10);

        _tmp[55] = (byte) (V.AccessOK);

        _tmp[57] = (byte) V.Polarity;

        // Language code to index 0..13; a code not listed leaves 0, the same as en.
        if (V.Language.equalsIgnoreCase("en")) _tmp[58] = 0;
        if (V.Language.equalsIgnoreCase("hu")) _tmp[58] = 1;
        if (V.Language.equalsIgnoreCase("es")) _tmp[58] = 2;
        if (V.Language.equalsIgnoreCase("pt")) _tmp[58] = 3;
        if (V.Language.equalsIgnoreCase("ru")) _tmp[58] = 4;
        if (V.Language.equalsIgnoreCase("de")) _tmp[58] = 5;
        if (V.Language.equalsIgnoreCase("it")) _tmp[58] = 6;
        if (V.Language.equalsIgnoreCase("fr")) _tmp[58] = 7;
        if (V.Language.equalsIgnoreCase("kr")) _tmp[58] = 8;
        if (V.Language.equalsIgnoreCase("jp")) _tmp[58] = 9;
        if (V.Language.equalsIgnoreCase("cz")) _tmp[58] = 10;
        if (V.Language.equalsIgnoreCase("tc")) _tmp[58] = 11;
        if (V.Language.equalsIgnoreCase("pl")) _tmp[58] = 12;
        if (V.Language.equalsIgnoreCase("tr")) _tmp[58] = 13;

        if (fos != null) {
            try {
                fos.write(_tmp);
            } catch (IOException ignored) {
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    //--- Permission message ---

    public void MsgPerm() {
        // Tells the user that permissions are missing; the only way out is the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        builder.setMessage(V.GetString("T2508"));
        builder.setCancelable(false);
        builder.setPositiveButton(V.GetString("T0214"), (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();

        Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View divider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) divider.setBackgroundColor(Color.TRANSPARENT);

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
    }

    //--- Queue a packet for the sender thread (payload is copied from index 1) ---

    public void Write(byte[] header, int headerLen, byte[] payload, int payloadLen) {
        // Fills the shared send buffer and raises V.WriteOK; it sends nothing itself, and a second
        // call before the buffer is taken overwrites it. Example: a 2-byte header and a 97-byte
        // payload give SdL 99.
        System.arraycopy(header, 0, V.Sd, 0, headerLen);
        if (payload != null) System.arraycopy(payload, 1, V.Sd, headerLen, payloadLen);
        V.SdL = headerLen + payloadLen;
        V.WriteOK = true;
    }

    //--- Bind the UDP socket when the module's WiFi becomes available ---

    private class MyNetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        /**
         * Called for each WiFi network that becomes available, matching the request built in
         * onCreate.
         */
        @Override
        public void onAvailable(Network network) {
            // Before API 22 Network.bindSocket has no DatagramSocket overload, so only the flag is
            // set.
            if (Build.VERSION.SDK_INT < 22) {
                V.BindOK = true;
                return;
            }

            // Binds only when the phone's current SSID starts with a quote and V.DefName, routing
            // the socket's traffic over that WiFi network; BindOK is set before the call, so it
            // stays true even if bindSocket throws.
            if (V.wifiManager.getConnectionInfo().getSSID().startsWith("\"" + V.DefName)) {
                try {
                    V.BindOK = true;
                    network.bindSocket(V.udpSocket);
                } catch (IOException ignored) {}
            }
        }
    }
}
