/*
 * Shows one switch for the shared Bypass value and a description. The switch image is set from
 * Bypass when the screen opens. Each press on the switch row flips Bypass between 0 and 1, swaps
 * the image, sets WantData to 4 and sets Invalidate to true. Labels and font scale are handled as
 * in AboutView.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import static com.lorrorio.iQSE_W.V.*;

public class BypassModeView extends AppCompatActivity {
    LinearLayout BypassSwitch;
    ImageView BypassSwitchImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass_mode_view);
        BypassSwitchImage = findViewById(R.id.BypassSwitchImage);
        // Only a value of 1 shows the on image; any other value shows off.
        if (Bypass == 1) {
            BypassSwitchImage.setBackgroundResource(R.drawable.bypass_on);
        } else {
            BypassSwitchImage.setBackgroundResource(R.drawable.bypass_off);
        }
        BypassSwitch = findViewById(R.id.BypassSwitch);
        BypassSwitch.setOnTouchListener((v, event) -> {
            // The toggle fires on press, not on release, so each touch that starts on the row
            // flips the state once, even if the finger then slides away.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Any value other than 0 counts as on and is reset to 0.
                if (Bypass == 0) {
                    Bypass = 1;
                    BypassSwitchImage.setBackgroundResource(R.drawable.bypass_on);
                } else {
                    Bypass = 0;
                    BypassSwitchImage.setBackgroundResource(R.drawable.bypass_off);
                }
                // Both values are set on every toggle, in either direction, after Bypass has
                // changed.
                WantData = 4;
                Invalidate = true;
            }
            return false;
        });
        // The title is bold at size 18 and the body regular at 16; offset 0 leaves the margins
        // alone.
        Style(R.id.Bypass_tv1, GetString("T0801"), 18, true, 0);
        Style(R.id.Bypass_tv2, GetString("T0802"), 16, false, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same font-scale pin as in AboutView: sizes given to Style stay at scale 1.0 whatever the
        // system font size.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    // Applies text, size, typeface and an optional vertical shift to a TextView
    public void Style(int viewId, String text, float textSize, boolean bold, int offset)
    {
        // Works like AboutView's Style: a missing view returns early, empty text or zero size keep
        // the layout's values, and a nonzero offset swaps in wrap-content params with top margin
        // -offset and bottom margin offset.
        TextView view = findViewById(viewId);
        if (view == null) return;
        if (text.length() != 0) view.setText(text);
        if (textSize != 0) view.setTextSize(textSize);
        view.setTypeface(bold ? twB : twR);
        if (offset != 0)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, offset * -1, 0, offset);
            view.setLayoutParams(params);
            view.invalidate();
        }
    }
}
