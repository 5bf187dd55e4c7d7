/*
 * Shows a list of language names and switches the app language when a row is tapped. Each row's
 * touch listener hands its events to ChangeClick, which highlights the row on press, clears the
 * highlight if the finger moves off it, and calls SelectLanguage on release. SelectLanguage maps
 * the row text to a code in V.Language and an index in V.Lang, reads the matching asset file into
 * V.FL, sets V.Invalidate and V.ChangeSize, and closes the screen. attachBaseContext pins the font
 * scale so the system text-size setting does not resize this screen.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

public class LanguageView extends AppCompatActivity {
    TextView[] languageViews = new TextView[30];
    /**
     * rect and down track the one touch in progress and are shared by every row.
     */
    private Rect rect;
    private boolean down = false;
    /**
     * Opened again on each selection and closed right after its single read.
     */
    InputStream inputStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language_view);

        languageViews[0] = findViewById(R.id.Lang0);
        languageViews[1] = findViewById(R.id.Lang1);
        languageViews[2] = findViewById(R.id.Lang2);
        languageViews[3] = findViewById(R.id.Lang3);
        languageViews[4] = findViewById(R.id.Lang4);
        languageViews[5] = findViewById(R.id.Langde);
        languageViews[6] = findViewById(R.id.Langit);
        languageViews[7] = findViewById(R.id.Langfr);
        languageViews[8] = findViewById(R.id.Langkr);
        languageViews[9] = findViewById(R.id.Langjp);
        languageViews[10] = findViewById(R.id.Langcz);
        languageViews[11] = findViewById(R.id.Langtc);
        languageViews[12] = findViewById(R.id.Pol);
        languageViews[13] = findViewById(R.id.Tur);

        // Each listener passes its own TextView as row, so ChangeClick recolours and selects the
        // row that was touched.
        languageViews[0].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[0]);
            return false;
        });
        languageViews[1].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[1]);
            return false;
        });
        languageViews[2].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[2]);
            return false;
        });
        languageViews[3].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[3]);
            return false;
        });
        languageViews[4].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[4]);
            return false;
        });
        languageViews[5].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[5]);
            return false;
        });
        languageViews[6].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[6]);
            return false;
        });
        languageViews[7].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[7]);
            return false;
        });
        languageViews[8].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[8]);
            return false;
        });
        languageViews[9].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[9]);
            return false;
        });
        languageViews[10].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[10]);
            return false;
        });
        languageViews[11].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[11]);
            return false;
        });
        languageViews[12].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[12]);
            return false;
        });
        languageViews[13].setOnTouchListener((v, event) -> {
            ChangeClick(v, event, languageViews[13]);
            return false;
        });
        // The title takes its text from V for key T1401, at 18 sp in the bold typeface with no
        // margin change.
        Style(R.id.LanguageTitle,V.GetString("T1401"),18,true,0);
    }

    /**
     * A missing view makes this return at once. Empty text, a zero fontSize and a zero margin each
     * leave that setting unchanged, but the typeface is set on every call that finds the view.
     */
    public void Style(int id, String text, float fontSize, boolean bold, int margin) {
        TextView view = findViewById(id);
            if (view == null) {
                return;
            }
            if (text.length() != 0) {
                view.setText(text);
            }
            if (fontSize != 0)
                view.setTextSize(fontSize);
            view.setTypeface(bold ? V.twB : V.twR);
        if (margin != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the view up by margin while the bottom keeps the same
            // space; margin 4 gives top -4 and bottom 4. The new params also replace the width and
            // height with WRAP_CONTENT.
            params.setMargins(0, margin * -1, 0, margin);
            view.setLayoutParams(params);
            view.invalidate();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and forces fontScale to 1.0, then applies it before
        // the base context is attached so this screen's text ignores the system font-size setting.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    /**
     * Compares the row text, ignoring case, against each name in turn. If none matches, V.Language
     * and V.Lang keep their earlier values and the file for that earlier language is read again;
     * "Deutsch", for example, sets "de" and 5.
     */
    void SelectLanguage(TextView t){

        if (t.getText().toString().equalsIgnoreCase("English")) {
            V.Language = "en";
            V.Lang = 0;
        }

        if (t.getText().toString().equalsIgnoreCase("Magyar")) {
            V.Language = "hu";
            V.Lang = 1;
        }

        if (t.getText().toString().equalsIgnoreCase("Español")) {
            V.Language = "es";
            V.Lang = 2;
        }

        if (t.getText().toString().equalsIgnoreCase("Português")) {
            V.Language = "pt";
            V.Lang = 3;
        }
        if (t.getText().toString().equalsIgnoreCase("Pycc\u0138\u0438\u0439")) {
            V.Language = "ru";
            V.Lang = 4;
        }
        if (t.getText().toString().equalsIgnoreCase("Deutsch")) {
            V.Language = "de";
            V.Lang = 5;
        }
        if (t.getText().toString().equalsIgnoreCase("Italiano")) {
            V.Language = "it";
            V.Lang = 6;
        }
        if (t.getText().toString().equalsIgnoreCase("Français")) {
            V.Language = "fr";
            V.Lang = 7;
        }
        if (t.getText().toString().equalsIgnoreCase("한국어")) {
            V.Language = "kr";
            V.Lang = 8;
        }
        if (t.getText().toString().equalsIgnoreCase("日本語")) {
            V.Language = "jp";
            V.Lang = 9;
        }
        if (t.getText().toString().equalsIgnoreCase("Čeština")) {
            V.Language = "cz";
            V.Lang = 10;
        }
        if (t.getText().toString().equalsIgnoreCase("繁體中文")) {
            V.Language = "tc";
            V.Lang = 11;
        }
        if (t.getText().toString().equalsIgnoreCase("Polski")) {
            V.Language = "pl";
            V.Lang = 12;
        }
        if (t.getText().toString().equalsIgnoreCase("T\u03cbrk\u00e7e")) {
            V.Language = "tr";
            V.Lang = 13;
        }
        try {
            // The path is built from the code, so "de" opens language/iQSE_lang_de.txt.
            inputStream = getAssets().open("language/iQSE_lang_" + V.Language + ".txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Fills V.FL from its start and stores the number of bytes read in V.Itmp, or -1 if
            // the stream is already at its end.
            V.Itmp = inputStream.read(V.FL);
            inputStream.close();
        } catch (IOException e) {
            V.Invalidate = true;
        }
        // Both flags are set whatever the read did, and then the activity finishes.
        V.Invalidate = true;
        V.ChangeSize = true;
        super.finish();
    }

    public void ChangeClick(View view, MotionEvent event, TextView row){
        // On press the row turns yellow with black text, and its bounds are stored in the parent's
        // coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            row.setBackgroundColor(Color.YELLOW);
            row.setTextColor(Color.BLACK);
            rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            down = true;
        }

        // rect is set only on ACTION_DOWN, which must come first. Leaving the row clears the
        // highlight and down, so the release selects nothing.
        if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            // getX and getY are relative to the row, so adding getLeft and getTop puts the point
            // in the same coordinates as rect. For a row with top 200 and bottom 260, a move to y
            // 70 tests 270, which falls outside.
            if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                row.setTextColor(Color.WHITE);
                down = false;
                row.setBackgroundColor(0x292929);
            }
        }

        // A release selects only while down is still true, and the normal colours come back before
        // the language is chosen.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (down) {
                row.setTextColor(Color.WHITE);
                row.setBackgroundColor(0x292929);
                SelectLanguage(row);
            }
        }
    }

}
