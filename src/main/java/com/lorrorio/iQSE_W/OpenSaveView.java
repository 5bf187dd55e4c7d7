/*
 * Lists, opens, saves, renames and deletes 128-byte settings files kept in an "iQSE" folder on
 * external storage, moving values between those files and the static fields of V. onCreate picks
 * the folder, fills the list through Scan_Files and wires the Save As control. A tap on a list
 * entry sets ModifyFile and FileName and shows an action dialog whose buttons call Open, Save,
 * Rename or Delete. MakeSave packs V's fields into V.SavedData at fixed byte positions, and Open
 * unpacks the same positions back into V. The rect and Pressed fields are shared by every
 * press-tracking touch handler.
 */
package com.lorrorio.iQSE_W;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OpenSaveView extends AppCompatActivity {

    /**
     * Buttons of the per-file action dialog are made anew on each list tap; SaveAs is the layout
     * control that starts a Save As.
     */
    Button OpenButton,SaveButton,RenameButton,DeleteButton,CancelButton,SaveAs;
    /**
     * Action dialog last shown from the list, kept so onDestroy can dismiss it and the Rename,
     * Delete and Cancel handlers can close it.
     */
    AlertDialog Dialog ;
    /**
     * Bounds of the view that got the last ACTION_DOWN, in its parent's coordinates; both the
     * SaveAs listener and Click set it and read it on ACTION_MOVE.
     */
    private Rect rect;
    ListView FilesListView;
    /**
     * True from ACTION_DOWN until the finger leaves rect; an ACTION_UP counts as a click only
     * while it is still true.
     */
    boolean Pressed;
    /**
     * ModifyFile is the file the dialog buttons act on, set by a list tap or by Save As;
     * currentDir is the iQSE folder chosen in onCreate.
     */
    @SuppressLint("SdCardPath")
    File ModifyFile,currentDir;
    /**
     * Name entry box of the dialog built by GetName, replaced on each call.
     */
    public static EditText textBox;
    /**
     * List entry last tapped, without the .iQSE extension; it prefills the Rename box.
     */
    String FileName;

    /**
     * Names shown in FilesListView; Scan_Files clears and refills it.
     */
    private ArrayAdapter<String> SavedFiles;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_open_save_view);

        SavedFiles=new ArrayAdapter<>(this, R.layout.file_list, R.id.text1);
        FilesListView =  findViewById(R.id.SavedFiles);
        // Scan_Files still fills the adapter when the list view is absent from the layout.
        if (FilesListView!=null) {
            FilesListView.setAdapter(SavedFiles);
            FilesListView.setOnItemClickListener(ClickFile);
            FilesListView.setVerticalScrollBarEnabled(false);
        }
        SaveAs = findViewById(R.id.OpenSaveSaveas);
        SaveAs.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                Pressed = true;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // getX and getY are relative to the view, so adding its left and top puts them in
                // rect's parent coordinates; e.g. left 40 plus x 10 gives 50, inside a rect
                // spanning 40 to 200.
                if (!rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    Pressed = false;
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (Pressed) {
                    GetName( V.GetString("T0903"), V.GetString("T0910"), 0);
                }
            }
            return false;
        });
        // Store files in iQSE directory
        File Dir = null;
        // From API 26 the app-specific external folder is used; below that the shared external
        // storage root is used, which needs the runtime permission asked for below on API 23 to
        // 25. getExternalFilesDir can return null when storage is unavailable, and requireNonNull
        // then throws instead of building a path from null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Dir =new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath()+"//iQSE");
        }else{
            Dir=new File((Environment.getExternalStorageDirectory())+"//iQSE");
        }
        currentDir =Dir;
        if (!currentDir.exists()){
            // The mkdirs result is only kept in V.Btmp; if the folder still does not exist,
            // listFiles returns null and the list stays empty.
            V.Btmp= currentDir.mkdirs();
        }

        // The scan runs before permissions are checked; onRequestPermissionsResult scans again
        // after a grant.
        Scan_Files(currentDir);
        // Label texts come from V.GetString keys; a Lift of 0 keeps each label's layout margins.
        Style(R.id.OpenSaveTitle,V.GetString("T0901"),18,true,0);
        Style(R.id.OpenSaveSaveas,V.GetString("T0903"),16,false,0);
        Style(R.id.textView11,V.GetString("T0902"),16,false,0);
        // Only the permissions not yet granted go into the request, so nothing is asked when both
        // are held.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26) {
            int permissionWriteStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionReadStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> permissionNeededList = new ArrayList<>();
            if (permissionWriteStatus != PackageManager.PERMISSION_GRANTED) {
                permissionNeededList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionReadStatus != PackageManager.PERMISSION_GRANTED) {
                permissionNeededList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!permissionNeededList.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionNeededList.toArray(new String[0]),REQUEST_ID_MULTIPLE_PERMISSIONS);
                return;
            }
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and forces fontScale to 1.0 so the system font size
        // setting does not scale the fixed text sizes set in this screen; it is applied before
        // super.attachBaseContext, ahead of any resource lookup.
        final Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open action dialog from outliving the activity's window.
        if (Dialog != null) Dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Success is judged on the first result only; on a grant the folder creation is
                // tried again and the list rescanned.
                if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    V.Btmp= currentDir.mkdirs();
                    Scan_Files(currentDir);
                } else {
                    // On refusal or an empty result a toast is shown and the list stays as scanned
                    // in onCreate.
                    Toast.makeText(this, "Request External Storage permission failure", Toast.LENGTH_SHORT).show();
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }


//**********Set labels properties

    public void Style (int  Label,String Text,float FontSize,boolean Bold,int Lift) {
        // Styles a label found by id: empty Text and zero FontSize keep the current values, Bold
        // picks V.twB over V.twR, and a missing view is ignored.
        TextView textView;
        textView = findViewById(Label);
        if (textView==null) return;
            if (Text.length()!=0) textView.setText(Text);
            if (FontSize!=0) textView.setTextSize(FontSize);
            if (Bold) {
                textView.setTypeface(V.twB);
            } else {
                textView.setTypeface(V.twR);
            }
            // A nonzero Lift sets a top margin of -Lift and a bottom margin of +Lift; e.g. Lift 6
            // gives margins 0,-6,0,6, moving the label up 6 pixels while the space below makes up
            // for it.
            if (Lift!=0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,Lift*-1,0,Lift);
                textView.setLayoutParams(params);
                textView.invalidate();
            }
    }
    //*************************Scan files
    private void Scan_Files(File Dir) {
        // Rebuilds SavedFiles from Dir, listing only plain files exactly 128 bytes long, the size
        // Save writes and Open accepts.
        File[] lst;
        String FilePath;
        lst=Dir.listFiles();
        SavedFiles.clear();
        // listFiles returns null when Dir is missing or unreadable; the already cleared adapter
        // then shows an empty list.
        if (lst == null) return;
        for (File f:lst){
            if (!f.isDirectory()){
                if (f.length() == 128) {
                    FilePath = f.getName();
                    // The size test is the only filter, so any 128-byte file is listed; the .iQSE
                    // text is removed to show the bare name.
                    FilePath = FilePath.replace(".iQSE", "");
                    SavedFiles.add(FilePath);
                }
            }
        }
    }

    //**********Click on a file
    private final OnItemClickListener ClickFile=new OnItemClickListener() {
        // Rebuilds ModifyFile from the tapped name by adding back the folder and the .iQSE
        // extension, with the same API 26 split as onCreate, then builds and shows a fresh
        // five-button dialog that replaces the Dialog field.
        @SuppressLint("SdCardPath")
        @Override
        public void onItemClick(@NonNull AdapterView<?> parent, View view, int position, long id) {
            FileName=FilesListView.getItemAtPosition(position).toString();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                 String DirectoryPath= Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
                 ModifyFile= new File ((DirectoryPath+File.separator +"iQSE" + File.separator +FileName+".iQSE"));
            }else{
                 ModifyFile= new File ((Environment.getExternalStorageDirectory()+File.separator +"iQSE" + File.separator +FileName+".iQSE"));
            }
            AlertDialog.Builder Tbuilder= new AlertDialog.Builder(OpenSaveView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
            TextView title = new TextView(OpenSaveView.this);
            // The name is also stored in V.Stmp before becoming the dialog title.
            V.Stmp=FileName;
            title.setText(V.Stmp);
            title.setPadding(0, 30, 0, 20);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            title.setTextSize(18);
            title.setTypeface(V.twB);
            title.setBackgroundColor(Color.WHITE);
            Tbuilder.setCustomTitle(title);
            LinearLayout layout1= new LinearLayout(OpenSaveView.this);
            layout1.setOrientation(LinearLayout.VERTICAL);
            layout1.setGravity(Gravity.CENTER);
            // params make each button full width; Lparams is a 1-pixel-high full-width line used
            // for the black dividers.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams Lparams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,1);
            View divider1=new View(OpenSaveView.this);
            divider1.setBackgroundColor(Color.BLACK);
            View divider2=new View(OpenSaveView.this);
            divider2.setBackgroundColor(Color.BLACK);
            View divider3=new View(OpenSaveView.this);
            divider3.setBackgroundColor(Color.BLACK);
            View divider4=new View(OpenSaveView.this);
            divider4.setBackgroundColor(Color.BLACK);
            OpenButton = new Button(OpenSaveView.this);
            OpenButton.setGravity(Gravity.CENTER);
            OpenButton.setText(V.GetString("T0907"));
            SaveButton = new Button(OpenSaveView.this);
            SaveButton.setGravity(Gravity.CENTER);
            SaveButton.setText(V.GetString("T0908"));
            RenameButton = new Button(OpenSaveView.this);
            RenameButton.setGravity(Gravity.CENTER);
            RenameButton.setText(V.GetString("T0906"));
            DeleteButton = new Button(OpenSaveView.this);
            DeleteButton.setGravity(Gravity.CENTER);
            DeleteButton.setText(V.GetString("T0909"));
            CancelButton = new Button(OpenSaveView.this);
            CancelButton.setGravity(Gravity.CENTER);
            CancelButton.setText(V.GetString("T0904"));
            OpenButton.setBackgroundColor(Color.WHITE);
            OpenButton.setTextColor(0xFF007AFF);
            SaveButton.setBackgroundColor(Color.WHITE);
            SaveButton.setTextColor(0xFF007AFF);
            RenameButton.setBackgroundColor(Color.WHITE);
            RenameButton.setTextColor(0xFF007AFF);
            DeleteButton.setBackgroundColor(Color.WHITE);
            DeleteButton.setTextColor(0xFF007AFF);
            CancelButton.setBackgroundColor(Color.WHITE);
            CancelButton.setTextColor(0xFF007AFF);
            OpenButton.setTypeface(V.twR);
            OpenButton.setTextSize(18);
            SaveButton.setTypeface(V.twR);
            SaveButton.setTextSize(18);
            RenameButton.setTypeface(V.twR);
            RenameButton.setTextSize(18);
            DeleteButton.setTypeface(V.twR);
            DeleteButton.setTextSize(18);
            CancelButton.setTypeface(V.twB);
            CancelButton.setTextSize(18);
            // Order is Open, Save, Rename, Delete, Cancel, with a divider after each but the last.
            layout1.addView(OpenButton,params);
            layout1.addView(divider1,Lparams);
            layout1.addView(SaveButton,params);
            layout1.addView(divider2,Lparams);
            layout1.addView(RenameButton,params);
            layout1.addView(divider3,Lparams);
            layout1.addView(DeleteButton,params);
            layout1.addView(divider4,Lparams);
            layout1.addView(CancelButton,params);
            Tbuilder.setView(layout1);
            Dialog = Tbuilder.create();
            Dialog.show();
            // A transparent window background removes the theme's frame behind the white buttons.
            Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Looks up the theme's title divider by resource name; the null check covers themes
            // where it is not found.
            View divider =  Dialog.findViewById(Dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if (divider!=null) divider.setBackgroundColor(Color.TRANSPARENT);
            // Each button acts on release through Click, which also greys the button while
            // pressed; Open and Save end the activity, while Rename and Delete only close this
            // dialog.
            OpenButton.setOnTouchListener((View v, MotionEvent event) -> {
                if (Click(v,event, OpenButton)) Open();
                return false;
            });
            SaveButton.setOnTouchListener((View v, MotionEvent event) -> {
                if (Click(v,event, SaveButton)) Save();
                return false;
            });
            RenameButton.setOnTouchListener((View v, MotionEvent event) -> {
                if (Click(v,event, RenameButton)){
                    Rename();
                    // Open and Save end with finish() instead, and onDestroy dismisses the dialog.
                    Dialog.dismiss();
                }
                return false;
            });
            DeleteButton.setOnTouchListener((View v, MotionEvent event) -> {
                // Delete runs at once, with no confirmation step.
                if (Click(v,event, DeleteButton)) {
                    Delete();
                    Dialog.dismiss();
                }
                return false;
            });
            CancelButton.setOnTouchListener((View v, MotionEvent event) -> {
                if (Click(v,event, CancelButton))  Dialog.dismiss();
                return false;
            });

        }
     };
    //**************Open a file
    private void Open() {

        // Loads ModifyFile into V; the file is read only if it exists and is exactly 128 bytes,
        // otherwise Data stays all zeros, and an IOException returns with nothing changed.
        InputStream is ;
        byte[] Data=new byte[128];
        try {
            if ((ModifyFile.exists()) && (ModifyFile.length()==128)){
                is = new FileInputStream(ModifyFile);
                // read fills up to 128 bytes in one call; the count is only stored in V.Itmp.
                try { V.Itmp=is.read(Data); } finally { is.close(); }
            }
        } catch (IOException e) {
            return;
        }
        // All 128 bytes go into V.SavedData before the marker check, so a rejected file still
        // replaces SavedData's contents.
        for (int ptr = 0; ptr < 128; ptr++) {
            V.SavedData[ptr]=Data[ptr];
        }
        // Byte 99 must hold the 0x99 marker MakeSave writes; without it the fields in V keep their
        // values and the screen stays open.
        if ((V.SavedData[99] & 0xFF) != 0x99) return;
        // Masking with 0xff turns any sign-extended byte back into 0 to 255, e.g. -56 becomes 200.
        V.KillTable[0]=(V.SavedData[0] & 0xff);
        V.KillTable[1]=(V.SavedData[1] & 0xff);
        V.KillTable[2]=(V.SavedData[2] & 0xff);
        V.KillTable[3]=(V.SavedData[3] & 0xff);
        V.KillTable[4]=(V.SavedData[4] & 0xff);
        V.KillTable[5]=(V.SavedData[5] & 0xff);
        V.KillTable[6]=(V.SavedData[6] & 0xff);
        V.KillTable[7]=(V.SavedData[7] & 0xff);
        V.KillTable[8]=(V.SavedData[8] & 0xff);
        V.Thr=(V.SavedData[10] & 0xff);
        V.PPR=(V.SavedData[11] & 0xff);
        V.COD=(V.SavedData[12] & 0xff);
        // MinRPM and MaxRPM take two bytes each, high byte first: 0x0B and 0xB8 give 11*256+184 =
        // 3000.
        V.MinRPM=(((V.SavedData[13] & 0xff) << 8)+(V.SavedData[14] & 0xff));
        V.MaxRPM=(((V.SavedData[15] & 0xff) << 8)+(V.SavedData[16] & 0xff));
        V.Bypass=(V.SavedData[17] & 0xff);
        V.SwitchType=(V.SavedData[18] & 0xff);
        V.KillAll=(V.SavedData[21] & 0xff);
        // A KillAll below 30 is replaced with 85 instead of being loaded.
        if (V.KillAll < 30) V.KillAll=85;
        V.manual=(V.SavedData[22] & 0xff);
        V.Polarity=(V.SavedData[23] & 0xff);
        // OT is stored in tens: byte 45 loads as 450, and anything above 500 is capped, so byte 60
        // (600) becomes 500.
        V.OT=10*(V.SavedData[24] & 0xFF);
        if (V.OT > 500) V.OT=500;
        V.LowRPMShift = (V.SavedData[25] & 0xff);
        // Byte 20 and bytes 100 to 126, written by MakeSave, are not loaded back into V.
        V.Invalidate=true;
		V.WantData=4;
        finish();
    }

    //*************Make the file name
    private void GetName ( String Title,String Verb,final int ToDo) {
        AlertDialog.Builder Tbuilder= new AlertDialog.Builder(OpenSaveView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        TextView title = new TextView(OpenSaveView.this);
        title.setText(Title);
        title.setPadding(0, 30, 0, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(V.twB);
        Tbuilder.setCustomTitle(title);
        Tbuilder.setCancelable(true);
        LinearLayout layout1= new LinearLayout(OpenSaveView.this);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 20, 10, 0);
        textBox = new EditText(OpenSaveView.this);
        textBox.setGravity(Gravity.CENTER);
        textBox.setInputType(InputType.TYPE_CLASS_TEXT);
        textBox.setBackgroundColor(Color.LTGRAY);
        textBox.setTypeface(V.twR);
        textBox.setTextSize(16);
        if (ToDo == 1) textBox.setText(FileName); else textBox.setText("");
        layout1.addView(textBox,params);
        Tbuilder.setView(layout1);
        Tbuilder.setPositiveButton(Verb, (dialog, which) -> {
            // Rename builds the target path from the typed text with the same folder rule as
            // onCreate; the renameTo result is only kept in V.Btmp, and the list is rescanned
            // either way so it shows what is now on disk.
            if (ToDo == 1) {
                File file;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String DirectoryPath =Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
                     file= new File ((DirectoryPath+File.separator +"iQSE" + File.separator +textBox.getText().toString()+".iQSE"));
                }else{
                     file= new File ((Environment.getExternalStorageDirectory()+File.separator +"iQSE" + File.separator +textBox.getText().toString()+".iQSE"));
                }
                V.Btmp=ModifyFile.renameTo(file);
                Scan_Files(currentDir);
            }else {
                // Save As points ModifyFile at the typed name, so Save writes there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String  DirectoryPath=Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
                    ModifyFile= new File((DirectoryPath+File.separator +"iQSE" + File.separator +textBox.getText().toString()+".iQSE"));
                }else{
                    ModifyFile= new File((Environment.getExternalStorageDirectory()+File.separator +"iQSE" + File.separator +textBox.getText().toString()+".iQSE"));
                }
                try {
                    // createNewFile returns false if the name already exists. Save then overwrites
                    // that existing file. A file that can't be made is not saved, and the screen
                    // stays open.
                    V.Btmp=ModifyFile.createNewFile();
                } catch (IOException e) {
                    V.Btmp = false;
                    return;
                }
                // Save packs V into the file and, unless writing throws, closes the activity.
                Save();
            }
        });
        // Cancel only closes this dialog; ModifyFile is left as it was.
        Tbuilder.setNegativeButton(V.GetString("T0904"), (dialog, which) -> dialog.cancel());
        AlertDialog tdialog=Tbuilder.create();
        tdialog.show();
        // getButton returns the buttons only once the dialog is shown, so their styling has to
        // follow show().
        tdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View divider=tdialog.findViewById(tdialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if (divider!=null)divider.setBackgroundColor(Color.TRANSPARENT);
        tdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
        tdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
        tdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
        tdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
        tdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
        tdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
        // Focus goes to the box so typing can start at once.
        textBox.setFocusableInTouchMode(true);
        textBox.requestFocus();
    }
    //********Make the file data
    private void MakeSave() {
        // Packs V into V.SavedData in the layout Open reads; every entry is zeroed first, so
        // unused positions such as 9, 19, 26 to 98 and 127 stay 0.
        for (int ptr = 0; ptr < 128; ptr++) {
            V.SavedData[ptr]=0;
        }
        V.SavedData[0]=V.KillTable[0];
        V.SavedData[1]=V.KillTable[1];
        V.SavedData[2]=V.KillTable[2];
        V.SavedData[3]=V.KillTable[3];
        V.SavedData[4]=V.KillTable[4];
        V.SavedData[5]=V.KillTable[5];
        V.SavedData[6]=V.KillTable[6];
        V.SavedData[7]=V.KillTable[7];
        V.SavedData[8]=V.KillTable[8];
        V.SavedData[10]= (V.Thr);
        V.SavedData[11]= (V.PPR);
        V.SavedData[12]= (V.COD);
        // Each RPM splits into high then low byte: 3000 gives 11 and 184.
        V.SavedData[13]= (V.MinRPM >> 8) & 0xff;
        V.SavedData[14]= (V.MinRPM) & 0xff;
        V.SavedData[15]= (V.MaxRPM >> 8) & 0xff;
        V.SavedData[16]= (V.MaxRPM) & 0xff;
        V.SavedData[17]= V.Bypass;
        V.SavedData[18]= V.SwitchType;
        V.SavedData[20]= V.Lang;
        V.SavedData[21]= V.KillAll;
        V.SavedData[22]= V.manual;
        V.SavedData[23]= V.Polarity;
        // Integer division stores OT in tens and drops the rest: 455 is stored as 45 and loads
        // back as 450.
        V.SavedData[24]= V.OT / 10;
        V.SavedData[25]= V.LowRPMShift;
        // Marker that Open checks before loading any field.
        V.SavedData[99]=0x99;
        // A 17-character MACAddress is stored as 12 characters, skipping positions 2, 5, 8, 11 and
        // 14; any other length leaves bytes 100 to 111 zero.
        if (V.MACAddress.length()==17) {
            V.SavedData[100]=V.MACAddress.charAt(0);
            V.SavedData[101]=V.MACAddress.charAt(1);
            V.SavedData[102]=V.MACAddress.charAt(3);
            V.SavedData[103]=V.MACAddress.charAt(4);
            V.SavedData[104]=V.MACAddress.charAt(6);
            V.SavedData[105]=V.MACAddress.charAt(7);
            V.SavedData[106]=V.MACAddress.charAt(9);
            V.SavedData[107]=V.MACAddress.charAt(10);
            V.SavedData[108]=V.MACAddress.charAt(12);
            V.SavedData[109]=V.MACAddress.charAt(13);
            V.SavedData[110]=V.MACAddress.charAt(15);
            V.SavedData[111]=V.MACAddress.charAt(16);
        }
        // A 17-character DN gives 15 characters, skipping positions 6 and 13, in bytes 112 to 126;
        // other lengths leave them zero. Characters are stored whole, and Save keeps only their
        // low 8 bits.
        if (V.DN.length()==17)  {
            V.SavedData[112]=V.DN.charAt(0);
            V.SavedData[113]=V.DN.charAt(1);
            V.SavedData[114]=V.DN.charAt(2);
            V.SavedData[115]=V.DN.charAt(3);
            V.SavedData[116]=V.DN.charAt(4);
            V.SavedData[117]=V.DN.charAt(5);
            V.SavedData[118]=V.DN.charAt(7);
            V.SavedData[119]=V.DN.charAt(8);
            V.SavedData[120]=V.DN.charAt(9);
            V.SavedData[121]=V.DN.charAt(10);
            V.SavedData[122]=V.DN.charAt(11);
            V.SavedData[123]=V.DN.charAt(12);
            V.SavedData[124]=V.DN.charAt(14);
            V.SavedData[125]=V.DN.charAt(15);
            V.SavedData[126]=V.DN.charAt(16);
        }

    }
    //*************Save a file
    private void Save() {
        // Writes the packed data to ModifyFile and closes the activity; MakeSave refreshes
        // V.SavedData, and each entry is cut to its low 8 bits, so a value of 300 would be written
        // as 44.
        OutputStream os = null;
        byte[] Data=new byte[128];
        MakeSave();
        for (int ptr = 0; ptr < 128; ptr++) {
            Data[ptr]=(byte) (V.SavedData[ptr] & 0xFF );
        }
        try {
            // Writing happens only when ModifyFile exists, so createNewFile returns false here;
            // FileOutputStream truncates the old contents, leaving exactly 128 bytes, the size
            // Scan_Files and Open require.
            if (ModifyFile.exists()) {
                V.Btmp=ModifyFile.createNewFile();
                os = new FileOutputStream(ModifyFile);
                try { os.write(Data); } finally { os.close(); }
            }
        } catch (IOException e) {
            return;
        }
        finish();
    }
    //************Rename a file
    private void Rename() {
        GetName(V.GetString("T0905"), V.GetString("T0906"),1);
    }
    //**************Delete a file
    private void Delete() {
        // The list is refreshed only when delete reports success; on failure it stays as is, with
        // no message.
        if (ModifyFile.delete()) Scan_Files(currentDir);
    }
    //**************Next dialog box button style
    private boolean Click (View v, MotionEvent event, Button b ) {
        // Turns a touch sequence into a click on release: ACTION_DOWN records bounds, sets Pressed
        // and greys b; leaving the bounds during ACTION_MOVE cancels and restores white; ACTION_UP
        // returns true only if Pressed is still set, and every other event returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            Pressed=true;
            b.setBackgroundColor(Color.GRAY);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!rect.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY())) {
                Pressed=false;
                b.setBackgroundColor(Color.WHITE);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (Pressed) {
                b.setBackgroundColor(Color.WHITE);
                return true;
            }
        }
        return false;
    }
}
