/*
 * Runs a settings screen that edits sensor or switch parameters held in static fields of V and
 * shows those fields back on its views. Touch and seek-bar listeners write new values into V, most
 * of them set V.WantData to 4, and then call ChangeVisibility, which compares each field with a
 * cached Last* copy and redraws only what differs. A java.util.Timer fires every 100 ms on its own
 * thread and posts timerTick to the UI thread. Each tick advances two press-and-hold counters and
 * calls ChangeVisibility, so values in V that change between touches also appear. Both finish and
 * onDestroy cancel the timer.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SensorSetupView extends AppCompatActivity {
    TextView SwitchSetupSWActive, SwitchSetupSWInactive, SensorSetupValueText, SensorSetupThresholdText, SensorSetupCODText;
    LinearLayout SensorSetupSwitchTypeLayout, SensorSetupQSESensorLayout;
    SeekBar SensorSetupThresholdSeek, SensorSetupCODSeek;
    /**
     * The Last* fields cache what is currently drawn. InverzActive and ChangeModelType are hold
     * counters: 0 means idle, a press starts them at 1, and timerTick advances them.
     * originalProgress is the reference position for whichever seek bar is being dragged.
     */
    int ChangeModelType, LastChangeModelType, LastCOD, LastThr, LastValue, LastPolarity, LastSwitch, LastSwitchType, InverzActive, originalProgress;
    ProgressBar SensorSetupValueProgressBar;
    Button SensorSetupNC, SensorSetupNO, SensorSetupInactive, SensorSetupActive, QSESensor, QSSwitch;
    ScrollView SensorSetupScroll;
    /**
     * Bounds of the button that took the last ACTION_DOWN, in its parent's coordinates, used to
     * notice a finger sliding off it.
     */
    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setup_view);
        SensorSetupSwitchTypeLayout = findViewById(R.id.SensorSetupSwitchTypeLayout);
        SensorSetupQSESensorLayout = findViewById(R.id.SensorSetupQSESensorLayout);
        SensorSetupCODText = findViewById(R.id.SensorSetupCODText);
        SensorSetupValueText = findViewById(R.id.SensorSetupValueText);
        SensorSetupThresholdText = findViewById(R.id.SensorSetupThresholdText);
        SensorSetupThresholdSeek = findViewById(R.id.SensorSetupThresholdSeek);
        // Progress 0 to 8 maps to V.Thr 1 to 9 below.
        if(SensorSetupThresholdSeek != null) SensorSetupThresholdSeek.setMax(8);
        SensorSetupThresholdSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Any change of more than one step from the last accepted position snaps back,
                    // for example a tap far along the bar. A slow drag still works because each
                    // accepted step moves the reference: from 3, a jump to 6 reverts to 3, while a
                    // move to 4 is kept.
                    if (progress > originalProgress + 1 || progress < originalProgress - 1)
                        SensorSetupThresholdSeek.setProgress(originalProgress);
                    else {
                        originalProgress = progress;
                        // Progress 0 gives Thr 1 and 8 gives 9, which ChangeVisibility shows as
                        // Thr*10+10, so 20 to 100.
                        V.Thr = progress + 1;
                        ChangeVisibility();
                    }
                }
            }
            // Required methods
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The reference is reset at the start of every drag, so sharing originalProgress
                // with the COD bar does not carry one bar's position into the other.
                originalProgress = SensorSetupThresholdSeek.getProgress();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // WantData is set once when the drag ends, not on every step.
                V.WantData = 4;
            }
        });
        SensorSetupScroll = findViewById(R.id.SensorSetupScroll);
        // A scroll movement cancels both hold counters, so a press that turns into a scroll does
        // not fire the long-hold action. Returning false lets the ScrollView still scroll.
        SensorSetupScroll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                InverzActive = 0;
                ChangeModelType = 0;
            }
            return false;
        });

        SensorSetupValueProgressBar = findViewById(R.id.SensorSetupValueProgressBar);
        if(SensorSetupValueProgressBar != null) SensorSetupValueProgressBar.setMax(100);

        QSESensor = findViewById(R.id.QSESensor);
        QSESensor.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The MOVE check below adds getLeft and getTop to the view-relative event
                // coordinates so they are compared with these parent-relative bounds.
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // The hold counter starts only when the sensor type is already chosen and polarity
                // is 1 or 2. The first tap on this button just selects the type.
                if ((V.SwitchType == 0) && ((V.Polarity == 1) || (V.Polarity == 2)))
                    ChangeModelType = 1;
                V.SwitchType = 0;
                V.WantData = 4;
                ChangeVisibility();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    ChangeModelType = 0;
            }
            // Lifting the finger before the counter fires cancels the hold. Returning false leaves
            // the touch to the button's normal handling.
            if (event.getAction() == MotionEvent.ACTION_UP) ChangeModelType = 0;
            return false;
        });
        QSSwitch = findViewById(R.id.QSSwitch);
        QSSwitch.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Picking the switch type sets SwitchType 1, the same value the NO button sets, so
                // it starts as normally open.
                V.SwitchType = 1;
                V.WantData = 4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupNO = findViewById(R.id.SensorSetupNO);
        SensorSetupNO.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                V.SwitchType = 1;
                V.WantData = 4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupNC = findViewById(R.id.SensorSetupNC);
        SensorSetupNC.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                V.SwitchType = 2;
                V.WantData = 4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupActive = findViewById(R.id.SensorSetupActive);
        SensorSetupActive.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // Holding starts the counter only when already active with polarity 1 or 2. The
                // mask 0x0F clears the 0x80 inactive bit, so 0x81 becomes 1, and 0 becomes 2.
                if ((V.Polarity == 1) || (V.Polarity == 2)) InverzActive = 1;
                if (V.Polarity != 0) V.Polarity &= 0x0F; else V.Polarity = 2;
                V.WantData = 4;
                ChangeVisibility();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) InverzActive = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) InverzActive = 0;
            return false;
        });
        SensorSetupInactive = findViewById(R.id.SensorSetupInactive);
        SensorSetupInactive.setOnTouchListener((v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Sets bit 0x80 and keeps the low bits, or gives 0x82 from 0. ChangeVisibility,
                // called below, then turns any value with that bit into 0, so 1 becomes 0x81 and
                // then 0.
                if (V.Polarity != 0)
                    V.Polarity |= 0x80;
                else
                    V.Polarity = 0x82;
                V.WantData = 4;
                V.ChangedFilterType = 1;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupCODSeek = findViewById(R.id.SensorSetupCODSeek);
        if(SensorSetupCODSeek != null) SensorSetupCODSeek.setMax(10);
        SensorSetupCODSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // This bar allows up to five steps from the last accepted position before
                    // snapping back.
                    if (progress > originalProgress + 5 || progress < originalProgress - 5)
                        SensorSetupCODSeek.setProgress(originalProgress);
                    else
                    {
                        originalProgress = progress;
                        // Progress 0 to 10 gives COD 0 to 50 in steps of 5. ChangeVisibility sets
                        // the bar back to COD/5.
                        V.COD = progress * 5;
                        ChangeVisibility();
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = SensorSetupCODSeek.getProgress();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData = 4;
            }
        });

        SwitchSetupSWActive = findViewById(R.id.SwitchSetupSWActive);
        SwitchSetupSWInactive = findViewById(R.id.SwitchSetupSWInactive);
        // The sentinels lie outside the values they track, so the first ChangeVisibility redraws
        // every part.
        LastSwitchType = 100; LastPolarity = 100; InverzActive = 0; ChangeModelType = 0;
        LastSwitch = 100; LastCOD = 1000; LastValue = 1000; LastThr = 100; LastChangeModelType = 100;
        // First run is at once, then every 100 ms. Ticks posted with runOnUiThread wait until
        // onCreate returns, because onCreate holds the UI thread.
        if(SensorSetupTimer == null) {
            SensorSetupTimer = new Timer("Sensor Setup Timer");
            SensorSetupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 0, 100);
        }
        Style(R.id.SensorSetupTitle, V.GetString("T1001"), 18, true, 0);
        Style(R.id.SensorSetup_tv1, V.GetString("T1002"), 16, false, 0);
        Style(R.id.SensorSetup_tv2, V.GetString("T1005"), 16, false, 0);
        Style(R.id.SensorSetup_tv3, V.GetString("T1008"), 16, false, 0);
        Style(R.id.SensorSetup_tv4, V.GetString("T1019"), 16, false, 0);
        Style(R.id.textView13, V.GetString("T1009"), 16, false, 0);
        Style(R.id.textView17, V.GetString("T1010"), 16, false, 0);
        Style(R.id.textView21, V.GetString("T1011"), 16, false, 0);
        Style(R.id.SensorSetup_tv5, V.GetString("T1002"), 16, false, 0);
        Style(R.id.SensorSetup_tv6, V.GetString("T1012"), 16, false, 0);
        Style(R.id.SensorSetup_tv7, V.GetString("T1019"), 16, false, 0);
        Style(R.id.SensorSetup_tv8, V.GetString("T1020"), 16, false, 0);
        Style(R.id.SensorSetup_tv13, V.GetString("T1011"), 16, false, 0);
        Style(R.id.SensorSetup_tv14, V.GetString("T1015"), 16, false, 0);
        Style(R.id.QSESensor, V.GetString("T1003"), 16, false, 0);
        Style(R.id.QSSwitch, V.GetString("T1004"), 16, false, 0);
        Style(R.id.SensorSetupNC, V.GetString("T1006"), 16, false, 0);
        Style(R.id.SensorSetupNO, V.GetString("T1007"), 16, false, 0);
        Style(R.id.SensorSetupActive, V.GetString("T0206"), 16, false, 0);
        Style(R.id.SensorSetupInactive, V.GetString("T0207"), 16, false, 0);
        Style(R.id.SwitchSetupSWActive, V.GetString("T0206"), 18, true, 0);
        Style(R.id.SwitchSetupSWInactive, V.GetString("T0207"), 18, true, 0);
        // Initial draw, after all labels are set.
        ChangeVisibility();
    }

    @Override
    protected void attachBaseContext(Context baseContext)
    {
        // Fixing fontScale at 1.0 stops the system font-size setting from enlarging the sizes
        // passed to Style. The override is applied before super.attachBaseContext, so it is in
        // place before any resources are read.
        final Configuration override = new Configuration(baseContext.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(baseContext);
    }

    /**
     * Empty text or a zero size leaves the layout's value in place. A nonzero offset sets a
     * negative top margin and an equal positive bottom margin.
     */
    public void Style(int id, String text, float textSize, boolean bold, int offset)
    {
        TextView tv = findViewById(id);
        if (tv == null) return;
        if (text.length() != 0) tv.setText(text);
        if (textSize != 0) tv.setTextSize(textSize);
        tv.setTypeface(bold? V.twB : V.twR);
        if (offset!=0) {
            // Width and height become wrap_content, and the margins shift the view up by offset.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, offset*-1, 0, offset);
            tv.setLayoutParams(params);
            tv.invalidate();
        }
    }

    /**
     * Redraws only the parts whose V field differs from its Last* copy, so it is cheap to call
     * after each touch and on every tick. Some branches also write to V: a type change zeroes
     * V.MaxThr and V.CurrThr, and any inactive polarity is stored back as 0.
     */
    void ChangeVisibility()
    {

        // While neither type button is selected, as on the first call or with a SwitchType outside
        // 0 to 2, the type block below runs on every call.
        if (!(QSSwitch.isSelected() || QSESensor.isSelected())) LastSwitchType = 100;
        if (LastSwitchType != V.SwitchType)
        {
            LastSwitchType = V.SwitchType; V.MaxThr = 0; V.CurrThr = 0;
            if (V.SwitchType == 0)
            {
                TextView tv = findViewById(R.id.SensorSetup_tv7);
                if (tv != null) tv.setVisibility(View.VISIBLE);
                tv = findViewById(R.id.SensorSetup_tv8);
                if (tv != null) tv.setVisibility(View.VISIBLE);
                Style(R.id.SensorSetup_tv9, V.GetString("T1009"), 16, false, 0);
                Style(R.id.SensorSetup_tv10, V.GetString("T1013"), 16, false, 0);
                Style(R.id.SensorSetup_tv11, V.GetString("T1010"), 16, false, 0);
                Style(R.id.SensorSetup_tv12, V.GetString("T1014"), 16, false, 0);
                QSESensor.setSelected(true);
                QSSwitch.setSelected(false);
                // The layout with Active and Inactive becomes visible, so the polarity block is
                // forced to redraw.
                LastPolarity = 100;
                SensorSetupQSESensorLayout.setVisibility(View.VISIBLE);
                SensorSetupSwitchTypeLayout.setVisibility(View.GONE);
            }
            else
            {
                // Choosing a switch type sets ChangedFilterType to 1, which drops the "+" from the
                // sensor button's label further down.
                V.ChangedFilterType = 1;
                TextView tv = findViewById(R.id.SensorSetup_tv7);
                if (tv != null) tv.setVisibility(View.GONE);
                tv = findViewById(R.id.SensorSetup_tv8);
                if (tv != null) tv.setVisibility(View.GONE);
                Style(R.id.SensorSetup_tv9, V.GetString("T1005"), 16, false, 0);
                Style(R.id.SensorSetup_tv10, V.GetString("T1017"), 16, false, 0);
                Style(R.id.SensorSetup_tv11, V.GetString("T1008"), 16, false, 0);
                Style(R.id.SensorSetup_tv12, V.GetString("T1018"), 16, false, 0);
            }
            if (V.SwitchType == 1)
            {
                QSESensor.setSelected(false);
                QSSwitch.setSelected(true);
                SensorSetupNO.setSelected(true);
                SensorSetupNC.setSelected(false);
                SensorSetupQSESensorLayout.setVisibility(View.GONE);
                SensorSetupSwitchTypeLayout.setVisibility(View.VISIBLE);
            }
            if (V.SwitchType == 2)
            {
                QSESensor.setSelected(false);
                QSSwitch.setSelected(true);
                SensorSetupNC.setSelected(true);
                SensorSetupNO.setSelected(false);
                SensorSetupQSESensorLayout.setVisibility(View.GONE);
                SensorSetupSwitchTypeLayout.setVisibility(View.VISIBLE);
            }
        }
        if (V.ChangedFilterType != LastChangeModelType)
        {
            LastChangeModelType = V.ChangedFilterType;
            // The "+" is added only when ChangedFilterType is not 1 and V.Connected is true.
            // timerTick sets the type to 1 while disconnected.
            V.Stmp = (V.ChangedFilterType != 1) && (V.Connected) ? V.GetString("T1003") + "+" : V.GetString("T1003");
            QSESensor.setText(V.Stmp);
        }

        if (V.Polarity != LastPolarity)
        {
            LastPolarity = V.Polarity;
            // Bit 0x80 or 0 both count as inactive. The value is stored back as 0 and cached so
            // this block does not run again.
            if (((V.Polarity & 0x80) == 128) || (V.Polarity == 0))
            {
                SensorSetupInactive.setSelected(true);
                SensorSetupActive.setSelected(false);
                V.Polarity = 0;
                LastPolarity = V.Polarity;
            }
            else
            {
                SensorSetupInactive.setSelected(false);
                SensorSetupActive.setSelected(true);
            }
            // Bit 0x01 adds a "+" to the label, and bit 0x02 or 0 leaves it plain. With both bits
            // set, 3, the later test wins and the label is plain.
            if ((V.Polarity & 0x01) == 1) V.Stmp = V.GetString("T0206") + "+";
            if ((V.Polarity & 0x02) == 2) { V.Stmp = V.GetString("T0206"); }
            if (V.Polarity == 0) V.Stmp = V.GetString("T0206");
            SensorSetupActive.setText(V.Stmp);
        }
        // Only for switch types. The current state is drawn yellow and the other grey, so CurrThr
        // 0 highlights Inactive.
        if ((V.SwitchType != 0)&&(LastSwitch != V.CurrThr)) {
            LastSwitch = V.CurrThr;
            SwitchSetupSWActive.setTextColor(0xFF808080); SwitchSetupSWInactive.setTextColor(0xFF808080);
            if (V.CurrThr != 0) SwitchSetupSWActive.setTextColor(0xFFFFFF00); else SwitchSetupSWInactive.setTextColor(0xFFFFFF00);
        }

        if (LastCOD != V.COD) {
            LastCOD = V.COD;
            V.Stmp = V.COD + " " + V.GetString("T0213");
            SensorSetupCODText.setText(V.Stmp);
            // A progress set from code reaches the listener with fromUser false, so it is ignored
            // and no update loop starts. The same holds for the threshold bar below.
            SensorSetupCODSeek.setProgress(V.COD/5);
        }
        if (LastValue != V.MaxThr)
        {
            LastValue = V.MaxThr;
            // The bar's maximum is 100.
            SensorSetupValueProgressBar.setProgress(V.MaxThr);
            V.Stmp = V.MaxThr+" "+V.GetString("D004");
            SensorSetupValueText.setText(V.Stmp);
        }
        if (LastThr != V.Thr)
        {
            LastThr = V.Thr;
            // For example, Thr 4 shows 50.
            V.Stmp = (LastThr*10+10)+" " + V.GetString("D004");
            SensorSetupThresholdText.setText(V.Stmp);
            SensorSetupThresholdSeek.setProgress(LastThr-1);
        }
    }

    /**
     * Runs on the UI thread, so it can touch views and the hold counters without racing the touch
     * listeners.
     */
    private final Runnable timerTick = new Runnable(){
        public void run(){
            // Losing the connection cancels both holds and resets ChangedFilterType to 1.
            if (!V.Connected) { InverzActive = 0; ChangeModelType = 0; V.ChangedFilterType = 1; }
            if (InverzActive != 0)
            {
                InverzActive++;
                // The counter starts at 1 on press and fires once it passes 20, which is 20 ticks
                // or about 2 seconds later. Polarity then toggles between 1 and 2, and other
                // values stay as they are.
                if (InverzActive > 20)
                {
                    InverzActive = 0;
                    if (V.Polarity == 1) V.Polarity = 2;
                    else if (V.Polarity == 2) V.Polarity = 1;
                    V.WantData = 4;
                }
            }
            if (ChangeModelType != 0)
            {
                ChangeModelType++;
                if (ChangeModelType > 20)
                {
                    ChangeModelType = 0;
                    // 0 or 1 becomes 2, and any other value becomes 1.
                    if ((V.ChangedFilterType == 0) || (V.ChangedFilterType == 1)) V.ChangedFilterType = 2;
                    else V.ChangedFilterType = 1;
                    V.WantData = 4;
                }
            }
            // Runs on every tick, so values in V that change without a touch still appear.
            ChangeVisibility();
        }
    };

    Timer SensorSetupTimer;

    @Override
    public void finish()
    {
        // V.Invalidate and V.WantData are set before the screen closes.
        V.Invalidate = true;
        V.WantData = 4;
        stopTimer();
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Destroyed without finish(), as on a rotation, the screen stops its timer too.
        stopTimer();
        super.onDestroy();
    }

    private void stopTimer()
    {
        // cancel stops future runs and purge drops cancelled tasks. Setting the field to null
        // makes later calls do nothing, since finish and onDestroy both call this.
        if (SensorSetupTimer != null) { SensorSetupTimer.cancel(); SensorSetupTimer.purge(); SensorSetupTimer = null; }
    }

    private void timerMethod()
    {
        // The Timer thread is not the UI thread, and views may only be changed on the UI thread.
        this.runOnUiThread(timerTick);
    }
}
