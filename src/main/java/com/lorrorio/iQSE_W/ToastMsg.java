/*
 * Shows a short message window near the top of the screen, opens the system Wi-Fi panel, and
 * closes once window focus changes after about a second. A 50 ms handler loop started in onCreate
 * drives this. Tick 10 launches the panel, and ticks past 20 arm the focus flag. onDestroy stops
 * the loop.
 */
package com.lorrorio.iQSE_W;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ToastMsg extends AppCompatActivity {
    int tickCount = 0;
    /**
     * Stays false for roughly the first second, so the focus change caused by the panel opening at
     * tick 10 does not close this window; only a later change does.
     */
    boolean focus = false;
    private Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toast_msg);
        Style(R.id.Msg, V.GetString("T2503"), 18, true, 0);

        mHandler = new Handler();
        mHandler.post(mainTimer);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if ( focus ) finish();
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onDestroy() {
        // The timer reposts itself, so it is removed when the window goes.
        mHandler.removeCallbacks(mainTimer);
        super.onDestroy();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Drops the window an eighth of the display height below the top edge, e.g. 240 px on a
        // display 1920 px tall.
        lp.y = size.y/8;
        getWindowManager().updateViewLayout(v, lp);
    }

    private final Runnable mainTimer = new Runnable() {
        public void run() {
            // Reposting before anything else keeps the loop ticking every 50 ms, so tick 10 falls
            // at about 500 ms and tick 21 at about one second.
            mHandler.postDelayed(this, 50);
            tickCount++;
            if ( tickCount == 10 ) {
                // The Wi-Fi settings panel only exists from Android 10 on
                Intent panelIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                }
                if (panelIntent != null) {
                    startActivity(panelIntent);
                }
            }
            if (tickCount > 20) {
                focus = true;
            }
        }
    };

    /**
     * An empty text or a zero size keeps the layout's own value, while the typeface is set from
     * the shared bold or regular face whenever the label exists.
     */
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
            // A nonzero margin lifts the label by that amount: negative top margin, equal positive
            // bottom margin.
            params.setMargins(0, -margin, 0, margin);
            label.setLayoutParams(params);
            label.invalidate();
        }
    }
}
