/*
 * Sends a firmware image to the module one 64-byte block at a time and shows progress while
 * blocking back and touch input. onCreate loads one of four asset files, chosen by V.iQSE2 and
 * V.Proctype, into rd_data, then starts a 10 ms handler loop. Each tick sends the block whose
 * address the module last reported in V.UpgradeData, watches V.received for replies and counts
 * timeouts. The loop ends by setting V.FinishUpgrade to 1 on success or 2 after repeated timeouts,
 * and finish() then resets the shared upgrade flags.
 */
package com.lorrorio.iQSE_W;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UpgradeView extends AppCompatActivity {

    int SendError;
    int rdOK;
    /**
     * Ticks left before the current request counts as timed out; 30 ticks is about 300 ms.
     */
    int ReSend;
    char checksum;
    int Adr;
    TextView percentText;
    InputStream firmwareStream;
    ProgressBar progressBar;
    LinearLayout UpgradeLayout;
    /**
     * Row n holds the data for block address n + 0x20.
     */
    byte[][] rd_data = new byte[0xff][64];

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressBar = findViewById(R.id.progressBar1);
        if (progressBar != null) {
            // 220 steps, one per block offset, so offset 220 (address 0xFC) fills the bar.
            progressBar.setMax(256 - 36);
            progressBar.setProgress(0);
        }

        // A short first countdown: after 8 ticks the timeout branch raises V.UpgradeReadOK, so the
        // first block can go out.
        ReSend = 8;
        SendError = 0;
        rdOK = 0;
        V.FinishUpgrade = 0;
        try {
            if (!V.iQSE2) {
                if (V.Proctype == 1) firmwareStream = getAssets().open("iqse-w/iqse-w1.dat");
                if (V.Proctype == 2) firmwareStream = getAssets().open("iqse-w/iqse-w1b.dat");
            }
            else {
                if (V.Proctype == 1) firmwareStream = getAssets().open("iqse-w/iqse-w2.dat");
                if (V.Proctype == 2) firmwareStream = getAssets().open("iqse-w/iqse-w2b.dat");
            }
        } catch (IOException e) {
        }
        // Loads 221 rows, offsets 0 through 220, covering addresses 0x20 to 0xFC.
        for (int i = 0x00; i < (256 - 35); i++) {
            try {
                firmwareStream.read(rd_data[i]);
            } catch (IOException e) {
            }
        }
        try {
            firmwareStream.close();
        } catch (IOException e) {
        }

        percentText = findViewById(R.id.textView3);
        V.Stmp = "0.0 " + V.GetString("D004");
        percentText.setText(V.Stmp);

        UpgradeLayout = findViewById(R.id.UpgradeLayout);

        Style(R.id.TextView01, V.GetString("T0506"), 22, true, 0);
        Style(R.id.textView1, V.GetString("T0507"), 16, false, 0);
        Style(R.id.textView2, V.GetString("T0510"), 16, false, 0);
        Style(R.id.textView4, V.GetString("T0508") + "\n" + V.GetString("T0509"), 16, false, 0);

        mHandler = new Handler();
        mHandler.post(UpgrTimer);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (V.Width > 250) {
            ViewGroup.LayoutParams layoutParams = UpgradeLayout.getLayoutParams();
            layoutParams.width = V.Width;
            UpgradeLayout.setLayoutParams(layoutParams);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private final Runnable UpgrTimer = new Runnable() {
        public void run() {
            // Returning without reposting is what ends the loop once an outcome is recorded.
            if (V.FinishUpgrade != 0) return;
            ReSend--;
            // Each timeout restarts the 30-tick countdown, bumps SendError and raises
            // UpgradeReadOK to resend the current block; the fourth consecutive one gives up.
            if ( ReSend == 0) {
                ReSend = 30;
                SendError++;
                if (SendError > 3) {
                    V.FinishUpgrade = 2; //unsuccessful
                    finish();
                    return;
                }
                else V.UpgradeReadOK = true;
            }
            // rdOK is nonzero only if V.received was seen on the previous tick, so a block goes
            // out only after a reply.
            if ( V.UpgradeReadOK && rdOK != 0 && V.BindOK) {
                // If this send comes on the tick a timeout just fired, ReSend is already 30 and
                // the error count is kept; a send triggered by a reply before the timeout clears
                // it.
                if ( ReSend != 30 ) SendError = 0;
                ReSend = 30;
                Adr = V.UpgradeData[1];
                V.Sd[0] = (byte) Adr;
                // The checksum byte is the low 8 bits of the address plus the 64 data bytes;
                // adding them signed gives the same low 8 bits as adding them unsigned.
                checksum = (char) (V.Sd[0] & 0xFF);
                for (int i = 0x00; i < 64; i++) {
                    V.Sd[i+1] = rd_data[(Adr - 0x20) & 0xFF][i];
                    checksum += V.Sd[i+1];
                }
                V.Sd[65] = (byte) checksum;
                // Address 0x25 is offset 5: the bar shows 5 and the text 5 × 0.4545 = 2.3; offset
                // 220 shows 100.0.
                progressBar.setProgress((Adr - 0x20) & 0xFF);
                percentText.setText(String.format("%.1f",((Adr - 0x20) & 0xFF) * 0.4545) + " " + V.GetString("D004"));
                // The packet is 66 bytes: address, 64 data bytes, checksum. Clearing received and
                // UpgradeReadOK makes the loop wait for a fresh reply before the next send.
                V.SdL = 66;
                V.received = false;
                V.UpgradeReadOK = false;
                V.WriteOK = true;
                rdOK = 0;
            }
            // Success is a status byte of 0x9C together with an address above 0xFC, past the last
            // block.
            if((V.UpgradeData[1] & 0xff) > 0xFC && (V.UpgradeData[0] & 0xff) == 0x9C) {
                V.FinishUpgrade = 1; //success
                V.serverAddr = null;
                try {
                    V.serverAddr = InetAddress.getByName(V.ip2);
                } catch (UnknownHostException e) {
                }
                finish();
                return;
            }
            else if ( V.received ) {
                // Counts consecutive ticks on which received is set; any tick without it resets
                // the count to 0.
                rdOK++;
            }
            else {
                rdOK = 0;
            }
            mHandler.postDelayed(this, 10);
        }
    };

    public void Style(int id, String text, float size, boolean bold, int margin) {
        TextView label = findViewById(id);
        if (label == null) return;
        if (text.length() != 0) {
            label.setText(text);
        }
        if (size != 0) {
            label.setTextSize(size);
        }
        label.setTypeface(bold ? V.twB : V.twR);

        if (margin != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, -margin, 0, margin);
            label.setLayoutParams(params);
            label.invalidate();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }
    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        final android.content.res.Configuration override = new android.content.res.Configuration(newBase.getResources().getConfiguration());
        // Pins the font scale at 1.0 so the system text-size setting does not resize this layout.
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }
    @Override
    public void finish() {
        V.WantData=100;
        V.StartUpgrade = 0;
        V.RunUpgrade=false;
        // onCreate does not reset UpgradeData, so clearing the address here keeps a later
        // UpgradeView from seeing a stale final address above 0xFC.
        V.UpgradeData[1] = 0;
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }
        mHandler.removeCallbacks(UpgrTimer);
        super.finish();
    }
    @Override
    public void onBackPressed() {
        // Do Nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
