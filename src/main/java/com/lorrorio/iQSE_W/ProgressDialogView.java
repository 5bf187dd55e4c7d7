/*
 * Shows a progress screen with a styled message and closes it after a countdown run by a
 * background Timer. The Timer fires every 5 ms and posts a tick to the UI thread. A tick counts
 * down only while V.BindOK is true, so 200 such ticks close the screen. On close it sets
 * V.CloseProgressDialog and resets MainView.tmr1. Back instead resets V.TryConnectTime.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogView extends AppCompatActivity {

    ProgressBar progress;
    Timer ProgressTimer;
    /**
     * Ticks left before closing; set to 200 in onCreate.
     */
    int  timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);
        progress = findViewById(R.id.progress);

        // Reset on each creation; the tick sets it true only when the countdown ends.
        V.CloseProgressDialog=false;
        timeout=200;

        Style(R.id.textView,V.GetString("T0225"),16f,false);

        // The null check keeps one Timer per instance: first run after 0 ms, then every 5 ms.
        if(ProgressTimer==null){
            ProgressTimer = new Timer("Progress Timer");
            ProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 0, 5);
        }
    }
    @Override
    public synchronized void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // Left with Back or destroyed before the countdown ends, the dialog stops its timer.
        stopTimer();
        super.onDestroy();
    }
    private void stopTimer() {
        if(ProgressTimer!=null){
            ProgressTimer.purge();
            ProgressTimer.cancel();
            ProgressTimer = null;
        }
    }
    @Override
    public void onBackPressed() {

        V.TryConnectTime = 0;

        super.onBackPressed();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration with fontScale forced to 1.0, so the sizes given to
        // Style ignore the user's font-size setting.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }
    private void timerMethod() {

        // Timer callbacks run on the Timer's own thread, so the tick is posted to the UI thread
        // where views and finish() are used.
        this.runOnUiThread(timerTick);
    }
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {

            if(V.BindOK) timeout--;

            // Starting at 200 and dropping by one, timeout hits 0 once; stopTimer then halts the
            // schedule.
            if(timeout==0){

                V.CloseProgressDialog=true;
                MainView.tmr1 = 0;

                stopTimer();
                finish();
            }
        }
    };
    public void Style(int viewId,String text,float textSize,boolean bold) {

        TextView textView =  findViewById(viewId);
        if(textView == null) return ;

        // Empty text or zero size keeps the layout's own value.
        if(text.length()!=0) textView.setText(text);
        if(textSize!=0) textView.setTextSize(textSize);

        if(bold){
            textView.setTypeface(V.twB);
        }
        else{
            textView.setTypeface(V.twR);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event ){
        //消滅對話盒使用者改用按鈕離開
        return true;
    }
}
