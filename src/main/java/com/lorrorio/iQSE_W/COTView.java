/*
 * Shows and edits cut-off times held in the shared V state, in one of two modes picked by
 * V.manual: 0 shows AdaptiveLayout with a single kill-all seek bar, and any other value shows
 * ExpertLayout with nine rows of RPM threshold and kill time. A timer calls ChangeVisibility every
 * 100 ms on the UI thread. ChangeVisibility compares V's values with the Last* caches and rewrites
 * only the views whose values changed, so edits made in ChangeCOTView show up without an explicit
 * refresh. Tapping a row stores its index in V.SelectedPosition and opens ChangeCOTView. Mode
 * switches, seek bar releases and finish each set V.WantData to 4.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class COTView extends AppCompatActivity {

    ScrollView COTScroll;

    Timer COTTimer;

    /**
     * Bounds of the row pressed by the latest ACTION_DOWN, in its parent's coordinates;
     * ChangeKillTimes tests later moves against it.
     */
    private Rect rect;

    Button BtnAdaptive;
    Button BtnManual;
    LinearLayout AdaptiveLayout;
    LinearLayout ExpertLayout;
    TextView COTKillAll;
    SeekBar COTKillAllSeek;
    /**
     * Index i of these three arrays is the same row, 0 to 8, and every handler and loop here
     * assumes exactly nine rows.
     */
    LinearLayout[] COTKillLayout = new LinearLayout[9];
    TextView[] COTKillRPM = new TextView[9];
    TextView[] COTKillTime = new TextView[9];
    Intent ChangeCOTintent;
    /**
     * True from ACTION_DOWN on a row until the finger leaves that row; only a release while it is
     * still true opens the editor.
     */
    boolean Pressed;

    /**
     * Last values written to the screen; ChangeVisibility redraws a view only when V differs from
     * its cached value.
     */
    int[] LastKillTime = new int[9];
    /**
     * Seek bar progress at the last accepted position, the anchor for the jump limit in
     * onProgressChanged.
     */
    int originalProgress;

    /**
     * Index of the highlighted row, or 100 once its colours have been restored.
     */
    int LastPressed;
    int LastManual;
    int LastKillAll;
    int LastMinRPM;
    int LastMaxRPM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotview);

        ChangeCOTintent = new Intent(this, ChangeCOTView.class);

        COTScroll = findViewById(R.id.COTScroll);
        // Any drag on the scroll view restores the highlighted row's colours and sets the 100
        // marker, so a row touched at the start of a scroll doesn't stay yellow.
        COTScroll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (LastPressed != 100) {
                    BackColor(LastPressed);
                    LastPressed = 100;
                }
            }
            return false;
        });

        AdaptiveLayout = findViewById(R.id.AdaptiveLayout);
        ExpertLayout = findViewById(R.id.ExpertLayout);
        BtnAdaptive = findViewById(R.id.BtnAdaptive);
        // Switching mode acts on ACTION_DOWN and redraws at once instead of waiting for the next
        // timer tick; returning false lets the button's own touch handling go on.
        BtnAdaptive.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                V.manual = 0;
                V.WantData = 4;
                ChangeVisibility();
                refreshdisplay();
            }
            return false;
        });

        BtnManual = findViewById(R.id.BtnManual);
        BtnManual.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                V.manual = 1;
                V.WantData = 4;
                ChangeVisibility();
                refreshdisplay();
            }
            return false;
        });

        COTKillAll = findViewById(R.id.COTKillAll);
        COTKillAllSeek = findViewById(R.id.COTKillAllSeek);
        // The bar has 23 steps, 0 to 22, mapped to progress * 5 + 30, so kill-all runs from 30 to
        // 140; ChangeVisibility maps back with (KillAll - 30) / 5.
        if (COTKillAllSeek != null)
            COTKillAllSeek.setMax(22);
        COTKillAllSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // A user move of more than five steps from the anchor, such as a tap far along
                    // the bar, is snapped back: from progress 4, a tap at 15 returns to 4, while
                    // dragging to 9 is accepted and makes 9 the new anchor. The snap-back call
                    // doesn't come from the user, so it skips this branch.
                    if (progress > originalProgress + 5 || progress < originalProgress - 5)
                        COTKillAllSeek.setProgress(originalProgress);
                    else {
                        originalProgress = progress;
                        // Example: progress 9 gives 9 * 5 + 30 = 75.
                        V.KillAll = (progress * 5) + 30;
                        V.Stmp = V.KillAll + " " + V.GetString("T0213");
                        COTKillAll.setText(V.Stmp);
                        // Updating the cache stops the next tick from writing the same text and
                        // progress back.
                        LastKillAll = V.KillAll;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each drag measures its jump limit from where the bar sits when touched.
                originalProgress = COTKillAllSeek.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release, not each step, sets V.WantData.
                V.WantData = 4;
            }
        });

        COTKillLayout[0] = findViewById(R.id.COTKillLayout0);
        COTKillLayout[1] = findViewById(R.id.COTKillLayout1);
        COTKillLayout[2] = findViewById(R.id.COTKillLayout2);
        COTKillLayout[3] = findViewById(R.id.COTKillLayout3);
        COTKillLayout[4] = findViewById(R.id.COTKillLayout4);
        COTKillLayout[5] = findViewById(R.id.COTKillLayout5);
        COTKillLayout[6] = findViewById(R.id.COTKillLayout6);
        COTKillLayout[7] = findViewById(R.id.COTKillLayout7);
        COTKillLayout[8] = findViewById(R.id.COTKillLayout8);

        COTKillRPM[0] = findViewById(R.id.COTKillRPM0);
        COTKillRPM[1] = findViewById(R.id.COTKillRPM1);
        COTKillRPM[2] = findViewById(R.id.COTKillRPM2);
        COTKillRPM[3] = findViewById(R.id.COTKillRPM3);
        COTKillRPM[4] = findViewById(R.id.COTKillRPM4);
        COTKillRPM[5] = findViewById(R.id.COTKillRPM5);
        COTKillRPM[6] = findViewById(R.id.COTKillRPM6);
        COTKillRPM[7] = findViewById(R.id.COTKillRPM7);
        COTKillRPM[8] = findViewById(R.id.COTKillRPM8);

        COTKillTime[0] = findViewById(R.id.COTKillTime0);
        COTKillTime[1] = findViewById(R.id.COTKillTime1);
        COTKillTime[2] = findViewById(R.id.COTKillTime2);
        COTKillTime[3] = findViewById(R.id.COTKillTime3);
        COTKillTime[4] = findViewById(R.id.COTKillTime4);
        COTKillTime[5] = findViewById(R.id.COTKillTime5);
        COTKillTime[6] = findViewById(R.id.COTKillTime6);
        COTKillTime[7] = findViewById(R.id.COTKillTime7);
        COTKillTime[8] = findViewById(R.id.COTKillTime8);

        // Each row forwards its events with its own index, which ChangeKillTimes uses for colours
        // and for V.SelectedPosition.
        COTKillLayout[0].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,0);
            return false;
        });
        COTKillLayout[1].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,1);
            return false;
        });
        COTKillLayout[2].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,2);
            return false;
        });
        COTKillLayout[3].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,3);
            return false;
        });
        COTKillLayout[4].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,4);
            return false;
        });
        COTKillLayout[5].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,5);
            return false;
        });
        COTKillLayout[6].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,6);
            return false;
        });
        COTKillLayout[7].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,7);
            return false;
        });
        COTKillLayout[8].setOnTouchListener((view, motionEvent) -> {
            ChangeKillTimes(view,motionEvent,8);
            return true;
        });

        // LastManual starts at 5 and the others at 0, so the first ChangeVisibility call applies
        // the mode and draws each nonzero value from V.
        LastManual = 5;
        LastKillAll = 0;
        LastMinRPM = 0;
        LastMaxRPM = 0;
        for (int x = 0; x < 9; x++) LastKillTime[x] = 0;

        ChangeVisibility();
        refreshdisplay();

        // The timer fires at once and then every 100 ms on its own thread; stopTimer cancels it in
        // finish and onDestroy.
        if (COTTimer == null) {
            COTTimer = new Timer("Cut-off Times Timer");
            COTTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 0, 100);
        }
    }

    /**
     * Restores a row's unpressed look: white RPM text and yellow time text.
     */
    void BackColor(int Last) {
        COTKillLayout[Last].setBackgroundColor(0x292929);
        COTKillRPM[Last].setTextColor(0xFFFFFFFF);
        COTKillTime[Last].setTextColor(0xFFFFFF00);
    }

    /**
     * Gives a row press-and-release behaviour: ACTION_DOWN highlights it yellow with black text, a
     * move out of its bounds cancels the press, and ACTION_UP opens ChangeCOTView only if the
     * press was never cancelled. Every release restores the colours.
     */
    void ChangeKillTimes(View view, MotionEvent motionEvent, int Position) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            LastPressed = Position;
            // These bounds are relative to the parent, while getX and getY are relative to the
            // row, so the move test adds the row's left and top to put the touch point in the same
            // frame. Example: a row at left 0, top 200, bottom 260 and a touch at y 70 gives 270,
            // outside, so the press is cancelled.
            rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            Pressed = true;
            COTKillLayout[Position].setBackgroundColor(0xFFFFFF00);
            COTKillRPM[Position].setTextColor(0xFF000000);
            COTKillTime[Position].setTextColor(0xFF000000);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            if (!rect.contains(
                    view.getLeft() + (int) motionEvent.getX(),
                    view.getTop() + (int) motionEvent.getY())) {
                Pressed = false;
                BackColor(Position);
            }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (Pressed) {
                V.SelectedPosition = Position;
                // The editor reads V.SelectedPosition in its onCreate, so it must be set before
                // the start.
                startActivity(ChangeCOTintent);
            }
            BackColor(Position);
        }
    }

    void ChangeVisibility() {

        // When neither button is selected, as on the first call, LastManual is set to 100 so the
        // branch below selects one and sets the layouts.
        if (!BtnAdaptive.isSelected() && !BtnManual.isSelected()) LastManual = 100;

        if (LastManual != V.manual) {
            LastManual = V.manual;
            if (V.manual == 0) {
                BtnAdaptive.setSelected(true);
                BtnManual.setSelected(false);
                AdaptiveLayout.setVisibility(View.VISIBLE);
                ExpertLayout.setVisibility(View.GONE);
            }
            else {
                BtnManual.setSelected(true);
                BtnAdaptive.setSelected(false);
                AdaptiveLayout.setVisibility(View.GONE);
                ExpertLayout.setVisibility(View.VISIBLE);
            }
        }

        if (V.KillAll != LastKillAll) {
            LastKillAll = V.KillAll;
            V.Stmp = V.KillAll + " " + V.GetString("T0213");
            COTKillAll.setText(V.Stmp);
            // Example: KillAll 75 sets progress (75 - 30) / 5 = 9.
            COTKillAllSeek.setProgress((V.KillAll - 30) / 5);
        }

        // Nine RPM thresholds span MinRPM to MaxRPM in eight equal steps, each offset rounded up
        // to a whole 100, and are stored in V.RPMTable, which ChangeCOTView reads. Example: MinRPM
        // 1000 and MaxRPM 6000 give a step of 5000 / 8 = 625, so row 1 is 1000 + 700 = 1700, row 3
        // is 1000 + 1900 = 2900 and row 8 is 6000.
        if (LastMinRPM != V.MinRPM || LastMaxRPM != V.MaxRPM) {
            LastMinRPM = V.MinRPM;
            LastMaxRPM = V.MaxRPM;
            for (int x = 0; x < 9; x++) {
                // The division comes before the multiply, so the step is truncated once: a span of
                // 1001 gives 125 per row.
                int offset = (V.MaxRPM - V.MinRPM) / 8 * x;
                V.RPMTable[x] = V.MinRPM + (((offset + 99) / 100) * 100);
                V.Stmp = V.RPMTable[x] + " " + V.GetString("T0204");
                COTKillRPM[x].setText(V.Stmp);
            }
        }

        // Each kill time is compared and redrawn on its own, so a value edited in ChangeCOTView
        // shows on the first tick after returning.
        for (int x = 0; x < 9; x++)
            if (LastKillTime[x] != V.KillTable[x]) {
                LastKillTime[x] = V.KillTable[x];
                V.Stmp = V.KillTable[x] + " " + V.GetString("T0213");
                COTKillTime[x].setText(V.Stmp);
            }
    }

    /**
     * Sets localised labels, sizes and typefaces; empty text leaves the value labels for
     * ChangeVisibility to fill.
     */
    public void refreshdisplay() {

        Style(R.id.title_paired_devices, V.GetString("T1201"), 18, true, 0);
        Style(R.id.BtnAdaptive, V.GetString("T1202"), 16, false, 0);
        Style(R.id.BtnManual, V.GetString("T1203"), 16, false, 0);

        Style(R.id.COTKillAll, "", 18, true, 0);

        Style(R.id.CUT_TV1, V.GetString("T1210"), 16, false, 0);

        Style(R.id.COTKillRPM0, "", 16, false, 0);
        Style(R.id.COTKillRPM1, "", 16, false, 0);
        Style(R.id.COTKillRPM2, "", 16, false, 0);
        Style(R.id.COTKillRPM3, "", 16, false, 0);
        Style(R.id.COTKillRPM4, "", 16, false, 0);
        Style(R.id.COTKillRPM5, "", 16, false, 0);
        Style(R.id.COTKillRPM6, "", 16, false, 0);
        Style(R.id.COTKillRPM7, "", 16, false, 0);
        Style(R.id.COTKillRPM8, "", 16, false, 0);

        Style(R.id.CUT_TV2, V.GetString("T1211"), 18, true, 0);

        Style(R.id.COTKillTime0, "", 18, true, 0);
        Style(R.id.COTKillTime1, "", 18, true, 0);
        Style(R.id.COTKillTime2, "", 18, true, 0);
        Style(R.id.COTKillTime3, "", 18, true, 0);
        Style(R.id.COTKillTime4, "", 18, true, 0);
        Style(R.id.COTKillTime5, "", 18, true, 0);
        Style(R.id.COTKillTime6, "", 18, true, 0);
        Style(R.id.COTKillTime7, "", 18, true, 0);
        Style(R.id.COTKillTime8, "", 18, true, 0);

        Style(R.id.CUT_TV3, V.GetString("T1204"), 16, false, 0);
        Style(R.id.CUT_TV4, V.GetString("T1205"), 16, false, 0);
        Style(R.id.CUT_TV5, V.GetString("T1206"), 16, false, 0);
        Style(R.id.CUT_TV6, V.GetString("T1207"), 16, false, 0);
        Style(R.id.CUT_TV7, V.GetString("T1208"), 16, false, 0);
        Style(R.id.CUT_TV8, V.GetString("T1209"), 16, false, 0);

    }

    /**
     * A missing view is skipped, empty text keeps the current text, and size 0 keeps the current
     * size. A nonzero offset replaces the layout params with wrap-content ones, a top margin of
     * -offset and a bottom margin of offset.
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

    @Override
    protected void attachBaseContext(Context newBase) {                     //Make text to non scalable when user change Font size or Font zoom in Settings
        // A copy of the configuration is changed and applied as an override before the base
        // context is attached.
        Configuration cfgnew = new Configuration(newBase.getResources().getConfiguration());
        cfgnew.fontScale = 1.0f;
        applyOverrideConfiguration(cfgnew);
        super.attachBaseContext(newBase);
    }

    /**
     * Sets V.Invalidate and V.WantData before leaving, and stops the timer so no tick touches the
     * views after finish.
     */
    @Override
    public void finish() {
        V.Invalidate = true;
        V.WantData = 4;
        stopTimer();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish(), as on a rotation, the screen stops its timer too.
        stopTimer();
        super.onDestroy();
    }

    /**
     * Nulling the timer makes a second call, as from onDestroy after finish, do nothing.
     */
    private void stopTimer() {
        if (COTTimer != null) {
            COTTimer.cancel();
            COTTimer.purge();
            COTTimer = null;
        }
    }

    /**
     * A TimerTask runs on the timer's thread, so the update is posted to the UI thread, where
     * views may be changed.
     */
    private void timerMethod() {
        this.runOnUiThread(timerTick);
    }

    /**
     * One Runnable is kept and posted on every tick.
     */
    private final Runnable timerTick = this::ChangeVisibility;
}
