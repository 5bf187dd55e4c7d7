/*
 * Builds a settings screen for the RPM limits, the PPR value, a test button and a WiFi suffix,
 * reading and writing the static fields of V. onCreate fills the views from V and attaches
 * listeners that mostly set flags, counters and V fields. The timed work happens in timerTick,
 * which a shared 100 ms Timer posts to the UI thread. Each tick handles button auto-repeat,
 * delayed button release, the long-press toggle and keyboard hiding, then copies changed V values
 * into the views by comparing them with the Last* caches. Numeric codes written to V.WantData
 * follow value changes, and finish and onDestroy stop the timer.
 */
package com.lorrorio.iQSE_W;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class RPMSetupView extends AppCompatActivity
{
    TextView RPMSetupEngineSpeed;
    TextView RPMSetupFirstRPM;
    TextView RPMSetupLastRPM;
    TextView RPMSetupPPR;
    ProgressBar RPMSetupProgressBar;
    ImageView RPMSetupPPRPos;
    ImageView RPMSetupPPRNeg;
    ImageView RPMSetupTest;
    ScrollView RPMSetupScroll;
    ChatEditText wifiSuffixEdit;
    boolean PressedPos=false;
    boolean PressedNeg=false;
    boolean PressedTest=false;
    AlertDialog suffixDlg=null;
    int TurnOffTestButton=0;                                    // test button turn off variable
    int TurnOffPPRPos=0,TurnOffPPRNeg=0;                        // PPR button turn off variables
    int StartPressPos=0,StartPressNeg=0;                        // PPR button counter timer
    private Rect rect;                                          // rectangle to check if touch moves off button
    /**
     * LastPPR, LastRPM, LastMinRPM and LastMaxRPM hold what the views last showed, so timerTick
     * rewrites a view only when its V value has moved. originalProgress is shared by both seek
     * bars and holds the last accepted position of whichever one is being dragged.
     */
    int LastPPR=0,LastRPM,LastMinRPM,LastMaxRPM,originalProgress;
    String LastWifiName;
    /**
     * Static, so the timer is not tied to one instance's fields; stopTimer cancels it and sets it
     * back to null.
     */
    static Timer RPMSetupTimer;
    /**
     * RPMTestPush is nonzero while the test button is held down, and RPMPushCnt counts the 100 ms
     * ticks of that hold.
     */
    int RPMTestPush,RPMPushCnt;                        // RPM test variables
    /**
     * Ticks left before focus is taken from the WiFi suffix field and the soft keyboard is hidden;
     * 0 means no hide is pending and 10 means about one second.
     */
    int ImmTimer=0;
    SeekBar seekFirstRPM;
    SeekBar seekLastRPM;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rpmsetup_view);
        RPMSetupEngineSpeed = findViewById(R.id.RPMSetupEngineSpeed);
        V.Stmp=V.GetString("D003")+" "+V.GetString("T0204");
        RPMSetupEngineSpeed.setText(V.Stmp);
        // -1 differs from any non-negative V.CurrRPM, so the speed text is refreshed on the first
        // connected tick.
        LastRPM=-1;
        RPMSetupProgressBar = findViewById(R.id.RPMSetupProgressBar);
        // Leaves headroom above the upper limit: with V.MaxRPM 8000 the bar's maximum is 10000,
        // and the cast drops any fraction.
        if(RPMSetupProgressBar!=null) RPMSetupProgressBar.setMax((int)(V.MaxRPM*1.25));
        RPMSetupPPR = findViewById(R.id.RPMSetupPPR);
        V.Stmp=V.PPR+"";
        // A stored PPR of 0 is shown as 0.5; timerTick repeats the same mapping.
        if(V.PPR==0) RPMSetupPPR.setText("0.5");
        else RPMSetupPPR.setText(V.Stmp);
        LastPPR=V.PPR;
        RPMSetupFirstRPM = findViewById(R.id.RPMSetupFirstRPM);
        V.Stmp=V.MinRPM+" "+V.GetString("T0204");
        RPMSetupFirstRPM.setText(V.Stmp);
        LastMinRPM=V.MinRPM;
        RPMSetupLastRPM = findViewById(R.id.RPMSetupLastRPM);
        V.Stmp=V.MaxRPM+" "+V.GetString("T0204");
        RPMSetupLastRPM.setText(V.Stmp);
        LastMaxRPM=V.MaxRPM;
        seekLastRPM = findViewById(R.id.seekLastRPM);
        seekFirstRPM = findViewById(R.id.seekFirstRPM);
        // Eighteen 500-step positions give a lower limit from 1000 at progress 0 to 10000 at
        // progress 18.
        if(seekFirstRPM!=null) seekFirstRPM.setMax(18);
        // The upper bar's range depends on the lower limit: for V.MinRPM 3000 the max is
        // (17000-3000)/500 = 28, and progress 28 maps to 3000+1000+28*500 = 18000.
        seekLastRPM.setMax((17000-V.MinRPM)/500);
        seekFirstRPM.setProgress(5);
        seekLastRPM.setProgress(5);
        // Inverse of the upper bar's mapping: V.MinRPM 3000 and V.MaxRPM 7000 give
        // (7000-3000)/500-2 = 6, and 3000+1000+6*500 gives 7000 back.
        seekLastRPM.setProgress(((V.MaxRPM-V.MinRPM)/500)-2);
        seekFirstRPM.setProgress((V.MinRPM-1000)/500);
        seekFirstRPM.invalidate();
        seekLastRPM.invalidate();
        seekFirstRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // V.WantData is set to 4 once the drag ends rather than on every step; the PPR
                // buttons and the long-press toggle use the same code.
                V.WantData=4;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Start position of the drag, against which onProgressChanged rejects jumps.
                originalProgress = seekFirstRPM.getProgress();
            }
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                if(fromUser)
                {
                    // A user move of more than two steps from the last accepted position is
                    // undone, so tapping far from the thumb snaps it back. Dragging still works
                    // because each accepted step updates originalProgress. The restoring
                    // setProgress re-enters this method with fromUser false and recomputes the
                    // values from the restored position.
                    if(progress>originalProgress+2 || progress<originalProgress-2)
                    {
                        seekFirstRPM.setProgress(originalProgress);
                        return;
                    }
                    originalProgress=progress;
                }
                // Program changes, such as the setProgress calls in onCreate and timerTick, also
                // reach this line, since only user moves are range-checked. Example: progress 4
                // gives V.MinRPM 3000.
                V.MinRPM=1000+(progress*500);
                // Keeps at least 1000 between the limits: with V.MaxRPM 3500 and a new V.MinRPM
                // 3000, V.MaxRPM becomes 4000.
                if((V.MinRPM+1000)>=V.MaxRPM) V.MaxRPM=V.MinRPM+1000;
                // Rescaling and repositioning keep the upper bar matching V.MaxRPM for the new
                // lower limit. That setProgress is not from the user, so the upper listener leaves
                // V.MaxRPM alone.
                seekLastRPM.setMax((17000-V.MinRPM)/500);
                seekLastRPM.setProgress(((V.MaxRPM-V.MinRPM)/500)-2);
                // Updating the caches here stops timerTick from pushing the same values back into
                // the bars.
                LastMinRPM=V.MinRPM;
                LastMaxRPM=V.MaxRPM;
                V.Stmp=V.MaxRPM+" "+V.GetString("T0204");
                RPMSetupLastRPM.setText(V.Stmp);
                V.Stmp=V.MinRPM+" "+V.GetString("T0204");
                RPMSetupFirstRPM.setText(V.Stmp);
            }
        });
        seekLastRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                V.WantData=4;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                originalProgress = seekLastRPM.getProgress();
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    // Same jump guard as the lower bar, but allowing five steps either way.
                    if(!(progress<=originalProgress+5 && progress>=originalProgress-5))
                    {
                        seekLastRPM.setProgress(originalProgress);
                        return;
                    }
                    originalProgress=progress;
                    // Within this listener the upper limit stays at least 1000 above the lower
                    // one: V.MinRPM 3000 and progress 6 give 7000.
                    V.MaxRPM=V.MinRPM+1000+(progress*500);
                    V.Stmp=V.MaxRPM+" "+V.GetString("T0204");
                    RPMSetupLastRPM.setText(V.Stmp);
                    LastMaxRPM=V.MaxRPM;
                }
            }
        });
        RPMSetupPPRNeg = findViewById(R.id.RPMSetupPPRNeg);
        if (RPMSetupPPRNeg != null) RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                // Lowers PPR by one at once on touch down, then leaves repeat and release timing
                // to timerTick through PressedNeg, StartPressNeg and TurnOffPPRNeg.
                RPMSetupPPRNeg.setOnTouchListener((view, e) ->
                {
                    if (e.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // The button's bounds in its parent's coordinates, kept for the move check
                        // below.
                        rect= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        // At 0 the press is ignored: PressedNeg stays false, so there is no
                        // highlight and no repeat.
                        if(V.PPR==0) return false;
                        V.PPR--;
                        PressedNeg=true;
                        StartPressNeg=0;
                        RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus_active);
                        TurnOffPPRNeg=0;
                    }
                    if (e.getAction() == MotionEvent.ACTION_MOVE)                                                                       // if touch moves off the button, release the button
                    {
                        // Adding the view's left and top converts the event's view-local position
                        // into the parent coordinates used by rect.
                        if(!rect.contains(view.getLeft()+(int)e.getX(),view.getTop()+(int)e.getY()))
                        {
                            RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                            TurnOffPPRNeg=0;
                            StartPressNeg=0;
                            PressedNeg=false;
                            V.WantData=4;
                        }
                    }
                    // Releasing a button that is still held starts a five-tick countdown of about
                    // 500 ms. After it, timerTick restores the image and sets V.WantData to 4.
                    if (e.getAction() == MotionEvent.ACTION_UP)
                        if(PressedNeg)
                        {
                            TurnOffPPRNeg=5;
                            PressedNeg=false;
                        }
                    return false;
                });
        RPMSetupPPRPos = findViewById(R.id.RPMSetupPPRPos);
        if (RPMSetupPPRPos != null) RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                // Mirror of the minus button, except that the upper bound depends on V.iQSE2.
                RPMSetupPPRPos.setOnTouchListener((view, e) ->
                {
                    if (e.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        rect= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        // PPR tops out at 15 when V.iQSE2 is set and at 2 otherwise. A press at
                        // the cap is ignored, like the minus button at 0.
                        if(V.iQSE2)
                        {
                            if(V.PPR<15) V.PPR++;
                            else return false;
                        }
                        else
                        {
                            if(V.PPR<2) V.PPR++;
                            else return false;
                        }
                        PressedPos=true;
                        StartPressPos=0;
                        RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus_active);
                        TurnOffPPRPos=0;
                    }
                    if (e.getAction() == MotionEvent.ACTION_MOVE)                                                                   // if touch moves off the button, release the button
                    {
                        if(!rect.contains(view.getLeft()+(int)e.getX(),view.getTop()+(int)e.getY()))
                        {
                            RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                            TurnOffPPRPos=0;
                            StartPressPos=0;
                            PressedPos=false;
                            V.WantData=4;
                        }
                    }
                    if (e.getAction() == MotionEvent.ACTION_UP)
                        if(PressedPos)
                        {
                            TurnOffPPRPos=5;
                            PressedPos=false;
                        }
                    return false;
                });
        RPMSetupTest = findViewById(R.id.RPMSetupTest);
        if (RPMSetupTest != null) RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
                RPMSetupTest.setOnTouchListener((view, e) ->
                {
                    if (e.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        RPMTestPush=1;                         // start counting a long press
                        V.WantData=5;
                        rect= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        PressedTest=true;
                        RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_b);
                        TurnOffTestButton=0;                        // reset the button turn off timer
                    }

                    // Cancel and release both stop the long-press count, and timerTick then resets
                    // RPMPushCnt on its next tick.
                    if (e.getAction()==MotionEvent.ACTION_CANCEL)
                        RPMTestPush=0;
                    if (e.getAction() == MotionEvent.ACTION_UP)
                        RPMTestPush=0;
                    if (e.getAction() == MotionEvent.ACTION_MOVE)                                                                   // if touch moves off the button, release the button
                    {
                        // Sliding off only restores the image; RPMTestPush keeps counting until an
                        // up or cancel event arrives.
                        if(!rect.contains(view.getLeft()+(int)e.getX(),view.getTop()+(int)e.getY()))
                        {
                            PressedTest=false;
                            RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
                        }
                    }
                    // As with the PPR buttons, a release starts a five-tick delay before the image
                    // is reset.
                    if (e.getAction() == MotionEvent.ACTION_UP)
                        if(PressedTest)
                        {
                            TurnOffTestButton=5;
                            PressedTest=false;
                        }
                    return false;
                });
        RPMSetupScroll = findViewById(R.id.RPMSetupScroll);
        // Any button held while the page scrolls is released here, the same way as when the finger
        // slides off it.
        RPMSetupScroll.setOnTouchListener((view, e) ->
        {
            if (e.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(PressedTest)                                 // if scroll turn off pprbuttons and test buttons
                {
                    PressedTest=false;
                    RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
                }
                if(PressedPos)
                {
                    RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                    TurnOffPPRPos=0;
                    StartPressPos=0;
                    PressedPos=false;
                    V.WantData=4;
                }
                if(PressedNeg)
                {
                    RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                    TurnOffPPRNeg=0;
                    StartPressNeg=0;
                    PressedNeg=false;
                    V.WantData=4;
                }
            }
            return false;
        });
        // Keeps the last confirmed name so a declined change can be rolled back.
        LastWifiName=V.WiFiName;
        wifiSuffixEdit = findViewById(R.id.WiFiSuffix);
        wifiSuffixEdit.setEnabled(true);
        // Names shorter than two characters are shown as two dashes.
        if(V.WiFiName.length()>=2) wifiSuffixEdit.setText(V.WiFiName);
            else wifiSuffixEdit.setText("--");
        // Returning false from onCreateActionMode keeps the selection menu from appearing.
        // Together with the disabled long click and selection, the field offers no copy or paste.
        wifiSuffixEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return(false); }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return(false); }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return(false); }
            public void onDestroyActionMode(ActionMode mode) { }
        });
        wifiSuffixEdit.setLongClickable(false);
        wifiSuffixEdit.setTextIsSelectable(false);
        wifiSuffixEdit.setOnTouchListener((view, e) ->
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The field takes focus on touch only while V.Connected is true. Setting ImmTimer
                // to 0 cancels any pending keyboard hide.
                if(V.Connected)
                {
                    ImmTimer = 0;
                    wifiSuffixEdit.requestFocus();
                }
            }
            if(e.getAction() == MotionEvent.ACTION_UP)
            {
                ImmTimer=0;
                // Posted so it runs after the field's own touch handling has placed the cursor,
                // leaving the cursor after the last character.
                wifiSuffixEdit.post(() ->
                {
                    wifiSuffixEdit.setSelection(wifiSuffixEdit.getText().length());
                });
            }
            return false;
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);                               // build WiFi suffix confirmation dialog
        TextView dlgTitle = new TextView(this);
        dlgTitle.setText(V.GetString("T1113"));
        dlgTitle.setPadding(0, 30, 0, 0);
        dlgTitle.setGravity(Gravity.CENTER);
        dlgTitle.setTextColor(Color.BLACK);
        dlgTitle.setTextSize(18);
        dlgTitle.setTypeface(V.twB);
        adb.setCustomTitle(dlgTitle);
        adb.setMessage(V.GetString("T1114"));
        adb.setCancelable(false);
        // Confirming makes the new name the rollback point and sets V.WantData to 11. ImmTimer
        // hides the keyboard, and the screen closes when a one-second CountDownTimer finishes.
        adb.setPositiveButton(V.GetString("T0214"), (dialog, id) ->
        {
                    LastWifiName=V.WiFiName;
                    ImmTimer=10;
                    V.WantData=11;
                    dialog.cancel();
                    new CountDownTimer(1000, 100)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                        }
                        public void onFinish()
                        {
                            finish();
                        }

                    }.start();
        });
        // Declining restores both V.WiFiName and the field text to the last confirmed name.
        adb.setNegativeButton(V.GetString("T0904"), (dialog, id) ->
        {
                    V.WiFiName=LastWifiName;
                    wifiSuffixEdit.setText(LastWifiName);
                    ImmTimer=10;
                    dialog.cancel();
        });
        // The dialog is built once here and reused each time focus leaves the field with a changed
        // name.
        suffixDlg = adb.create();
        suffixDlg.hide();
        // Objects.requireNonNull throws here if the dialog has no window.
        Objects.requireNonNull(suffixDlg.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Looks up the platform title divider by name; if no such view is found, the null check
        // skips the recolouring.
        int dividerId = suffixDlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = suffixDlg.findViewById(dividerId);
        if(divider!=null)
            divider.setBackgroundColor(Color.TRANSPARENT);
        // All validation happens when focus is lost, whether the loss comes from an editor action,
        // the back key or ImmTimer.
        wifiSuffixEdit.setOnFocusChangeListener((view, hasFocus) ->
        {
                    if(hasFocus) return;
                    ImmTimer = 10;
                    // Fewer than three characters are rejected: the field is reset to the stored
                    // V.WiFiName and nothing is saved.
                    if (wifiSuffixEdit.length() < 3)
                    {
                        Style(R.id.WiFiSuffix, V.WiFiName,16,true,0);
                        return;
                    }
                    // Longer text is stored at once. The case-insensitive comparison decides
                    // whether the dialog is needed, so a change only in letter case keeps the new
                    // text without confirmation.
                    V.WiFiName = wifiSuffixEdit.getText().toString();
                    Style(R.id.WiFiSuffix, V.WiFiName,16,true,0);
                    if(LastWifiName.equalsIgnoreCase(V.WiFiName)) return;
                    suffixDlg.show();
                    // The button styling is reapplied every time the dialog is shown.
                    suffixDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 122, 255));
                    suffixDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    suffixDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
                    suffixDlg.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
                    suffixDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(0, 122, 255));
                    suffixDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                    suffixDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
                    suffixDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
        });
        // Any editor action only drops focus; the focus listener then validates and saves.
        wifiSuffixEdit.setOnEditorActionListener((view, actionId, event) ->
        {
            wifiSuffixEdit.clearFocus();
            return true;
        });
        // A back key reported through this ChatEditText listener also drops focus, so the entry is
        // validated the same way.
        wifiSuffixEdit.setKeyImeChangeListener((keyCode, event) ->
        {
            if (KeyEvent.KEYCODE_BACK==event.getKeyCode())
                wifiSuffixEdit.clearFocus();
        });
        // Only one timer is created while the static field is set; finish() and onDestroy cancel it
        // and clear the field so the next onCreate, a recreated screen's too, schedules a new one.
        if(RPMSetupTimer==null)
        {
            // Ticks every 100 ms with no initial delay, handing off to timerMethod on the timer's
            // own thread.
            RPMSetupTimer = new Timer("RPM Setup Timer");
            RPMSetupTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    timerMethod();
                }
            }, 0, 100);
        }
        // TextView.setTextSize takes sp, and attachBaseContext pins the font scale for these sizes
        // to 1.
        Style(R.id.RPM_Title, V.GetString("T1101"),18,true,0);
        Style(R.id.textView13, V.GetString("T1102"),16,false,0);
        Style(R.id.RPM_tv1, V.GetString("T1103"),16,false,0);
        Style(R.id.textView17, V.GetString("T1104"),16,false,0);
        Style(R.id.textView21, V.GetString("T1105"),16,false,0);
        Style(R.id.Suffix, V.GetString("T1111"),16,false,0);
        Style(R.id.RPM_tv2, V.GetString("T1106"),16,false,0);
        Style(R.id.RPM_tv3, V.GetString("T1102"),16,false,0);
        Style(R.id.RPM_tv4, V.GetString("T1107"),16,false,0);
        Style(R.id.RPM_tv5, V.GetString("T1104"),16,false,0);
        Style(R.id.RPM_tv6, V.GetString("T1108"),16,false,0);
        Style(R.id.RPM_tv7, V.GetString("T1105"),16,false,0);
        Style(R.id.RPM_tv8, V.GetString("T1109"),16,false,0);
        Style(R.id.RPM_tv9, V.GetString("T1106"),16,false,0);
        Style(R.id.RPM_tv10, V.GetString("T1110"),16,false,0);
        Style(R.id.RPM_tv11, V.GetString("T1111"),16,false,0);
        Style(R.id.RPM_tv12, V.GetString("T1112"),16,false,0);
        Style(R.id.textView25, "100 "+V.GetString("T0213"),18,true,0);
        Style(R.id.RPMSetupLastRPM, "",18,true,0);
        Style(R.id.RPMSetupFirstRPM, "",18,true,0);
        Style(R.id.RPMSetupPPR, "",18,true,0);
        Style(R.id.RPMSetupEngineSpeed, "",18,true,0);
   }

    /**
     * Restyles one TextView by id. Empty text keeps the current text and textSize 0 keeps the
     * current size. bold selects V.twB and otherwise V.twR, and offset 0 leaves the layout
     * parameters alone.
     */
    public void Style(int viewId, String text, float textSize, boolean bold,int offset)
    {
        TextView tv;
        tv = findViewById(viewId);
        if(tv==null) return;                                                                                    // exit if no view
        if(text.length()!=0) tv.setText(text);
        if(textSize!=0) tv.setTextSize(textSize);
        if(bold)
            tv.setTypeface(V.twB);
        else
            tv.setTypeface(V.twR);
        if(offset!=0)
        {
            // These new parameters replace the view's existing ones, so only the size and margins
            // set here apply.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin raises the view by offset pixels, and the equal bottom margin
            // keeps the total space it takes unchanged.
            lp.setMargins(0, offset * (-1), 0, (offset));
            tv.setLayoutParams(lp);
            tv.invalidate();
        }
    }
    // ************************************************    interface to main UI thread
    private void timerMethod()
    {
        // Views may only be touched on the UI thread, so the Timer thread just posts timerTick
        // there.
        this.runOnUiThread(timerTick);
    }

    // ************************************************
    private final Runnable timerTick = new Runnable()         // run every 100 ms on the UI thread by RPMSetupTimer
    {
        @Override
        public void run()
        {
            // Counts down once per tick. At zero, the suffix field loses focus and the soft
            // keyboard is hidden, so 10 means about one second.
            if(ImmTimer!=0)
            {
                ImmTimer--;
                if(ImmTimer==0)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    wifiSuffixEdit.clearFocus();
                    imm.hideSoftInputFromWindow(wifiSuffixEdit.getWindowToken(), 0);
                }
            }
            // Holding the test button for more than 100 ticks, about ten seconds, toggles
            // V.LowRPMShift between 0 and 1, shows a toast and sets V.WantData to 4. Clearing
            // RPMTestPush means the button must be released and pressed again to toggle once more.
            if(RPMTestPush!=0)
            {
                RPMPushCnt++;
                if(RPMPushCnt>100)
                {
                    RPMPushCnt=0;
                    RPMTestPush=0;
                    if(V.LowRPMShift==0) V.LowRPMShift=1;
                    else V.LowRPMShift=0;
                    if(V.LowRPMShift==1) Toast.makeText(RPMSetupView.this,"Low & High RPM Shift disabled",Toast.LENGTH_LONG).show();
                     else Toast.makeText(RPMSetupView.this,"Low & High RPM Shift enabled",Toast.LENGTH_LONG).show();
                    V.WantData=4;
                 }
            }
            else RPMPushCnt=0;
            // Release delay for the test button: counts its five ticks down only while the button
            // is not held, then restores the idle image.
            if(TurnOffTestButton!=0 && !PressedTest)
            {
                 TurnOffTestButton--;
                 if(TurnOffTestButton==0) RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a); 
            }
            // Auto-repeat: the first extra step comes on tick 10 of a hold, about one second after
            // the step made on touch down. The counter then jumps to 100, so a step follows every
            // third tick (103), about every 300 ms. The value does not go below 0.
            if(PressedNeg)
            {
                 StartPressNeg++;
                 if(StartPressNeg==10)
                 {
                    if(V.PPR!=0) V.PPR--;
                    StartPressNeg=100;
                 }
                 if(StartPressNeg==103)
                 {
                    if(V.PPR!=0) V.PPR--;
                    StartPressNeg=100;
                 }
            }
            // Same repeat timing for the plus button, capped at 15 with V.iQSE2 and at 2 without.
            if(PressedPos)
            {
                 StartPressPos++;
                 if(StartPressPos==10)
                 {
                    if(V.iQSE2)
                    {
                        if(V.PPR<15) V.PPR++;
                    }
                    else if(V.PPR<2) V.PPR++;
                    StartPressPos=100;
                 }
                 if(StartPressPos==103)
                 {
                    if(V.iQSE2)
                    {
                        if(V.PPR<15) V.PPR++;
                    }
                    else if(V.PPR<2) V.PPR++;
                    StartPressPos=100;
                 }
            }
            // When the release delay ends, V.WantData is set to 4 once, covering all steps made
            // during the hold.
            if(TurnOffPPRNeg!=0 && !PressedNeg)
            {
                 TurnOffPPRNeg--;
                 if(TurnOffPPRNeg==0)
                 {
                     RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus); 
                     V.WantData=4;
                 }
            }
            if(TurnOffPPRPos!=0 && !PressedPos)
            {
                 TurnOffPPRPos--;
                 if(TurnOffPPRPos==0)
                 {
                    RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus); 
                    V.WantData=4;
                 }
            }
            // The PPR display updates before the connection check, so it also follows changes made
            // while disconnected.
            V.Stmp=V.PPR+"";
            if(LastPPR!=V.PPR)
            {
                if(V.PPR==0) RPMSetupPPR.setText("0.5");
                else RPMSetupPPR.setText(V.Stmp);
                LastPPR=V.PPR;
            }
            if(!V.Connected) return;                                                    // ------------  exit if no iQSE connected
            if(V.CurrRPM!=LastRPM) 
            {
                // The progress bar clamps the raw value to its range. The text shows values below
                // 20000 as they are and anything higher as > 20000.
                RPMSetupProgressBar.setProgress(V.CurrRPM);
                if(V.CurrRPM<20000)
                    V.Stmp=V.CurrRPM+" "+V.GetString("T0204");
                   else
                    V.Stmp="> 20000 "+V.GetString("T0204");
                RPMSetupEngineSpeed.setText(V.Stmp);
                LastRPM=V.CurrRPM;
            }
            // Changes to V.MinRPM or V.MaxRPM made elsewhere are copied into the bars and labels.
            // Moving the lower bar here re-enters its listener with fromUser false, which
            // recomputes V.MinRPM from the bar position and readjusts the upper bar.
            if(V.MinRPM!=LastMinRPM) 
            {
                LastMinRPM=V.MinRPM;
                seekFirstRPM.setProgress((V.MinRPM-1000)/500);
                V.Stmp=V.MinRPM+" "+V.GetString("T0204");
                RPMSetupFirstRPM.setText(V.Stmp);
            }
            if(V.MaxRPM!=LastMaxRPM) 
            {
                 LastMaxRPM=V.MaxRPM;
                 seekLastRPM.setProgress(((V.MaxRPM-V.MinRPM)/500)-2);
                 V.Stmp=V.MaxRPM+" "+V.GetString("T0204");
                 RPMSetupLastRPM.setText(V.Stmp);
            }
        }
    };
    // ************************************************
    @Override
    protected void attachBaseContext(Context context) {
        // Copies the incoming configuration with a font scale of 1.0, so the sp sizes set through
        // Style ignore the system font-size setting. The override is applied before
        // super.attachBaseContext.
        Configuration configuration = new        Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(context);
    }
    // ************************************************
    @Override
    public void finish()
    {
        // Every exit through finish sets V.Invalidate and writes 4 to V.WantData, including the
        // delayed exit after a confirmed WiFi suffix.
        V.Invalidate=true;
        V.WantData=4;
        stopTimer();
        super.finish();
    }
    @Override
    protected void onDestroy()
    {
        stopTimer();
        super.onDestroy();
    }
    /**
     * The null check lets both finish and onDestroy call this, since the second call finds the
     * field cleared and does nothing. purge drops cancelled tasks from the timer's queue.
     */
    private void stopTimer()
    {
        if (RPMSetupTimer != null) {
            RPMSetupTimer.cancel();
            RPMSetupTimer.purge();
            RPMSetupTimer = null;
        }
    }
}
