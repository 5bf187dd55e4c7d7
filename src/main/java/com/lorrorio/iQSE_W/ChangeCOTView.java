/*
 * Edits one entry of V.KillTable, the one at V.SelectedPosition, which COTView sets before
 * starting this screen. The seek bar maps progress to progress * 5 + 30 like COTView's kill-all
 * bar and refuses jumps of more than five steps. Each accepted value goes straight into
 * V.KillTable, where COTView's timer picks it up, and releasing the bar sets V.WantData to 4.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChangeCOTView extends AppCompatActivity {

    TextView ChangeCOTRPM;
    TextView ChangeCOTTime;
    SeekBar ChangeCOTSeek;
    /**
     * Progress at the last accepted position; onStartTrackingTouch resets it before each drag.
     */
    int originalProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_cotview);

        ChangeCOTSeek = findViewById(R.id.ChangeCOTSeek);
        ChangeCOTRPM = findViewById(R.id.ChangeCOTRPM);
        ChangeCOTTime = findViewById(R.id.ChangeCOTTime);
        ChangeCOTSeek.setMax(22);
        // Example: a kill time of 75 starts the bar at (75 - 30) / 5 = 9.
        ChangeCOTSeek.setProgress((V.KillTable[V.SelectedPosition] - 30) / 5);

        // Rows 0 to 7 show a closed band ending one below the next row's threshold, such as 1000 -
        // 1699 when the next row starts at 1700; row 8 has no next row, so its band is left open
        // after the dash.
        if (V.SelectedPosition < 8)
            V.Stmp = V.RPMTable[V.SelectedPosition] + " - " + (V.RPMTable[V.SelectedPosition + 1] - 1)
                    + " " + V.GetString("T0204");
        else
            V.Stmp = V.RPMTable[V.SelectedPosition] + " - " + V.GetString("T0204");
        ChangeCOTRPM.setText(V.Stmp);
        V.Stmp = V.KillTable[V.SelectedPosition] + " " + V.GetString("T0213");
        ChangeCOTTime.setText(V.Stmp);

        ChangeCOTSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // As in COTView, a user move more than five steps from the anchor snaps back,
                    // and the snap-back call doesn't come from the user.
                    if (progress > originalProgress + 5 || progress < originalProgress - 5)
                        ChangeCOTSeek.setProgress(originalProgress);
                    else {
                        originalProgress = progress;
                        // COTView compares this shared table with its cache to redraw the matching
                        // row.
                        V.KillTable[V.SelectedPosition] = (progress * 5) + 30;
                        V.Stmp = V.KillTable[V.SelectedPosition] + " " + V.GetString("T0213");
                        ChangeCOTTime.setText(V.Stmp);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = ChangeCOTSeek.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData = 4;
            }
        });

        Style(R.id.cotChange_tv1, V.GetString("T1211") + ":", 16, false, 0);

        Style(R.id.ChangeCOTRPM, "", 18, true, 0);
        Style(R.id.ChangeCOTTime, "", 18, true, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {                     //Make text to non scalable when user change Font size or Font zoom in Settings
        Configuration cfgnew = new Configuration(newBase.getResources().getConfiguration());
        cfgnew.fontScale = 1.0f;
        applyOverrideConfiguration(cfgnew);
        super.attachBaseContext(newBase);
    }

    /**
     * Behaves like COTView.Style: a missing view is skipped, and an empty text or a zero size
     * leaves the current one.
     */
    public void Style(int viewId, String text, float textSize, boolean bold, int offset) {

        TextView view = findViewById(viewId);

        if (view == null)
            return;

        if (text.length() != 0)
            view.setText(text);

        if (textSize != 0)
            view.setTextSize(textSize);

        view.setTypeface(bold ? V.twB : V.twR);

        if (offset != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, offset * (-1), 0, offset);
            view.setLayoutParams(params);
            view.invalidate();
        }
    }
}
