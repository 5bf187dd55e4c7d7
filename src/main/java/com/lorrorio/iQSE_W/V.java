/*
 * Holds the app's shared state as static fields that the activities read and write directly. This
 * covers connection and module settings, send and receive buffers, upgrade handshake flags and the
 * loaded text tables. ClearVars returns much of that state to its start values. GetString looks up
 * display text by a 4- or 5-character code in the FLD or FL byte tables. Nothing here synchronizes
 * access, so every caller sees the same fields as they stand.
 */
package com.lorrorio.iQSE_W;

import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class V {
    public static String AppVer = "";
    public static String Language="";
    public static Typeface twB;
    public static Typeface twR;
    public static int Itmp=0;
    public static String address = "";
    public static boolean Btmp=false;
    public static boolean Permissions=false;
    public static boolean Invalidate = false;
    public static boolean Connected = false;
    public static boolean WriteOK = false;
    public static boolean UpgradeReadOK = false;
    public static boolean received = false;
    public static boolean BindOK = false;
    public static boolean CloseProgressDialog = true;
    public static boolean RunUpgrade = false;
    public static boolean WantReset = false;
    public static boolean CustomMode = false;
    public static String Stmp="";
    public static String ConnectedDevice = "";
    public static String WiFiName = "";
    public static int BlinkWiFiImage = 0;
    public static int TryConnectTime = 0;
    public static int Width = 0;
    public static boolean ChangeSize = false;
    public static int Startcounter=0;
    public static boolean Files=false;
    public static int WantData=0;
    public static boolean iQSE2 = false;
    static int KillAll;
    static int SavedADZero;
    static int manual;
    static int WorkADZero;
    static int ADZero;
    static int SwitchType;
    static int Polarity;
    static int Sended;
    static int Lang;
    static byte[] InData = new byte[1024];
    static byte[] DN0 = new byte[6];
    /**
     * Text tables read by GetString: each entry is a code, one separator byte, then text up to CR,
     * LF or a zero byte; the first zero byte met while scanning ends the search.
     */
    static byte[] FL = new byte[0xFFFF];
    static byte[] FLD = new byte[0xFFFF];
    static byte[] dataArray = new byte[512];
    /**
     * UpgradeView reads byte 0 as a status and byte 1 as the block address wanted next.
     */
    static byte[] UpgradeData = new byte[255];
    static int[] KillTable = new int[10];
    static int[] RPMTable = new int[10];
    static int[][] KillAllTable = new int[5][10];
    static int Proctype;
    static int SendType;
    static int OT;
    static int FC;
    static int Thr;
    static int SelectedPosition;
    static int MaxRPM;
    static int MaxThr;
    static int AccessOK;
    static int Wizard;
    static int MinRPM;
    static int CurrRPM;
    static int CurrThr;
    static int Bypass;
    static int PPR;
    static int COD;
    static int LowRPMShift;
    static int Shifting;
    static String MACAddress = "";
    static String ProgramVer = "";
    static String Ver = "";
    static String DN = "";
    static String ModulePIN = "";
    static InetAddress serverAddr=null;
    static DatagramSocket udpSocket=null;
    static String ConnectedSSID = "";
    static WifiConfiguration WiFiConfig;
    static WifiManager wifiManager;
    static int Received;
    static int RdL;
    static int SdL;
    /**
     * Outgoing packet bytes, with SdL giving how many are in use; UpgradeView fills 66.
     */
    static byte[] Sd = new byte[1024];
    static int SavedData[] = new int[128];
    static String DefName = "iQSE-";
    static int ErrorCnt;
    static int StartUpgrade;
    /**
     * 0 while an upgrade runs, 1 on success, 2 when UpgradeView gives up after timeouts.
     */
    static int FinishUpgrade;
    // The module's addresses; the system properties iqse.ip and iqse.ip2 point them elsewhere.
    static String ip = System.getProperty("iqse.ip", "203.0.113.91");
    static String ip2 = System.getProperty("iqse.ip2", "203.0.113.1");
    static int DefNameLength = 9;
    static int ChangedFilterType = 1;
    static int WaitSendCnt;

    /**
     * Resets connection, upgrade and text state and zero-fills the data buffers. Fields not named
     * here, such as the typefaces, BindOK, MaxRPM and the addresses, keep their values. After a
     * call, GetString returns an empty string until FL and FLD are filled again.
     */
    public static void ClearVars()
    {
        Startcounter = 0;
        BlinkWiFiImage = 0;
        WantData = 0;
        TryConnectTime = 0;
        Width = 0;
        ChangedFilterType = 1;
        Itmp=0;
        Proctype=0;
        address = "";
        Language = "";
        AppVer = "";
        ConnectedDevice = "";
        Connected = false;
        WriteOK = false;
        udpSocket = null;
        Received = 0;
        Sended = 0;
        ErrorCnt=0;
        WaitSendCnt=0;
        StartUpgrade=0;
        FinishUpgrade = 0;
        Wizard = 0;
        WorkADZero = 0;
        SendType=0;
        FC=0;
        Arrays.fill(InData, (byte)0);
        Arrays.fill(DN0, (byte)0);
        Arrays.fill(FL, (byte)0);
        Arrays.fill(FLD, (byte)0);
        Arrays.fill(UpgradeData, (byte)0);
        Arrays.fill(KillTable, 0);
        Arrays.fill(RPMTable, 0);
        Arrays.fill(SavedData, 0);
        WantReset = false;
        Invalidate = false;
        iQSE2 = false;
        RunUpgrade=false;
        Files=false;
        Btmp=false;
        CustomMode = false;
        MACAddress = "";
        ProgramVer = "";
        Ver = "";
        DN = "";
        ModulePIN = "";
        Stmp = "";
    }
    /**
     * Returns the text stored for a code, or an empty string when the code is absent or its length
     * is neither 4 nor 5. Example: with FL holding X1234, a space, Hi and CR, GetString("X1234")
     * matches at the X, skips six bytes, copies Hi and stops at CR.
     */
    public static String GetString(String LangCode)
    {
        byte[] text = new byte[5000];
        int b=0;
        int j = 0;
        if (LangCode.length() == 5) {
            loop1:
            for (j = 0; j < 0xFFFF; j++) {
                if (FL[j] != 0) {
                    if (FL[j] == LangCode.charAt(0) && FL[j + 1] == LangCode.charAt(1) &&
                            FL[j + 2] == LangCode.charAt(2) && FL[j + 3] == LangCode.charAt(3) &&
                            FL[j + 4] == LangCode.charAt(4)) {
                        j += 5;
                        j++;
                        b = 0;
                        while (FL[j] != 0x0A && FL[j] != 0x0D && FL[j] != 0) {
                            text[b] = FL[j];
                            j++;
                            b++;
                        }
                        break loop1;
                   }
               } else {
                    LangCode = "";
                    break;
               }
            }
            // text is zero beyond the copied bytes, so after a miss this string is all zero
            // characters and the trimming below reduces it to "".
            LangCode = new String(text, StandardCharsets.UTF_8);
        }

        // A 5-character lookup never enters this branch, because the string built above is
        // thousands of characters long.
        if (LangCode.length() == 4) {
            for (j = 0; j < 0xFFFF; j++) {
                if (FLD[j] != 0) {
                    if (FLD[j] == LangCode.charAt(0) && FLD[j + 1] == LangCode.charAt(1) &&
                            FLD[j + 2] == LangCode.charAt(2) && FLD[j + 3] == LangCode.charAt(3)) {
                        // Skips the four code bytes and one separator, the same layout as FL with
                        // a shorter code.
                        j += 5;
                        b = 0;
                        while (FLD[j] != 0x0A && FLD[j] != 0x0D && FLD[j] != 0) {
                            text[b] = FLD[j];
                            j++;
                            b++;
                        }
                        break;
                    }
                } else {
                    LangCode = "";
                    break;
                }
            }
            LangCode = new String(text, StandardCharsets.UTF_8);
        }
        // Cuts at the first zero character; for an unhandled length such as "AB", b is still 0 and
        // the result is "".
        for (j = 0; j < LangCode.length(); j++) {
            if (LangCode.charAt(j) == 0) {
                b = j;
                break;
            }
        }
        LangCode = LangCode.substring(0, b);
        // Turns a stored backslash followed by n into a real line break.
        LangCode = LangCode.replace("\\n", "\n");
        return LangCode;
    }
}
