/*
 * Shows the About screen: labels filled from GetString lookups and styled through Style, plus two
 * rows that act as buttons. Each row's touch listener turns its label yellow on press, cancels the
 * press if the finger slides outside the row, and on a release inside opens either a web page in a
 * browser or an email composer through a chooser, then closes the activity. attachBaseContext pins
 * the font scale so the fixed sizes passed to Style are not enlarged by the system font setting.
 */
package com.lorrorio.iQSE_W;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import static com.lorrorio.iQSE_W.V.*;

public class AboutView extends AppCompatActivity {

    TextView AboutWebText,AboutSupportText;
    LinearLayout AboutWebsite,AboutEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);
        AboutWebText = findViewById(R.id.AboutWebText);
        AboutWebsite = findViewById(R.id.AboutWebsite);
        // The listener keeps its own press state in down and rect; the email row below repeats the
        // same logic with separate state.
        AboutWebsite.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            private boolean down = false;
            private Rect rect;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    AboutWebText.setTextColor(Color.YELLOW);
                    // rect is captured in the parent's coordinates at press time, since getLeft
                    // and getTop are relative to the parent.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    down = true;
                }
                // Cancel the press once the finger leaves the view
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // getX and getY are relative to the view, so adding its left and top converts
                    // them to parent coordinates; e.g. with the row at left 100, top 200, right
                    // 300, bottom 260, a touch at x 50, y 20 maps to (150, 220) and stays pressed,
                    // while x -10 maps to 90 and cancels the press.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        AboutWebText.setTextColor(Color.WHITE);
                        down = false;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Only a release whose press was not cancelled by a move outside the row opens
                    // the page.
                    if (down)
                    {
                        AboutWebText.setTextColor(Color.WHITE);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/products/qse"));
                        startActivity(browserIntent);
                        // Finishing removes the About screen, so leaving the browser does not
                        // return to it.
                        AboutView.this.finish();
                    }
                }
                return false;
            }
        });
        AboutSupportText = findViewById(R.id.AboutSupportText);
        AboutEmail = findViewById(R.id.AboutEmail);
        AboutEmail.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            private boolean down = false;
            private Rect rect;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    AboutSupportText.setTextColor(Color.YELLOW);
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    down = true;
                }
                // Cancel the press once the finger leaves the view
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        AboutSupportText.setTextColor(Color.WHITE);
                        down = false;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (down)
                    {
                        AboutSupportText.setTextColor(Color.WHITE);
                        // ACTION_SENDTO with a mailto URI limits the handlers to apps that compose
                        // email; the subject carries the version from AppVer.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@vendor.example", null));
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iQSE v" +AppVer);
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        AboutView.this.finish();
                    }
                }
                return false;
            }
        });
        // Each label's text comes from GetString with the given key; only the two tappable labels
        // are bold, and every call passes offset 0, so no margins change.
        Style(R.id.textView4, GetString("D006") +" v" +AppVer, 18, false, 0);
        Style(R.id.textView33, GetString("T0601"), 16, false, 0);
        Style(R.id.AboutWebText, GetString("D007"), 16, true, 0);
        Style(R.id.textView35, GetString("T0602"), 16, false, 0);
        Style(R.id.AboutSupportText, GetString("D010"), 16, true, 0);
        Style(R.id.textView32, GetString("D008"), 16, false, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The copied configuration forces fontScale to 1.0 so sp sizes ignore the user's font
        // setting, e.g. a size of 16 stays 16 sp instead of acting as 20.8 at a 1.3 scale; the
        // override is applied before the base context is attached, because
        // applyOverrideConfiguration must run before resources are first read.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    // Applies text, size, typeface and an optional vertical shift to a TextView
    public void Style(int viewId, String text, float textSize, boolean bold, int offset)
    {
        // A view id missing from the current layout makes the call do nothing.
        TextView view = findViewById(viewId);
        if (view == null) return;
        // An empty text or a zero size keeps the layout's own value; the typeface is replaced by
        // twB or twR on every call.
        if (text.length() != 0) view.setText(text);
        if (textSize != 0) view.setTextSize(textSize);
        view.setTypeface(bold ? twB : twR);
        if (offset != 0)
        {
            // New wrap-content params replace whatever the layout set, and a negative top margin
            // with an equal bottom margin shifts the view up by offset pixels without changing the
            // space it takes; e.g. offset 4 gives top -4 and bottom 4.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, offset * -1, 0, offset);
            view.setLayoutParams(params);
            view.invalidate();
        }
    }
}
