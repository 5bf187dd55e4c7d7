/*
 * Lets the user set, change or remove a four-digit PIN checked against V.ModulePIN. When
 * V.AccessOK is 1 the current-PIN row is hidden and entry starts at the new PIN; otherwise the
 * current PIN must be typed first, and a match unlocks the new-PIN field and sets PossibleDisable.
 * Each field's text watcher rejects a leading 0, acts once four digits are in, and calls
 * UpdateSaveButton, which picks the button's label and enabled state from PossibleDisable, NewPIN
 * and RepPIN. Touching a field clears it and the fields after it, and touching the background
 * calls RemoveFocus, which hides the keyboard and drops unfinished entries. A completed press on
 * the save button copies NewPIN into V.ModulePIN, sets V.WantData to 3 and finishes.
 */
package com.lorrorio.iQSE_W;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SecurityView extends AppCompatActivity {

    EditText CurrentPINText,NewPINText,RepeatPINText,HiddenEditText;
    LinearLayout CurrentPinLayout,SecurityBackground;
    Button SecuritySave;
    ScrollView SecurityScrollView;

    /**
     * Copies of the three fields' texts, kept in step by the watchers and cleared by the touch
     * handlers; UpdateSaveButton reads only NewPIN and RepPIN.
     */
    String CurrPIN="",NewPIN="",RepPIN="";

    /**
     * PossibleDisable turns true only after the current PIN matches. Pressed works with rect as in
     * a tap check: set on down, cleared if the finger leaves the button.
     */
    boolean PossibleDisable=false,Pressed=false;

    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_view);

        CurrentPINText=findViewById(R.id.CurrentPINText);
        NewPINText=findViewById(R.id.NewPINText);
        RepeatPINText=findViewById(R.id.RepeatPINText);

        CurrentPinLayout=findViewById(R.id.CurrentPinLayout);

        SecuritySave=findViewById(R.id.SecuritySave);

        SecurityBackground=findViewById(R.id.SecurityBackground);

        SecurityScrollView=findViewById(R.id.SecurityScrollView);

        HiddenEditText=findViewById(R.id.HiddenEditText);
        // Focus starts on the hidden field so that none of the PIN fields holds it when the screen
        // opens.
        if (HiddenEditText!=null) HiddenEditText.requestFocus();

        // The button starts disabled, and UpdateSaveButton keeps it so because no new PIN has been
        // entered yet.
        SecuritySave.setEnabled(false);
        PossibleDisable=false;
        UpdateSaveButton();

        SecuritySave.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                rect=new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
                Pressed=true;
            }
            if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY())) Pressed=false;
            }
            if (event.getAction()==MotionEvent.ACTION_UP) {
                if (Pressed) {
                    // When the button shows the remove label, NewPIN is empty, so an empty string
                    // is stored.
                    V.ModulePIN=NewPIN;
                    V.WantData=3;
                    finish();
                }
            }
            return false;
        });


        if (V.AccessOK==1) {
            CurrentPinLayout.setVisibility(LinearLayout.GONE);
            NewPINText.setEnabled(true);
            RepeatPINText.setEnabled(false);
        } else {
            CurrentPinLayout.setVisibility(LinearLayout.VISIBLE);
            CurrentPINText.setEnabled(true);
            NewPINText.setEnabled(false);
            RepeatPINText.setEnabled(false);
        }


        // Touches on the scroll area and the background call RemoveFocus on ACTION_DOWN; returning
        // false lets scrolling and other handling continue.
        SecurityScrollView.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) RemoveFocus();
            return false;
        });

        SecurityBackground.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) RemoveFocus();
            return false;
        });


        CurrentPINText.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                // Each setText("") fires that field's watcher, which calls UpdateSaveButton again
                // with the cleared values. A disabled view doesn't pass touches to its listener,
                // so after a match this reset no longer runs.
                NewPINText.setText("");
                RepeatPINText.setText("");
                CurrentPINText.setText("");
                NewPIN="";
                RepPIN="";
                CurrPIN="";
                NewPINText.setEnabled(false);
                RepeatPINText.setEnabled(false);
                CurrentPINText.requestFocus();
                UpdateSaveButton();
            }
            return false;
        });

        CurrentPINText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CurrPIN=String.valueOf(CurrentPINText.getText());

                // A PIN may not start with 0
                if (CurrPIN.length()!=0 && CurrPIN.charAt(0)=='0') {
                    CurrPIN="";
                    // Clearing the text re-enters this watcher with an empty string, which passes
                    // both checks without effect; e.g. typing "0" leaves the field empty.
                    CurrentPINText.setText("");
                }

                // Example: with V.ModulePIN "1234", typing 1234 enables the new-PIN field and
                // locks this one, while typing 1235 clears it for another try.
                if (CurrPIN.length()==4) {
                    if (V.ModulePIN.equals(CurrPIN)) {
                        NewPINText.setEnabled(true);
                        NewPINText.requestFocus();
                        CurrentPINText.setEnabled(false);
                        // With NewPIN and RepPIN still empty, the UpdateSaveButton call below
                        // switches the button to the remove label and enables it.
                        PossibleDisable=true;
                    } else {
                        CurrPIN="";
                        CurrentPINText.setText("");
                    }
                    UpdateSaveButton();
                }
            }
        });


        // Touching the new-PIN field restarts entry of both the new and the repeated PIN, leaving
        // the current-PIN step as it is.
        NewPINText.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                NewPINText.setText("");
                RepeatPINText.setText("");
                NewPIN="";
                RepPIN="";
                RepeatPINText.setEnabled(false);
                NewPINText.requestFocus();
                UpdateSaveButton();
            }
            return false;
        });

        NewPINText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                NewPIN=String.valueOf(NewPINText.getText());

                if (NewPIN.length()!=0 && NewPIN.charAt(0)=='0') {
                    NewPIN="";
                    NewPINText.setText("");
                }

                // Only a full four-digit new PIN opens the repeat field; RepPIN is reset so an
                // earlier repeat can't count against the new value.
                if (NewPIN.length()==4) {
                    RepeatPINText.setEnabled(true);
                    RepeatPINText.requestFocus();
                    RepPIN="";
                }

                if (NewPINText.length()==0) NewPIN="";

                UpdateSaveButton();
            }
        });

        RepeatPINText.setOnTouchListener((v,event)-> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                RepeatPINText.setText("");
                RepPIN="";
                RepeatPINText.requestFocus();
                UpdateSaveButton();
            }
            return false;
        });

        RepeatPINText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RepPIN=String.valueOf(RepeatPINText.getText());

                if (RepPIN.length()!=0 && RepPIN.charAt(0)=='0') {
                    RepPIN="";
                    RepeatPINText.setText("");
                }

                // Example: new PIN 2580 and repeat 2580 calls RemoveFocus, whose UpdateSaveButton
                // enables saving; a repeat of 2581 is cleared and the button stays disabled.
                if (RepPIN.length()==4) {
                    if (RepPIN.equals(NewPIN)) {
                        RemoveFocus();
                    } else {
                        RepPIN="";
                        RepeatPINText.setText("");
                    }
                }


                if (RepeatPINText.length()==0) RepPIN="";

                UpdateSaveButton();
            }
        });


        Style(R.id.Security_Title,V.GetString("T1301"),18,true,0);
        Style(R.id.textView5,V.GetString("T1302"),16,false,0);
        Style(R.id.Security_tv2,V.GetString("T1303"),16,false,0);
        Style(R.id.textView7,V.GetString("T1304"),16,false,0);
        Style(R.id.textView9,V.GetString("T1301")+":",16,false,0);
        // An empty text keeps whatever label is set, since UpdateSaveButton owns the label; only
        // size and typeface are applied here.
        Style(R.id.SecuritySave,"",16,false,0);


        // The second line of this text depends on V.AccessOK, the same value that decides whether
        // the current-PIN row is shown.
        if (V.AccessOK==1) Style(R.id.Security_tv3,V.GetString("T1309")+"\n"+V.GetString("T1310")+"\n"+V.GetString("T1312"),16,false,0);
        else Style(R.id.Security_tv3,V.GetString("T1309")+"\n"+V.GetString("T1311")+"\n"+V.GetString("T1312"),16,false,0);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // Forces a font scale of 1.0 so sp sizes ignore the system font-size setting, as in the
        // reset screen.
        configuration.fontScale = 1.0f;

        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /**
     * An empty text or a textSize of 0 keeps the layout values. A nonzero offset n sets the top
     * margin to -n and the bottom margin to n.
     */
    public void Style(int viewId,String text,float textSize,boolean bold,int offset) {
        TextView tv;

        tv=findViewById(viewId);
        if (tv==null) return;

        if (text.length()!=0) tv.setText(text);
        if (textSize!=0) tv.setTextSize(textSize);
        tv.setTypeface(bold ? V.twB : V.twR);
        if (offset!=0) {
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,offset*-1,0,offset);
            tv.setLayoutParams(lp);
            tv.invalidate();
        }
    }

    // Updates the save button: it disables the PIN when the current one was confirmed and no new one is entered,
    // otherwise it saves once both new PIN entries match
    public void UpdateSaveButton() {
        // Examples: PossibleDisable true with both entries empty gives the T1306 label, enabled;
        // NewPIN "2580" and RepPIN "2580" gives T1305, enabled; NewPIN "2580" with RepPIN "" gives
        // T1305, disabled.
        if (PossibleDisable && NewPIN.isEmpty() && RepPIN.isEmpty()) {
            SecuritySave.setText(V.GetString("T1306"));
            SecuritySave.setEnabled(true);
        } else {
            SecuritySave.setText(V.GetString("T1305"));
            SecuritySave.setEnabled(NewPIN.length()==4 && NewPIN.equals(RepPIN));
        }
    }

    public void RemoveFocus() {
        InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(NewPINText.getWindowToken(),0);
        imm.hideSoftInputFromWindow(RepeatPINText.getWindowToken(),0);
        imm.hideSoftInputFromWindow(CurrentPINText.getWindowToken(),0);
        imm.hideSoftInputFromWindow(HiddenEditText.getWindowToken(),0);

        // The button state is refreshed first so isEnabled below reflects the current entries.
        UpdateSaveButton();

        // If saving isn't possible yet, partial entries are dropped. A current PIN that already
        // matched has disabled its field, so it is kept and only the new and repeat entries are
        // cleared; e.g. new 25 with no repeat is wiped.
        if (!SecuritySave.isEnabled()) {
            if (V.AccessOK==1) {
                NewPINText.setText("");
                RepeatPINText.setText("");
                NewPIN="";
                RepPIN="";
                RepeatPINText.setEnabled(false);
            } else {
                if (CurrentPINText.isEnabled()) {
                    CurrentPINText.setText("");
                    CurrPIN="";
                }
                NewPINText.setText("");
                RepeatPINText.setText("");
                NewPIN="";
                RepPIN="";
                RepeatPINText.setEnabled(false);
            }
        }
        // Focus returns to the hidden field so no PIN field keeps it after the keyboard is hidden.
        HiddenEditText.requestFocus();
    }
}
