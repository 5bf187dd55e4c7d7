/*
 * Runs an eight-page setup wizard inside one activity, where each page is a FrameLayout shown one
 * at a time and V.Wizard holds the current page number (1 to 8, or 0 when leaving). The Close and
 * Next touch handlers use Push to confirm a complete tap, swap page visibility, and then call
 * ChangeWizard to restyle the heading, the page dots and the button labels. A Timer fires every
 * 100 ms and posts timerTick to the UI thread, which runs the TimerWizardN method for the current
 * page. Those methods poll V fields and rewrite a label only when its value differs from the last
 * one shown. Touch handlers and ticks share press flags and countdown counters, so a plus/minus
 * image stays active until five ticks after release.
 */
package com.lorrorio.iQSE_W;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WizardView extends AppCompatActivity {
	/**
	 * Bounds of the view that got the most recent ACTION_DOWN, in parent coordinates; Push and
	 * every press handler share it, so a move is always tested against the last pressed view.
	 */
	private Rect rect;
	/**
	 * Slot 0 is never filled; slots 1 to 8 match page numbers, so Im[V.Wizard] indexes the current
	 * page's dot directly.
	 */
	ImageView[] Im = new ImageView[9];
	
	/**
	 * Null whenever no timer runs; onCreate creates one only when null, and stopTimer sets it back
	 * to null.
	 */
	Timer WizardTimer;
	/**
	 * Static fields set in onCreate; they hold the views of the most recently created instance.
	 */
	public static FrameLayout Wiz1;
	public static FrameLayout Wiz2;
	public static FrameLayout Wiz3;
	public static FrameLayout Wiz4;
	public static FrameLayout Wiz5;
	public static FrameLayout Wiz6;
	public static FrameLayout Wiz7;
	public static FrameLayout Wiz8;

	// Wizard2
	TextView Wizard_Head;
	TextView TV_2_EngineSpeed;
	TextView TV_2_PPR;
	ProgressBar TV_2_RPMSetupProgressBar;
	ImageView RPMSetupPPRPos;
	ImageView RPMSetupPPRNeg;
	/**
	 * True while a finger that went down on a plus or minus image is still inside it; the page 2
	 * and page 7 buttons share these flags.
	 */
	boolean PressedPos = false;
	boolean PressedNeg = false;
	boolean Pressed;
	/**
	 * Ticks left before a released plus/minus image gets its idle drawable back; 0 means no
	 * countdown is running.
	 */
	int TurnOffPPRNeg, TurnOffPPRPos;
	/**
	 * Ticks a plus/minus press has been held, driving the auto-repeat in TimerWizard2.
	 */
	int StartPressNeg, StartPressPos;
	/**
	 * Last values written to the page 2 labels, so a tick rewrites a label only after a change.
	 */
	int LastRPM, LastPPR;

	// Wizard3
	ImageView RPMSetupTest;
	/**
	 * Same press-flag and five-tick release countdown pattern as page 2, for the page 3 test
	 * image.
	 */
	boolean PressedTest = false;
	int TurnOffTestButton;

	// Wizard4
	TextView RPMSetupFirstRPM;
	SeekBar TV_4_seekFirstRPM;

	// Wizard5
	TextView RPMSetupLastRPM;
	SeekBar TV_5_seekLastRPM;
	/**
	 * Last MinRPM and MaxRPM shown on pages 4 and 5; the seek bar listeners update them too, so
	 * their own changes are not redrawn again by the timer.
	 */
	int LastMinRPM, LastMaxRPM;

	// Wizard6
	ProgressBar TV_6_SensorSetupValueProgressBar;
	TextView TV_6_SensorSetupValueText;
	TextView TV_6_SensorSetupThresholdText;
	/**
	 * Last sensor value and threshold shown on page 6.
	 */
	int LastValue, LastThr;
	/**
	 * Counts detected events on page 6; after the third it is set to 4, which stops sampling.
	 */
	int ShiftCnt;
	/**
	 * Sum of V.MaxThr taken at each counted event; three samples of 100 give 300, the value
	 * TimerWizard6 tests for.
	 */
	int Thr80;
	
	// Wizard7
	TextView	TV_7_NOC;
	TextView	TV_7_COT;
	ImageView	TV_7_Pos;
	ImageView	TV_7_Neg;
	/**
	 * NOC runs from 1 to 5 and indexes mytimes and mycylinders as NOC - 1; the default 4 selects
	 * 80 and 4.
	 */
	int LastNOC, NOC = 4;
	/**
	 * Only indexes 0 to 2 are written, one per counted event on page 6.
	 */
	int polar[] = new int[10];
	/**
	 * Paired by index with mycylinders: NOC 2 selects 90 and 2, NOC 5 selects 85 and 6.
	 */
	int mytimes[] = {95, 90, 85, 80, 85};
	int mycylinders[] = {1, 2, 3, 4, 6};
	/**
	 * lowThr stays true until V.MaxThr exceeds 39 during sampling; LastShifting starts true, so an
	 * event counts only after V.MaxThr has first read 0; ErrorMsg limits the page 6 warning to one
	 * showing per layout of that page.
	 */
	boolean lowThr = true;
	boolean LastShifting = true;
	boolean ErrorMsg = false;
	
	// allgemein
	Button Wiz_Next, Wiz_Prev;
	/**
	 * Progress value at the start of a drag, shared by both seek bars and moved along with each
	 * accepted change.
	 */
	int originalProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_view);
		// Only the first page starts visible; every other page is hidden until navigation shows
		// it.
		Wiz1 	= findViewById(R.id.Wiz1); 	if (Wiz1 != null) 	Wiz1.setVisibility(View.VISIBLE);
		Wiz2 	= findViewById(R.id.Wiz2); 	if (Wiz2 != null) 	Wiz2.setVisibility(View.GONE);
		Wiz3	= findViewById(R.id.Wiz3);  	if (Wiz3 != null) 	Wiz3.setVisibility(View.GONE);
		Wiz4	= findViewById(R.id.Wiz4);  	if (Wiz4 != null) 	Wiz4.setVisibility(View.GONE);
		Wiz5	= findViewById(R.id.Wiz5);  	if (Wiz5 != null) 	Wiz5.setVisibility(View.GONE);
		Wiz6	= findViewById(R.id.Wiz6);  	if (Wiz6 != null) 	Wiz6.setVisibility(View.GONE);
		Wiz7	= findViewById(R.id.Wiz7);  	if (Wiz7 != null) 	Wiz7.setVisibility(View.GONE);
		Wiz8	= findViewById(R.id.Wiz8);  	if (Wiz8 != null) 	Wiz8.setVisibility(View.GONE);

		Im[1] = findViewById(R.id.Im1);
		Im[2] = findViewById(R.id.Im2);
		Im[3] = findViewById(R.id.Im3);
		Im[4] = findViewById(R.id.Im4);
		Im[5] = findViewById(R.id.Im5);
		Im[6] = findViewById(R.id.Im6);
		Im[7] = findViewById(R.id.Im7);
		Im[8] = findViewById(R.id.Im8);

		// Set before ChangeWizard and before the timer's first tick, both of which read it.
		V.Wizard = 1;

		Wiz_Prev = findViewById(R.id.Wiz1_Close);
		Wiz_Next = findViewById(R.id.Wiz1_Next);

		Wizard_Head	= findViewById(R.id.Wizard_Head);
		// The page checks run from low to high while the page number goes down, so each tap moves
		// back exactly one page; on page 1 the page becomes 0, the activity finishes, and
		// ChangeWizard returns at once.
		Wiz_Prev.setOnTouchListener((view, motionEvent) -> {
			if (Push(view, motionEvent)) {
				if (V.Wizard == 1) {
					V.Wizard = 0;
					finish();
				}
				if (V.Wizard == 2) {
					V.Wizard = 1;
					Wiz2.setVisibility(View.GONE);
					Wiz1.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 3) {
					V.Wizard = 2;
					Wiz3.setVisibility(View.GONE);
					Wiz2.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 4) {
					V.Wizard = 3;
					Wiz4.setVisibility(View.GONE);
					Wiz3.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 5) {
					V.Wizard = 4;
					Wiz5.setVisibility(View.GONE);
					Wiz4.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 6) {
					V.Wizard = 5;
					Wiz6.setVisibility(View.GONE);
					Wiz5.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 7) {
					V.Wizard = 6;
					Wiz7.setVisibility(View.GONE);
					Wiz6.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 8) {
					V.Wizard = 7;
					Wiz8.setVisibility(View.GONE);
					Wiz7.setVisibility(View.VISIBLE);
				}
				ChangeWizard();
			}
			return false;
		});
		// The page checks run from high to low while the page number goes up, so each tap advances
		// exactly one page; page 8 finishes the activity and returns before ChangeWizard.
		Wiz_Next.setOnTouchListener((view, motionEvent) -> {
			if (Push(view, motionEvent)) {
				if (V.Wizard == 8) {
					V.Wizard = 0;
					V.WantData = 4;
					finish();
					return false;
				}
				if (V.Wizard == 7) {
					V.Wizard = 8;
					Wiz7.setVisibility(View.GONE);
					Wiz8.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 6) {
	            	// With a low signal, the first tap shows the warning and stays on page 6; once
	            	// ErrorMsg is set, a later tap moves on to page 7 even if the level is still
	            	// low.
	            	if (lowThr && !ErrorMsg) {	// Aktiver Signalpegel zu gering?
	            		ErrorMsg = true;
	            		AlertDialog.Builder alrt;    	
		            	// Not cancelable, so only the positive button, which cancels it, dismisses
		            	// the dialog.
		            	alrt = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);  	        	 		
		            	final TextView title;	           	 		
			            title 	= new TextView(this);
			            V.Stmp = "\n" + V.GetString("T1516");
			            title.setText(V.Stmp);
			            title.setPadding(10, 10, 10, 10);
			            title.setGravity(Gravity.CENTER);
			            title.setTextColor(Color.BLACK);
			            title.setTypeface(V.twB);
			            title.setTextSize(18);
						alrt.setCustomTitle(title);
						alrt.setCancelable(false);
						alrt.setMessage(V.GetString("T1517") + "\n");
						alrt.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
							dialog.cancel();
						});
						AlertDialog dialog;  
						dialog = alrt.create();
						dialog.show();                   	
		    	        // Styling runs after show(), because the dialog's buttons and message view
		    	        // are only created then.
		    	        View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
		    	        if (divider != null) divider.setBackgroundColor(Color.TRANSPARENT);
		    	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	        
		    	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 122, 255));	  
		    	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
		    	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
		    	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);	        
		    	        TextView textView = dialog.findViewById(android.R.id.message);
		    	        if (textView != null) {
		    	            textView.setGravity(Gravity.CENTER);
		    	            textView.setTextSize(16);
		    	            textView.setTypeface(V.twR);
		    	        }
	    				// Leaves the page at 6 and skips ChangeWizard.
	    				return false;
	            	}
	    			V.Wizard = 7;
					Wiz6.setVisibility(View.GONE);
					Wiz7.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 5) {
					V.Wizard = 6;
					Wiz5.setVisibility(View.GONE);
					Wiz6.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 4) {
					V.Wizard = 5;
					Wiz4.setVisibility(View.GONE);
					Wiz5.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 3) {
					V.Wizard = 4;
					Wiz3.setVisibility(View.GONE);
					Wiz4.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 2) {
					// Records the speed at the moment page 2 is left: 1000 gives 1, 1050 gives 0.
					if (V.CurrRPM < 1050)	V.LowRPMShift = 1;
					else 					V.LowRPMShift = 0;
					V.Wizard = 3;
					Wiz2.setVisibility(View.GONE);
					Wiz3.setVisibility(View.VISIBLE);
				}
				if (V.Wizard == 1) {
					V.Wizard = 2;
					// Set only when moving from page 1 to page 2.
					V.WantReset = true;
					Wiz1.setVisibility(View.GONE);
					Wiz2.setVisibility(View.VISIBLE);
				}
				ChangeWizard();
			}
			return false;
        });
		// Lays out every page once so its labels are filled; ChangeWizard lays out the current
		// page again on each change.
		LayoutWizard1();
		LayoutWizard2();
		LayoutWizard3();
		LayoutWizard4_5();
		LayoutWizard6();
		LayoutWizard7();
		LayoutWizard8();
		// The first run is immediate, then one every 100 ms on the timer's own thread, which is
		// why timerMethod hands the work to the UI thread.
		if (WizardTimer == null) {
			WizardTimer = new Timer("Wizard Timer");
			WizardTimer.schedule(new TimerTask() {
				 @Override
				 public void run() {
					 timerMethod();
				 }
				 }, 0L, 100L);
		}		
        Style(R.id.Title_Wizard, V.GetString("T1501"), 18, true, 0);
        ChangeWizard();
    }
	
	@Override
	protected void attachBaseContext(Context newBase) {   
		// Pins the font scale to 1.0, so the sp text sizes set through Style ignore the system
		// font-size setting.
		Configuration config = new Configuration(newBase.getResources().getConfiguration());
		config.fontScale = 1.0f;
		applyOverrideConfiguration(config);
		super.attachBaseContext(newBase); 
	}

    private void timerMethod() {
    	this.runOnUiThread(timerTick);
    }

    private final Runnable timerTick = () -> {
		// Leaves the wizard on the first tick that finds no connection.
		if (!V.Connected) {
			V.Wizard = 0;
			finish();
			return;
		}
		// At most one page method runs per tick, chosen by V.Wizard.
		if (V.Wizard == 2)			TimerWizard2();
		if (V.Wizard == 3)			TimerWizard3();
		if ((V.Wizard == 4) || (V.Wizard == 5))
			TimerWizard4_5();
		if (V.Wizard == 6)			TimerWizard6();
		if (V.Wizard == 7)			TimerWizard7();
	};
    
    /**
     * Empty text or a zero size keeps the view's current value; bold selects V.twB, otherwise
     * V.twR.
     */
    public void Style(int viewId, String text, float textSize, boolean bold, int offset) {
		final TextView view = findViewById(viewId);
        if (view == null) return;
        
        if (text.length() 	!= 0) 	view.setText(text);
        if (textSize 	!= 0) 	view.setTextSize(textSize);
        view.setTypeface(bold ? V.twB : V.twR);
  
        // A nonzero offset shifts the view up by offset pixels while keeping its height in the
        // layout. This relies on the parent being a LinearLayout.
        if (offset 		!= 0) {
        	// New WRAP_CONTENT params replace whatever width, height and weight the layout gave
        	// the view; offset 5 gives a top margin of -5 and a bottom margin of 5.
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			params.setMargins(0,-1 * offset, 0, offset);
			view.setLayoutParams(params);	
			view.invalidate();
		}
	}
    
    @Override
	public void finish() {
		// Sets V.Invalidate and stops the timer before the base finish.
		V.Invalidate = true;
		stopTimer();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish(), as on a rotation, the wizard stops its timer too.
		stopTimer();
		super.onDestroy();
	}

	/**
	 * Purges and cancels, then clears the field; a second call, as from onDestroy after finish,
	 * finds null and does nothing.
	 */
	private void stopTimer() {
		if (WizardTimer != null) {
			WizardTimer.purge();
			WizardTimer.cancel();
			WizardTimer = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by Back also sets V.Invalidate.
		V.Invalidate = true;
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		// Compares the event position with the decor view's hit rectangle; the event is still
		// dispatched normally either way.
		getWindow().getDecorView().getHitRect(dialogBounds);
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			// Tapped outside dialog
			V.Invalidate = true;
		}
		return super.dispatchTouchEvent(ev);    
	}  
    
    public void ChangeWizard() {
    	// Page 0 means the wizard is closing, and Im[0] is never filled.
    	if (V.Wizard == 0) return;
    	// Resets all eight dots before marking the current one.
    	for (int i = 1; i < 9; i++) Im[i].setBackgroundResource(R.drawable.wizard_potty_inaktiv);
    	Im[V.Wizard].setBackgroundResource(R.drawable.wizard_potty_aktiv);
    	// Page 1 gets a different Close label key, and page 8 a different Next label key.
    	Style(R.id.Wiz1_Close,	V.GetString(V.Wizard == 1 ? "T0217" : "T1502"),16,false,	0);
    	Style(R.id.Wiz1_Next,	V.GetString(V.Wizard == 8 ? "T1523" : "T1503"),16,false,	0);

    	if (V.Wizard == 1) LayoutWizard1();
    	if (V.Wizard == 2) LayoutWizard2();
    	if (V.Wizard == 3){
    		LayoutWizard3();
    		// Pages 3 to 7 each set V.WantData to 4 on entry; pages 1, 2 and 8 do not.
    		V.WantData = 4;
    	}
    	if (V.Wizard == 4) {
    		// Pages 4 and 5 share one layout method, so their headings are set here.
    		Style(R.id.Wizard_Head, V.GetString("T1510"),16,false,	0);
    		Style(R.id.TV_4_0,	V.GetString("T1511"),16,false,	0);
    		LayoutWizard4_5();
    		V.WantData = 4;
    	}
    	if (V.Wizard == 5) {
    		Style(R.id.Wizard_Head, V.GetString("T1512"),16,false,	0);
    		Style(R.id.TV_5_0,	V.GetString("T1513"),16,false,	0);
    		LayoutWizard4_5();
    		V.WantData = 4;
    	}
    	if (V.Wizard == 6) {
    		LayoutWizard6();
    		V.WantData = 4;
    	}
    	if (V.Wizard == 7) {
    		LayoutWizard7();	
    		V.WantData = 4;
    	}
    	if (V.Wizard == 8) {
    		LayoutWizard8();
    	}
    }

    public void LayoutWizard1() {
        Style(R.id.Wizard_Head,	V.GetString("T1504"),16,false,	0);
        Style(R.id.TV_1_0,	V.GetString("T1505"),16,false, 0);
    }
    
    public void LayoutWizard2() {
        Style(R.id.Wizard_Head,	V.GetString("T1506"),16,false,	0);
        Style(R.id.TV_2_0,	V.GetString("T1507"),16,false, 0);
        Style(R.id.TV_2_1, V.GetString("T0303"), 16, false, 0);
        Style(R.id.TV_2_2, V.GetString("T0304"), 16, false, 0);
        // Fills the speed label immediately, before the first tick refreshes it.
        Style(R.id.TV_2_EngineSpeed,	V.CurrRPM + " " + V.GetString("T0204"), 18, true, 0);
        Style(R.id.TV_2_PPR, "", 18, true, 0);
		LastPPR = -1;	// no PPR matches, so the first tick writes the label, 0.5 too
		TV_2_EngineSpeed	= findViewById(R.id.TV_2_EngineSpeed);
		TV_2_PPR			= findViewById(R.id.TV_2_PPR);
		TV_2_RPMSetupProgressBar 	= findViewById(R.id.TV_2_RPMSetupProgressBar);
		if (TV_2_RPMSetupProgressBar != null) {
			// Gives headroom above V.MaxRPM, e.g. 8000 gives a bar maximum of 10000.
			TV_2_RPMSetupProgressBar.setMax((int)(V.MaxRPM*1.25));    
			TV_2_RPMSetupProgressBar.setProgress(V.CurrRPM);	
		}
		RPMSetupPPRNeg 				= findViewById(R.id.TV_2_RPMSetupPPRNeg);
		if (RPMSetupPPRNeg != null) 		RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
		// ACTION_DOWN steps V.PPR down at once unless it is already 0, in which case the press is
		// ignored; holding is handled by TimerWizard2.
		RPMSetupPPRNeg.setOnTouchListener((view, motionEvent) -> {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());	
				if (V.PPR == 0) return false;
				V.PPR--;
				PressedNeg = true;
				StartPressNeg = 0;
				RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus_active);
				TurnOffPPRNeg = 0;
			} 	
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				// getX and getY are relative to the view, so adding its left and top gives parent
				// coordinates comparable with rect; sliding off cancels the press, restores the
				// image and sets V.WantData to 4.
				if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())){			
					RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
					TurnOffPPRNeg = 0;
					StartPressNeg = 0;
					PressedNeg = false;
					V.WantData = 4;
				}
			}
			// Release starts a five-tick countdown, and TimerWizard2 restores the image and sets
			// V.WantData when it ends.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			    if (PressedNeg) {
			    	TurnOffPPRNeg = 5;
			    	PressedNeg = false;	
			    }
			}
			return false;
		});	
		RPMSetupPPRPos 				= findViewById(R.id.TV_2_RPMSetupPPRPos);
		if (RPMSetupPPRPos != null)			RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
		RPMSetupPPRPos.setOnTouchListener((view, motionEvent) -> {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());			
				// The upper limit is 15 when V.iQSE2 is set and 2 otherwise; at the limit the
				// press is ignored and the image stays idle.
				if (V.iQSE2) {
					if (V.PPR >= 15)
						return false;
					V.PPR++;
				} else {
					if (V.PPR >= 2)
						return false;
					V.PPR++;
				}
				PressedPos = true;
				StartPressPos = 0;
				RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus_active);
				TurnOffPPRPos = 0;
			}
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
					RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
					TurnOffPPRPos = 0;
					StartPressPos = 0;
					PressedPos = false;
					V.WantData = 4;
				}
			}
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			    if (PressedPos) {
			    	TurnOffPPRPos = 5;
			    	PressedPos = false;	
			    }
			}
			return false;				    
		});
    }
    
    /**
     * Auto-repeat: the counter counts ticks while held; at 10 ticks (about 1 s) it steps once and
     * jumps to 100, then every third tick (101, 102, 103) steps again and returns to 100, roughly
     * one step per 300 ms, within the same limits as a single press.
     */
    public void TimerWizard2() {	
    	if (PressedNeg) {
    		StartPressNeg++;
    		if (StartPressNeg == 10) {
				if (V.PPR != 0) V.PPR--;
        		StartPressNeg = 100;
        	}
    		if (StartPressNeg == 103) {
				if (V.PPR != 0) V.PPR--;
        		StartPressNeg = 100;
        	}
    	}
    	if (PressedPos) {
    		StartPressPos++;
    		if(StartPressPos == 10) {
				if (V.iQSE2==true) {
					if (V.PPR < 15) V.PPR++;
				} else {
					if (V.PPR < 2)  V.PPR++;
				}
        		StartPressPos = 100;
        	}
    		if (StartPressPos == 103) {
				if (V.iQSE2==true) {
					if (V.PPR < 15) V.PPR++;
				} else {
					if (V.PPR < 2)  V.PPR++;
				}
        		StartPressPos = 100;
        	}
    	}
		// Countdowns run only after release; a new press sets them back to 0.
		if ((TurnOffPPRNeg != 0) && !PressedNeg) {
			TurnOffPPRNeg--;
			if (TurnOffPPRNeg == 0) {
				RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
				V.WantData = 4;
			}
		}
		if ((TurnOffPPRPos != 0) && !PressedPos) {
			TurnOffPPRPos--;
			if (TurnOffPPRPos == 0) {
				RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
				V.WantData = 4;
			}
		}
		V.Stmp = Integer.toString(V.PPR);
		if (LastPPR != V.PPR) {
			// A PPR of 0 is shown as 0.5.
			if (V.PPR == 0)
				TV_2_PPR.setText("0.5");
			else
				TV_2_PPR.setText(V.Stmp);
			LastPPR = V.PPR;
		}
		if (V.CurrRPM != LastRPM) {
			// Speeds of 20000 and above are shown as a fixed "> 20000" label, while the progress
			// bar still gets the raw value.
			if (V.CurrRPM < 20000)
				V.Stmp = V.CurrRPM 			+ " " + V.GetString("T0204");
			else
				V.Stmp = "> 20000 " + V.GetString("T0204");
			TV_2_EngineSpeed.setText(V.Stmp);							  															
			TV_2_RPMSetupProgressBar.setProgress(V.CurrRPM);		      									
			LastRPM = V.CurrRPM;
			}
	}
	
    public void LayoutWizard3() {
        Style(R.id.Wizard_Head,	V.GetString("T1508"),16,false, 0);
        Style(R.id.TV_3_0,	V.GetString("T1509"),16,false,	0);
        RPMSetupTest = findViewById(R.id.RPMSetupTest);
        if (RPMSetupTest != null) RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);			
		// ACTION_DOWN sets V.WantData to 5 immediately; the other actions only change the image.
		RPMSetupTest.setOnTouchListener((view, motionEvent) -> {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			 	V.WantData = 5;
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());	
				PressedTest = true;
				RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_b);
				TurnOffTestButton = 0;
			} 					
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
					PressedTest = false;
					RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
				}
			} 					
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			    if (PressedTest) {
			    	TurnOffTestButton = 5;
			    	PressedTest = false;	
			    }
			} 
			return false;
		});
    }
    
    public void TimerWizard3() {  	
		// Restores the test image five ticks after release, unless the finger slid off first,
		// which restores it at once.
		if (TurnOffTestButton != 0 && !PressedTest) {
			TurnOffTestButton--;
			if (TurnOffTestButton == 0)
				RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
		}
	}

    /**
     * Slider mapping: the first bar's progress p gives MinRPM = 1000 + 500p, with 18 steps from
     * 1000 to 10000; the second bar's q gives MaxRPM = MinRPM + 1000 + 500q. For example MinRPM
     * 3000 and MaxRPM 6000 give q = 4, and 4 maps back to 6000.
     */
    public void LayoutWizard4_5() {
    	RPMSetupFirstRPM	= findViewById(R.id.TV_4_RPMSetupFirstRPM);
		V.Stmp		= V.MinRPM		+ " " + V.GetString("T0204");
		RPMSetupFirstRPM.setText(V.Stmp);
		LastMinRPM			= V.MinRPM;
		
		RPMSetupLastRPM		= findViewById(R.id.TV_5_RPMSetupLastRPM);
		V.Stmp 		= V.MaxRPM 		+ " " + V.GetString("T0204");
		RPMSetupLastRPM.setText(V.Stmp);
		LastMaxRPM			= V.MaxRPM;
		
        Style(R.id.TV_4_First,	V.GetString("T0305"),16,false,	0);
        Style(R.id.TV_5_Last,	V.GetString("T0306"),16,false, 	0);

		TV_5_seekLastRPM	= findViewById(R.id.TV_5_seekLastRPM);
       	TV_4_seekFirstRPM   = findViewById(R.id.TV_4_seekFirstRPM);
       	if (TV_4_seekFirstRPM != null)  TV_4_seekFirstRPM.setMax(18);
		// The second bar's maximum depends on MinRPM, e.g. 3000 gives (17000 - 3000) / 500 = 28.
		TV_5_seekLastRPM.setMax((17000 - V.MinRPM) / 500);
		TV_5_seekLastRPM.setProgress((V.MaxRPM - V.MinRPM) / 500 - 2);
		TV_4_seekFirstRPM.setProgress((V.MinRPM - 1000) / 500);
        TV_4_seekFirstRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	V.WantData = 4;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	originalProgress = TV_4_seekFirstRPM.getProgress();
            }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		if (fromUser) {
        			// A drag may move at most two steps from the last accepted value;
        			// originalProgress 4 and a touch at 9 snaps back to 4, and that setProgress
        			// call re-enters with fromUser false and applies the old value.
        			if ((progress <= originalProgress + 2) && (progress >= originalProgress - 2)) {
        				originalProgress = progress;
        			} else {
        				TV_4_seekFirstRPM.setProgress(originalProgress);
        				return;
        			}
        		}
            	V.MinRPM = 1000 + progress * 500;
            	// Keeps MaxRPM at least 1000 above MinRPM: MinRPM 5000 with MaxRPM 5500 raises
            	// MaxRPM to 6000.
            	if (V.MinRPM + 1000 >= V.MaxRPM) V.MaxRPM = V.MinRPM + 1000;
            	TV_5_seekLastRPM.setMax((17000-V.MinRPM)/500);
        		// Re-bases the second bar on the new MinRPM; its listener ignores this change
        		// because it is not from the user.
        		TV_5_seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);
            	LastMinRPM = V.MinRPM;
            	LastMaxRPM = V.MaxRPM;
            	
            	V.Stmp = V.MaxRPM + " " + V.GetString("T0204");
            	RPMSetupLastRPM.setText(V.Stmp);
            	    		
    			V.Stmp = V.MinRPM + " " + V.GetString("T0204");
 	    		RPMSetupFirstRPM.setText(V.Stmp);
            }
        });  
        TV_5_seekLastRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	V.WantData = 4;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {	
            	originalProgress = TV_5_seekLastRPM.getProgress();
            	
            }       

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		if (fromUser) {
        			// Up to five steps per move; changes with fromUser false are ignored here, so
        			// re-basing from the first bar does not recompute MaxRPM.
        			if ((progress <= originalProgress + 5) && (progress >= originalProgress - 5)) {
        				originalProgress = progress;
                    	V.MaxRPM = 1000 + V.MinRPM + progress * 500;
                    	V.Stmp = V.MaxRPM + " " + V.GetString("T0204");
                		RPMSetupLastRPM.setText(V.Stmp);
                    	LastMaxRPM = V.MaxRPM;
        			} else TV_5_seekLastRPM.setProgress(originalProgress);
        		}
            }
        });  
    }

    public void TimerWizard4_5() {
		// Picks up MinRPM or MaxRPM changed outside the seek bars, e.g. by incoming data, and
		// moves the bars and labels to match.
		if (V.MinRPM != LastMinRPM) {
		    LastMinRPM = V.MinRPM;
		    TV_4_seekFirstRPM.setProgress((V.MinRPM-1000) / 500);		        							
		    V.Stmp = V.MinRPM + " " + V.GetString("T0204");
		    RPMSetupFirstRPM.setText(V.Stmp);										     										
		}
		if (V.MaxRPM != LastMaxRPM) {
		    LastMaxRPM = V.MaxRPM;
		    TV_5_seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);        								
		    V.Stmp = V.MaxRPM + " " + V.GetString("T0204");
		    RPMSetupLastRPM.setText(V.Stmp);  		    									
		}
	}

    public void LayoutWizard6() {
        Style(R.id.Wizard_Head,	V.GetString("T1514"),16,false,	0);
        Style(R.id.TV_6_0,	V.GetString("T1515"),16,false,	0);
        
        Style(R.id.textView13,	V.GetString("T0308"),16,false,	0);
        Style(R.id.TV_6_SThr,	V.GetString("T0309"),16,false,	0);
        TV_6_SensorSetupValueProgressBar 	= findViewById(R.id.TV_6_SensorSetupValueProgressBar);
		if (TV_6_SensorSetupValueProgressBar != null)	TV_6_SensorSetupValueProgressBar.setMax(100);
		TV_6_SensorSetupValueText 			= findViewById(R.id.TV_6_SensorSetupValueText);
		TV_6_SensorSetupThresholdText		= findViewById(R.id.TV_6_SensorSetupThresholdText);
		 
  		// Restarts event detection each time page 6 is laid out, and the low-signal warning may
  		// show again.
  		ShiftCnt = 0;
		Thr80 = 0;
  		lowThr = true;
		LastShifting = true;
		ErrorMsg = false;

		// The layout pass from onCreate runs on page 1 and skips this, so V.Thr resets to 1 (shown
		// as 20) only on entering page 6.
		if (V.Wizard == 6) {
            V.Thr = 1;
            V.WantData = 4;
        	V.Stmp = (10 + (V.Thr * 10)) + " " + V.GetString("D004"); 
        	TV_6_SensorSetupThresholdText.setText(V.Stmp);
		}
    }
		
	public void TimerWizard6() {
  		// Sampling runs only until three events are counted; the display updates below keep
  		// running.
  		if (ShiftCnt < 4) {
        	if (V.MaxThr > 39)			// Signalpegel zu gering?
              	lowThr = false;			  		
        	int level = V.MaxThr;
			// Maps V.MaxThr to a level, e.g. 85 gives 5 and 40 gives 1; V.Thr only ever rises
			// through this step.
			if (level >= 90) 	level = 6;
			else if (level >= 80)	level = 5;
			else if (level >= 70)	level = 4;
			else if (level >= 60)	level = 3;
			else if (level >= 50)	level = 2;
			else 				level = 1;
					
		    if (level > V.Thr) {
		    	V.Thr = level;
		        V.WantData = 4;
		    }
	                
		    // Counts an event when V.CurrThr reaches the shown threshold of 10 + 10 * V.Thr;
		    // LastShifting then blocks further events until V.MaxThr reads 0 again.
		    if ((V.CurrThr >= (10 + (V.Thr * 10))) && (!LastShifting)) {
				Thr80+= V.MaxThr;
                LastShifting = true;
				// Bits 1 and 2 of V.Shifting pick the entry; if both or neither are set, the entry
				// keeps its earlier value.
				if ((V.Shifting & 6) == 2) polar[ShiftCnt] = 1;
				if ((V.Shifting & 6) == 4) polar[ShiftCnt] = 2;
				ShiftCnt++;							
			} 
			// After the third event, three samples summing to 300 raise V.Thr to 7 (threshold 80);
			// V.Polarity becomes 1 or 2 only when all three entries agree on that value, and stays
			// 130 otherwise.
			if (ShiftCnt == 3) {
				ShiftCnt = 4;
				if (Thr80 == 300) V.Thr = 7;
				V.Polarity = 130;
				if ((polar[0] == polar[1]) && (polar[0] == polar[2])) {		// 3 * gleiche Polarisation?
					if (polar[0] == 1) 	V.Polarity = 1;
					if (polar[0] == 2) 	V.Polarity = 2;
					V.WantData = 4;
				}
			}
		    if (V.MaxThr == 0) LastShifting = false;
       	}
		if (LastValue != V.MaxThr) {
			LastValue = V.MaxThr;						  						
			TV_6_SensorSetupValueProgressBar.setProgress(V.MaxThr);	
			V.Stmp = V.MaxThr + " " + V.GetString("D004"); 
			TV_6_SensorSetupValueText.setText(V.Stmp);							        							
		}
		if (LastThr != V.Thr) {
			LastThr = V.Thr;
			V.Stmp = (10 + (V.Thr * 10)) + " " + V.GetString("D004"); 
		    TV_6_SensorSetupThresholdText.setText(V.Stmp);	
		}
	}
	
    public void LayoutWizard7() {
        Style(R.id.Wizard_Head,	V.GetString("T1518"),16,false,	0);
        Style(R.id.TV_7_0,	V.GetString("T1519"),16,false,	0);
        Style(R.id.RPM_tv1,	V.GetString("T1520"),16,false,	0);

        Style(R.id.textView17,	V.GetString("T1211") + ":",16,false,	0);
        // Each layout restores four cylinders and V.KillAll of 80, discarding an earlier choice on
        // this page.
        NOC = 4;
    	V.KillAll = mytimes[NOC - 1];
    	V.WantData = 4;
    	TV_7_COT 	= findViewById(R.id.TV_7_COT);
    	TV_7_NOC 	= findViewById(R.id.TV_7_NOC);
    	TV_7_Neg 	= findViewById(R.id.TV_7_Neg);
    	if (TV_7_Neg != null) 		TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
  		// Reuses the page 2 press flags and countdowns; at NOC 1 the press is ignored, otherwise
  		// NOC steps down and V.KillAll follows.
  		TV_7_Neg.setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				if (NOC <= 1) return false;
				NOC--;
		    	V.KillAll = mytimes[NOC - 1];
		    	PressedNeg = true;
	        	TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus_active);
	        	TurnOffPPRNeg = 0;
			}		
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {			
					TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
					TurnOffPPRNeg = 0;
					PressedNeg = false;
		        	V.WantData = 4;
				}
			}
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			    if (PressedNeg == true) {
			    	TurnOffPPRNeg = 5;	
		    		V.WantData = 4;
			    	PressedNeg = false;				    	
			    }
			}
			return false;
		});	
    	TV_7_Pos 	= findViewById(R.id.TV_7_Pos);
        if (TV_7_Pos != null) 	TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
    	// At NOC 5 the press is ignored, otherwise NOC steps up and V.KillAll follows.
    	TV_7_Pos.setOnTouchListener((view, motionEvent) -> {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				if (NOC >= 5) return false;
				NOC++;
		    	V.KillAll = mytimes[NOC - 1];
	          	PressedPos = true;
	        	TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus_active);
	        	TurnOffPPRPos = 0;
			}					
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
					TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
					TurnOffPPRPos = 0;
					PressedPos = false;
        			V.WantData = 4;
				}
			}					
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			    if (PressedPos == true)	{
			    	TurnOffPPRPos 	= 5;				    	
					V.WantData = 4;	
			    	PressedPos = false;				    	
			    }
			}
			return false;
		});
    }
    
    public void TimerWizard7() {
    	// Reassigns V.KillAll on every countdown tick and sets V.WantData to 4 when the image is
    	// restored.
    	if ((TurnOffPPRNeg != 0) && (!PressedNeg)) {
			TurnOffPPRNeg--;
	    	V.KillAll = mytimes[NOC - 1];
			if (TurnOffPPRNeg == 0) {
				TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
				V.WantData = 4;
			}
		}
		if ((TurnOffPPRPos != 0) && (!PressedPos)) {
			TurnOffPPRPos--;
	    	V.KillAll = mytimes[NOC - 1];
			if (TurnOffPPRPos == 0) {
				TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
				V.WantData = 4;
			}
		}
		// LastNOC starts at 0, so the first tick always writes both labels; NOC 2 shows "2" and
		// 90.
		if (LastNOC != NOC) {
			LastNOC = NOC;
			V.Stmp = Integer.toString(mycylinders[NOC - 1]);
			TV_7_NOC.setText(V.Stmp);
			V.Stmp = mytimes[NOC - 1] + " " + V.GetString("T0213");
			TV_7_COT.setText(V.Stmp);
		}
    }
    	
    public void LayoutWizard8() {
    	Style(R.id.Wizard_Head,	V.GetString("T1521"),16,false, 0);    	
    	Style(R.id.TV_8_0,	V.GetString("T1522"),16,false,	0);
    }
		
	/**
	 * Returns true only on the ACTION_UP of a gesture whose finger never left the view's bounds
	 * after ACTION_DOWN; any other event returns false.
	 */
	boolean Push(View view, MotionEvent motionEvent) {
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        	Pressed = true;
		}
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY()))
	           	Pressed = false;
		}
		if (motionEvent.getAction() == MotionEvent.ACTION_UP)
		    return Pressed;
		return false;
	}
}
