/*
 * Lets the user assign the fourteen on-screen controller keys to the 27 input slots of the
 * configuration and save the result as a named text file. The working map lives in tempSet. It is
 * loaded from the shared Global.setConfig when the view is set up and written back only when a
 * name is confirmed in the save dialog. A key tap arrives through onReMapKeyResponse and arms that
 * key in iSelectMapKeyIndex; the next packet passed to UpdateSwitchUI is unpacked by
 * analysisWheelData, and an active input slot receives the armed key. With no key armed, the same
 * packets only light up the keys mapped to active inputs. Saving copies tempSet into
 * Global.setConfig and calls MainActivity.DoSaveConfig, while SaveConfig writes the file under the
 * current mode's folder and reports success or failure in a dialog.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.CustomDialog;
import com.zalvotor.ras1ution.custom.ReMapKeyResponse;
import com.zalvotor.ras1ution.custom.custom_RemapKey_Item;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ReMapKeyResponse so each key item can report a tap back to onReMapKeyResponse with
 * its list position.
 */
public class Remap_switchFragment extends Fragment implements ReMapKeyResponse {

    private ImageView remap_switch_back_image;
    private Button remap_switch_save_button,remap_switch_clear_button,remap_switch_default_button;

    private ImageView switch_ZL_image,switch_L_image,switch_UP_image,
            switch_ZR_image,switch_R_image,switch_Square_image,switch_X_image,switch_Circle_image,
            switch_Triangle_image,switch_Down_image,switch_Left_image,switch_Right_image,switch_R3_image,switch_L3_image;

    private ImageView switch_help_image;

    /**
     * Shown while a save is in progress, then dismissed and set to null by SaveConfig or
     * ShowSaveConfigError; null means none is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Name chosen in the save dialog; SaveConfig builds the file name from it, so it must be set
     * before that method runs.
     */
    String sConfigName = "";
    /**
     * Folder names indexed by Global.setConfig.iMode minus one, so mode 1 uses the first entry and
     * mode 7 uses Switchcontroller; a mode outside 1 to 7 would throw an index exception in
     * SaveConfig.
     */
    String[] ModeNick = { "PS4wheel", "PS4controller", "PS3wheel", "PS3controller" , "XBOXOnecontroller", "Xbox360controller" , "Switchcontroller"};

    /**
     * Key number (1 to 14) waiting for an input, or -1 when none is armed; UpdateSwitchUI chooses
     * between assigning and testing on this value.
     */
    int iSelectMapKeyIndex=-1;

    /**
     * Working remap: slot i holds the key number assigned to input slot i, or 0 for none. The 27
     * slots follow the same field order in InitPacket, the save dialog and SaveConfig.
     */
    int[] tempSet ={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Latest unpacked input states, one per slot, filled by analysisWheelData; it has one more
     * slot than tempSet, and that last slot stays 0.
     */
    int[] tempReciveData ={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    int[] MapDefault   = {0,1,2,3,4,5,6,7,9,10,11,12,15,16};
    // Slot 18 has no key on this page (the keys are 1 to 14), so the default leaves it at 0.
    int[] MapDefault2   = {1,2,3,4,5,6,7,8, 12,9,10,11,12,0,0,13,14,11,0,0,0,0,0,0,10,9,0};
    boolean[] DefaultFlag = new boolean[14];
    boolean bSetDefault=false;
    /**
     * Value stored in Global.iAttchFragmentIndex when this page hands back to the main page
     * fragment.
     */
    public static final int ATTCH_MainPageFragment=2;

    /**
     * Key items in key order, so the item for key k sits at position k minus 1; UpdateSwitchUI and
     * the test highlighting index the list this way.
     */
    ArrayList<custom_RemapKey_Item> Custom_RemapKey_Item_Array = new ArrayList<custom_RemapKey_Item>();

    @Nullable@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remap_switch, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        remap_switch_back_image = getView().findViewById(R.id.remap_switch_back_image);
        remap_switch_back_image.setOnClickListener(remap_switch_back_image_Listener);

        remap_switch_save_button = getView().findViewById(R.id.remap_switch_save_button);
        remap_switch_save_button.setOnClickListener(remap_switch_save_button_Listener);

        remap_switch_clear_button = getView().findViewById(R.id.remap_switch_clear_button);
        remap_switch_clear_button.setOnClickListener(remap_switch_clear_button_Listener);

        remap_switch_default_button = getView().findViewById(R.id.remap_switch_default_button);
        remap_switch_default_button.setOnClickListener(remap_switch_default_button_Listener);

        // Cleared first so a repeated onActivityCreated on the same instance does not append a
        // second set of items.
        Custom_RemapKey_Item_Array.clear();

        switch_UP_image = getView().findViewById(R.id.switch_UP_image);
        // Arguments are the image, the key number, -1, the list position and this fragment as the
        // tap callback; for every item below the key number equals the position plus one.
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_UP_image,1,-1,0,this));
        switch_Down_image = getView().findViewById(R.id.switch_Down_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Down_image,2,-1,1,this));
        switch_Left_image = getView().findViewById(R.id.switch_Left_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Left_image,3,-1,2,this));
        switch_Right_image = getView().findViewById(R.id.switch_Right_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Right_image,4,-1,3,this));

        switch_Square_image = getView().findViewById(R.id.switch_Square_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Square_image,5,-1,4,this));
        switch_X_image = getView().findViewById(R.id.switch_X_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_X_image,6,-1,5,this));
        switch_Circle_image = getView().findViewById(R.id.switch_Circle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Circle_image,7,-1,6,this));
        switch_Triangle_image = getView().findViewById(R.id.switch_Triangle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_Triangle_image,8,-1,7,this));

        switch_L_image = getView().findViewById(R.id.switch_L_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_L_image,9,-1,8,this));
        switch_R_image = getView().findViewById(R.id.switch_R_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_R_image,10,-1,9,this));
        switch_ZL_image = getView().findViewById(R.id.switch_ZL_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_ZL_image,11,-1,10,this));
        switch_ZR_image = getView().findViewById(R.id.switch_ZR_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_ZR_image,12,-1,11,this));

        switch_L3_image = getView().findViewById(R.id.switch_L3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_L3_image,13,-1,12,this));
        switch_R3_image = getView().findViewById(R.id.switch_R3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(switch_R3_image,14,-1,13,this));

        // Must follow the item setup, because InitPacket and CheckButtonColor walk the item list;
        // CheckButtonColor then redraws every item from the loaded map.
        InitPacket();
        CheckButtonColor();

        switch_help_image = getView().findViewById(R.id.switch_help_image);
        switch_help_image.setOnClickListener(switch_help_image_Listener);
    }

    @Override
    public void onReMapKeyResponse(int iIndex) {
        // Runs on the UI thread because the work changes views.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // iIndex is a list position; it is turned into that item's key number to arm it.
                iSelectMapKeyIndex=Custom_RemapKey_Item_Array.get(iIndex).iKeyIndex;
                CheckButtonColor();
                // Drawn after CheckButtonColor, which resets every image to on or off, so the
                // armed key keeps its selected look.
                Custom_RemapKey_Item_Array.get(iIndex).SetKeyImage_set();
            }
        });
    }

    OnClickListener switch_help_image_Listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final View promptView = inflater.inflate(R.layout.remap_help_layout, null);

            // The dialog takes its content from promptView below, which is where the back image
            // listener is attached.
            final CustomDialog alertD = new CustomDialog(getContext(),R.layout.remap_help_layout);
            ImageView remp_help_back_image = (ImageView)promptView.findViewById(R.id.remp_help_back_image);
            remp_help_back_image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertD.dismiss();
                }
            });

            alertD.setContentView(promptView);

            // A fresh LayoutParams replaces the window attributes, giving a dialog that is full
            // width and as tall as its content.
            android.view.WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window windowAlDl = alertD.getWindow();

            layoutParams.width = (WindowManager.LayoutParams.MATCH_PARENT);
            layoutParams.height = (WindowManager.LayoutParams.WRAP_CONTENT);
            windowAlDl.setAttributes(layoutParams);
            alertD.show();
        }
    };

    OnClickListener remap_switch_default_button_Listener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the working map changes; Global.setConfig keeps its old values until a save.
            // Some keys sit in two slots here, for example key 12 in slots 8 and 12.
            for(int i=0;i<tempSet.length;i++){
                tempSet[i]=MapDefault2[i];
            }

            // Recolors the keys from tempSet; the hint dialog only informs and does not save.
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.default_remap_hint));
        }
    };

    OnClickListener remap_switch_clear_button_Listener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Every slot becomes 0, so CheckButtonColor turns every key off; nothing reaches
            // Global.setConfig until the save dialog is confirmed.
            for(int i=0;i<tempSet.length;i++){
                tempSet[i]=0;
            }

            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.clear_remap_hint));
        }
    };

    OnClickListener remap_switch_save_button_Listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowInputChangeNameAlg();
        }
    };

    OnClickListener remap_switch_back_image_Listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            goback();
        }
    };

    /**
     * Information dialog whose check button only closes it; the overload without arguments also
     * leaves the page.
     */
    void ShowSaveOKAlg(String STitle){
        LayoutInflater layoutInflater= LayoutInflater.from(getContext());
        final View promptView = layoutInflater.inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(),R.layout.custom_dialog_3_layout);

        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(STitle);

        TextView sCheck = (TextView) promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Asks for a config name, prefilled with the last loaded name. A non-empty name commits
     * tempSet to Global.setConfig and starts the save.
     */
    void ShowInputChangeNameAlg(){
        final CustomDialog alertD;
        LayoutInflater layoutInflater= LayoutInflater.from(getContext());
        final View promptView = layoutInflater.inflate(R.layout.input_config_name_2_layout, null);
        alertD = new CustomDialog(getContext(),R.layout.input_config_name_2_layout);
        TextView input_name_2_save_button = (TextView) promptView.findViewById(R.id.input_name_2_save_button);
        TextView input_name_2_cancel_button = (TextView) promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText)promptView.findViewById(R.id.input_name_2_editText);
        input_name_2_editText.setText(Global.LoadConfigName);

        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tempSN = input_name_2_editText.getText().toString();
                if (tempSN == null) tempSN = "";
                // An empty name does nothing and leaves the dialog open.
                if (tempSN.compareTo("") != 0) {
                    // Not cancelable, so it stays until SaveConfig or ShowSaveConfigError
                    // dismisses it.
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.save) , getString(R.string.wait), true, false);

                    // Copies the working map in slot order, the mirror of InitPacket: slot 0 goes
                    // to iReMapUp and so on through slot 26 to iReMapClutch.
                    Global.setConfig.iReMapUp = tempSet[0];
                    Global.setConfig.iReMapDown = tempSet[1];
                    Global.setConfig.iReMapLeft = tempSet[2];
                    Global.setConfig.iReMapRight = tempSet[3];

                    Global.setConfig.iReMapSquare = tempSet[4];
                    Global.setConfig.iReMapX = tempSet[5];
                    Global.setConfig.iReMapCircle = tempSet[6];
                    Global.setConfig.iReMapTriangle = tempSet[7];

                    Global.setConfig.iReMapGas = tempSet[8];
                    Global.setConfig.iReMapL1 = tempSet[9];
                    Global.setConfig.iReMapR1 = tempSet[10];
                    Global.setConfig.iReMapL2 = tempSet[11];
                    Global.setConfig.iReMapR2 = tempSet[12];

                    Global.setConfig.iReMapSelect = tempSet[13];
                    Global.setConfig.iReMapStart = tempSet[14];
                    Global.setConfig.iReMapL3 = tempSet[15];
                    Global.setConfig.iReMapR3 = tempSet[16];

                    Global.setConfig.iReMapBreak = tempSet[17];
                    Global.setConfig.iReMapEnter = tempSet[18];
                    Global.setConfig.iReMapRCR = tempSet[19];
                    Global.setConfig.iReMapRCF = tempSet[20];
                    Global.setConfig.iReMapMinus = tempSet[21];
                    Global.setConfig.iReMapPlus = tempSet[22];
                    Global.setConfig.iReMapReserved = tempSet[23];
                    Global.setConfig.iReMapGearPlus = tempSet[24];
                    Global.setConfig.iReMapGearMinus = tempSet[25];

                    Global.setConfig.iReMapClutch = tempSet[26];


                    // Stored before the save call, so SaveConfig and a later Retry both use this
                    // name.
                    sConfigName = tempSN;
                    ((MainActivity) getActivity()).DoSaveConfig(Global.setConfig.iMode, Global.setConfig.iFeedBackPW, Global.setConfig.iRotation, Global.setConfig.iLanguage,Global.setConfig.iReserved1);
                    // The name dialog closes at once; the outcome is reported by a separate
                    // dialog.
                    alertD.dismiss();
                }
            }
        });

        input_name_2_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Loads the saved map from Global.setConfig into tempSet and turns on each key found in some
     * slot. It never turns an image off; CheckButtonColor does that.
     */
    void InitPacket(){
        tempSet[0]=Global.setConfig.iReMapUp;
        tempSet[1]=Global.setConfig.iReMapDown;
        tempSet[2]=Global.setConfig.iReMapLeft;
        tempSet[3]=Global.setConfig.iReMapRight;

        tempSet[4]=Global.setConfig.iReMapSquare;
        tempSet[5]=Global.setConfig.iReMapX;
        tempSet[6]=Global.setConfig.iReMapCircle;
        tempSet[7]=Global.setConfig.iReMapTriangle;

        tempSet[8]=Global.setConfig.iReMapGas;
        tempSet[9]=Global.setConfig.iReMapL1;
        tempSet[10]=Global.setConfig.iReMapR1;
        tempSet[11]=Global.setConfig.iReMapL2;
        tempSet[12]=Global.setConfig.iReMapR2;

        tempSet[13]=Global.setConfig.iReMapSelect;
        tempSet[14]=Global.setConfig.iReMapStart;
        tempSet[15]=Global.setConfig.iReMapL3;
        tempSet[16]=Global.setConfig.iReMapR3;

        tempSet[17]=Global.setConfig.iReMapBreak;
        tempSet[18]=Global.setConfig.iReMapEnter;
        tempSet[19]=Global.setConfig.iReMapRCR;
        tempSet[20]=Global.setConfig.iReMapRCF;
        tempSet[21]=Global.setConfig.iReMapMinus;
        tempSet[22]=Global.setConfig.iReMapPlus;
        tempSet[23]=Global.setConfig.iReMapReserved;
        tempSet[24]=Global.setConfig.iReMapGearPlus;
        tempSet[25]=Global.setConfig.iReMapGearMinus;

        tempSet[26]=Global.setConfig.iReMapClutch;

        // Checks the slots for each key and stops at the first match, since one match is enough to
        // turn the key on.
        for(int i=0;i<Custom_RemapKey_Item_Array.size();i++){
            for(int j=0;j<tempSet.length;j++){
                if(tempSet[j]==Custom_RemapKey_Item_Array.get(i).iKeyIndex){
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    /**
     * Redraws every key from tempSet: off first, then on if any slot holds its number. Example:
     * tempSet[5] = 6 turns on key 6, the X image, while an all-zero map leaves every key off.
     */
    void CheckButtonColor(){
        for(int i=0;i<Custom_RemapKey_Item_Array.size();i++){
            Custom_RemapKey_Item_Array.get(i).SetKeyImage_off();
            for(int j=0;j<tempSet.length;j++){
                if(tempSet[j]==Custom_RemapKey_Item_Array.get(i).iKeyIndex){
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    /**
     * Returns to the main page. It forces portrait, sets MainActivity.iLoopType to 1, records the
     * main page index in Global and replaces the fragment in main_framelayout.
     */
    public void goback(){

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).iLoopType=1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        final MainPageFragment mainPageFragment= new MainPageFragment();
        Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment ,"mainPageFragment");
        transaction.commit();
    }

    /**
     * Same steps as goback; the success dialog after a save calls this one.
     */
    public void GoBackMainPage_Fragment(){

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).iLoopType=1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        final MainPageFragment mainPageFragment= new MainPageFragment();
        Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment ,"mainPageFragment");
        transaction.commit();

    }

    /**
     * Writes the current Global.setConfig as one comma-separated line to Config/<mode
     * folder>/<name>.txt in the app's files directory, then updates the global config names and
     * shows the success dialog.
     */
    public void SaveConfig(){
        // Example: iMode 7 and the name abc give Config/Switchcontroller/abc.txt.
        File fileDir = new File(getActivity().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]);
        // mkdirs also creates the Config folder itself on first use.
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }

        File file = new File(getActivity().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]+"/"+ sConfigName+".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (Exception e) {

            }
        }
        // FileWriter without append mode truncates, so saving under an existing name replaces that
        // file. The line holds 37 values, the 10 settings and then the 27 remap fields in tempSet
        // slot order, with no comma after the last.
        try (FileWriter writer = new FileWriter(file)) {
            writer.append(Integer.toString(Global.setConfig.iMode) + ",");
            writer.append(Integer.toString(Global.setConfig.iFeedBackPW) + ",");
            writer.append(Integer.toString(Global.setConfig.iRotation) + ",");
            writer.append(Integer.toString(Global.setConfig.iLanguage) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved1) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved2) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved3) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved4) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved5) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved6) + ",");


            writer.append(Integer.toString(Global.setConfig.iReMapUp) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapDown) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapLeft) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapRight) + ",");

            writer.append(Integer.toString(Global.setConfig.iReMapSquare) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapX) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapCircle) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapTriangle) + ",");

            writer.append(Integer.toString(Global.setConfig.iReMapGas) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapL1) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapR1) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapL2) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapR2) + ",");

            writer.append(Integer.toString(Global.setConfig.iReMapSelect) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapStart) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapL3) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapR3) + ",");

            writer.append(Integer.toString(Global.setConfig.iReMapBreak) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapEnter) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapRCR) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapRCF) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapMinus) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapPlus) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapReserved) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapGearPlus) + ",");
            writer.append(Integer.toString(Global.setConfig.iReMapGearMinus) + ",");

            writer.append(Integer.toString(Global.setConfig.iReMapClutch));
            writer.flush();
            writer.close();
        } catch (IOException e) {
            // On a write error the global names stay unchanged, and the error dialog takes over,
            // which also dismisses the progress dialog.
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }

        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }
        // Reached only after a full write, so both names refer to a file that was just written.
        Global.SaveConfigName = sConfigName;
        Global.LoadConfigName=sConfigName;

        ShowSaveOKAlg();

    }

    /**
     * Success dialog; its check button returns to the main page before closing.
     */
    void ShowSaveOKAlg(){
        LayoutInflater layoutInflater= LayoutInflater.from(getContext());
        final View promptView = layoutInflater.inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(),R.layout.custom_dialog_3_layout);

        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(R.string.file_save);

        TextView sCheck = (TextView) promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                GoBackMainPage_Fragment();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Failure dialog. Exit only closes it and leaves the user on this page; Retry calls
     * DoSaveConfig again with the same settings and the same sConfigName.
     */
    public void ShowSaveConfigError() {
        // Dismissed first so the progress dialog does not stay over the error.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }
        LayoutInflater layoutInflater= LayoutInflater.from(getContext());
        final View promptView = layoutInflater.inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(),R.layout.custom_dialog_2_layout);
        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(getString(R.string.Prompt));
        TextView sMessage = (TextView) promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(getString(R.string.saveconfig_fail));

        TextView sCheck1 = (TextView) promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(getString(R.string.Exit));
        TextView sCheck2 = (TextView) promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(getString(R.string.Retry));
        sCheck1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertD.dismiss();
            }
        });
        sCheck2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).DoSaveConfig(Global.setConfig.iMode,Global.setConfig.iFeedBackPW,Global.setConfig.iRotation,Global.setConfig.iLanguage,Global.setConfig.iReserved1);
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    /**
     * Handles one input packet. With a key armed, an active slot gets that key and the key is
     * disarmed; with none armed, each active slot that has a key lights that key in test style.
     * Packets that are not 14 characters long change nothing.
     */
    public void UpdateSwitchUI(final String sData) {

        if(analysisWheelData(sData)) {
            if (iSelectMapKeyIndex != -1) {

                // Slots are scanned from 0 upward, so when several inputs are active the lowest
                // slot wins. Other slots that already hold this key keep it, so one key can end up
                // in several slots.
                for (int i = 0; i < tempReciveData.length; i++) {
                    if (tempReciveData[i] != 0) {

                        // Analog inputs (8, 17, 26) only count below 128
                        if((i==8)||(i==17)||(i==26)){
                            if(tempReciveData[i]>=128){
                                continue;
                            }
                        }

                        // get(key - 1) relies on the key number being the list position plus one.
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                        tempSet[i] = iSelectMapKeyIndex;
                        // Disarmed here, so the next packet only tests.
                        iSelectMapKeyIndex = -1;

                        if (bSetDefault == true) {
                            DefaultFlag[iSelectMapKeyIndex] = true;
                        }

                        break;
                    }else{
                        // A zero on an analog slot also counts, since 0 is below 128. Example:
                        // packet 00000000008000 sets slot 8 to 128, which is skipped; slot 17
                        // reads 0 and takes the key.
                        if((i==8)||(i==17)||(i==26)){
                            if(tempReciveData[i]<128){

                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                tempSet[i] = iSelectMapKeyIndex;
                                iSelectMapKeyIndex = -1;

                                if (bSetDefault == true) {
                                    DefaultFlag[iSelectMapKeyIndex] = true;
                                }

                                break;
                            }
                        }
                    }
                }
            } else {
                // Test mode: every key is reset to on or off before highlighting, so keys for
                // released inputs lose the test look.
                CheckButtonColor();
                for(int i=0;i<tempReciveData.length;i++){
                    // Inputs without a mapped key have nothing to highlight
                    if (tempSet.length <= i || tempSet[i] <= 0) continue;
                    // Same activity rule as when assigning: digital slots count when nonzero, and
                    // analog slots 8, 17 and 26 count whenever they are below 128, including 0.
                    if (tempReciveData[i] != 0) {
                        if((i==8)||(i==17)||(i==26)){
                            if(tempReciveData[i]<128){
                                Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                            }
                        }else{
                            Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                        }
                    }else{
                        if((i==8)||(i==17)||(i==26)){
                            if(tempReciveData[i]<128){
                                Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                            }
                        }
                    }
                }
            }
        }
    }

    // Unpacks a 7-byte hex packet into per-input states
    boolean analysisWheelData(String sData) {
        // For any other length it returns false and leaves tempReciveData as it was; a pair that
        // is not hex makes Long.parseLong throw NumberFormatException, which is not caught here.
        boolean bReturn = false;
        if (sData.length() == 14) {

            // Each pair of hex characters is one byte from 0 to 255; for example 01000000000000
            // gives Data0 = 1 and zeros elsewhere.
            int Data0 = (int) Long.parseLong(sData.substring(0, 2), 16);
            int Data1 = (int) Long.parseLong(sData.substring(2, 4), 16);
            int Data2 = (int) Long.parseLong(sData.substring(4, 6), 16);
            int Data3 = (int) Long.parseLong(sData.substring(6, 8), 16);
            int Data4 = (int) Long.parseLong(sData.substring(8, 10), 16);
            int Data5 = (int) Long.parseLong(sData.substring(10, 12), 16);
            int Data6 = (int) Long.parseLong(sData.substring(12, 14), 16);

            // Bit n of byte 0 becomes slot n as 0 or 1; with Data0 = 1 only slot 0 is 1.
            tempReciveData[7] = (Data0 & 0x80) >> 7;
            tempReciveData[6] = (Data0 & 0x40) >> 6;
            tempReciveData[5] = (Data0 & 0x20) >> 5;
            tempReciveData[4] = (Data0 & 0x10) >> 4;
            tempReciveData[3] = (Data0 & 0x08) >> 3;
            tempReciveData[2] = (Data0 & 0x04) >> 2;
            tempReciveData[1] = (Data0 & 0x02) >> 1;
            tempReciveData[0] = (Data0 & 0x01);

            // Analog slots take the whole byte value, which UpdateSwitchUI compares against 128.
            tempReciveData[8] = Data4;

            // Bit n of byte 1 becomes slot 9 plus n, except bits 4 and 5, whose slots 13 and 14
            // are forced to 0.
            tempReciveData[16] = (Data1 & 0x80) >> 7;
            tempReciveData[15] = (Data1 & 0x40) >> 6;
            tempReciveData[14] = 0;
            tempReciveData[13] = 0;
            tempReciveData[12] = (Data1 & 0x08) >> 3;
            tempReciveData[11] = (Data1 & 0x04) >> 2;
            tempReciveData[10] = (Data1 & 0x02) >> 1;
            tempReciveData[9] = (Data1 & 0x01);

            tempReciveData[17] = Data5;

            // Bit n of byte 2 becomes slot 18 plus n, except bit 5, whose slot 23 is forced to 0.
            tempReciveData[25] = (Data2 & 0x80) >> 7;
            tempReciveData[24] = (Data2 & 0x40) >> 6;
            tempReciveData[23] = 0;
            tempReciveData[22] = (Data2 & 0x10) >> 4;
            tempReciveData[21] = (Data2 & 0x08) >> 3;
            tempReciveData[20] = (Data2 & 0x04) >> 2;
            tempReciveData[19] = (Data2 & 0x02) >> 1;
            tempReciveData[18] = (Data2 & 0x01);

            tempReciveData[26] = Data6;
            // Slot 27 has no tempSet counterpart and is kept at 0.
            tempReciveData[27] = 0;

            bReturn = true;
        }
        return bReturn;
    }

}
