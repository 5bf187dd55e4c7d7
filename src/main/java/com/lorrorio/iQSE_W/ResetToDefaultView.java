/*
 * Shows a yes/no confirmation screen. Touch listeners on both buttons share one rect and one
 * Pressed flag, and they count a press only when the finger lifts without having left the button's
 * bounds. On such a press the no button just finishes the activity, while the yes button first
 * sets V.WantReset and V.Invalidate to true. Texts and typefaces are applied through Style, and
 * attachBaseContext fixes the font scale at 1.0.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ResetToDefaultView extends AppCompatActivity {
    Button Reset_NO,Reset_YES;
    private Rect rect;
    boolean Pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_to_default_view);

        Reset_NO=findViewById(R.id.Reset_NO);

        Reset_NO.setText(V.GetString("T0216"));

        Reset_NO.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                // The bounds are in the parent's coordinates, so the move check adds v.getLeft()
                // and v.getTop() to the view-relative event position; e.g. a button at left 100
                // touched at x 20 is tested at 120.
                rect=new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
                Pressed=true;
            }
            if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY())) Pressed=false;
            }
            if (event.getAction()==MotionEvent.ACTION_UP) {
                if (Pressed) {
                    finish();
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        });

        Reset_YES=findViewById(R.id.Reset_YES);

        Reset_YES.setText(V.GetString("T0215"));

        Reset_YES.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                rect=new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
                Pressed=true;
            }
            if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY())) Pressed=false;
            }
            if (event.getAction()==MotionEvent.ACTION_UP) {
                if (Pressed) {
                    // Both flags are set before finish() so they already hold when the screen
                    // closes.
                    V.WantReset=true;
                    V.Invalidate=true;
                    finish();
                }
            }
            return false;
        });

        Style(R.id.Title_Reset,V.GetString("T0701"),18,true,0);
        Style(R.id.textView2,V.GetString("T0702"),16,false,0);
        Style(R.id.Reset_NO,V.GetString("T0216"),16,false,0);
        Style(R.id.Reset_YES,V.GetString("T0215"),16,false,0);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // A font scale of 1.0 makes sp text sizes, including those set in Style, ignore the system
        // font-size setting.
        configuration.fontScale = 1.0f;

        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /**
     * An empty text keeps the layout text and a textSize of 0 keeps the layout size. A nonzero
     * offset n moves the view up by n and adds n below, e.g. 6 gives top -6 and bottom 6.
     */
    public void Style(int viewId,String text,float textSize,boolean bold,int offset) {
        TextView tv;
        tv=findViewById(viewId);
        if (tv==null) return;

        if (text.length()!=0) tv.setText(text);
        if (textSize!=0) tv.setTextSize(textSize);
        tv.setTypeface(bold ? V.twB : V.twR);
        if (offset!=0) {
            // These new params replace the layout's own with wrap_content width and height, so any
            // width or weight the layout gave this view is lost.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,offset*-1,0,offset);
            tv.setLayoutParams(lp);
            tv.invalidate();
        }
    }

}
