/*
 * Lets the user rebind fourteen on-screen keys to input channels reported by a device, then saves
 * the result as a named config file. onActivityCreated loads the stored mapping from
 * Global.setConfig into tempSet and lights the key images. Tapping a key (onReMapKeyResponse) arms
 * it. The next report passed to UpdateXbox1UI, once decoded by analysisWheelData, binds that key
 * to the first active channel; with no key armed, the same reports only flash the keys already
 * mapped. Save copies tempSet back into Global.setConfig and hands off to
 * MainActivity.DoSaveConfig, and SaveConfig writes the comma-separated file and reports the
 * outcome.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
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

public class Remap_xbox1Fragment extends Fragment implements ReMapKeyResponse {
    /**
     * Stored into Global.iAttchFragmentIndex each time this page replaces itself with
     * MainPageFragment.
     */
    public static final int ATTCH_MainPageFragment=2;

    private Button remap_xbox1_save_button;
    private Button remap_xbox1_clear_button,remap_xbox1_default_button;
    private ImageView remap_xbox1_back_image;

    private ImageView xbox1_UP_image,xbox1_Down_image,xbox1_Left_image,xbox1_Right_image,xbox1_Square_image,xbox1_X_image;
    private ImageView xbox1_Circle_image,xbox1_Triangle_image,xbox1_LB_image,xbox1_RB_image, xbox1_LT_image, xbox1_RT_image, xbox1_L3_image, xbox1_R3_image;

    private ProgressDialog progressDialog;
    /**
     * Name typed in the save dialog; SaveConfig builds the file name from it.
     */
    String sConfigName = "";
    /**
     * Folder names indexed by Global.setConfig.iMode - 1, so mode 1 saves under "PS4wheel" and
     * mode 5 under "XBOXOnecontroller"; a mode outside 1..7 makes SaveConfig throw
     * ArrayIndexOutOfBoundsException.
     */
    String[] ModeNick = {"PS4wheel", "PS4controller", "PS3wheel", "PS3controller", "XBOXOnecontroller", "Xbox360controller", "Switchcontroller"};


    private ImageView xbox1_help_image;

    /**
     * -1 means no key is waiting for input; otherwise it holds the key number armed by
     * onReMapKeyResponse, which the next active channel in UpdateXbox1UI is bound to.
     */
    int iSelectMapKeyIndex =-1;
    /**
     * Working mapping with one slot per input channel, in the order InitPacket reads
     * Global.setConfig (slot 0 is iReMapUp, slot 26 iReMapClutch); each slot holds a key number
     * 1..14, or 0 for no key. Changes stay here until the save dialog copies them back.
     */
    int[] tempSet = {0, 0, 0, 0,
                     0, 0, 0, 0,
                     0, 0, 0, 0,
                     0, 0, 0, 0,
                     0, 0, 0, 0,
                     0, 0, 0, 0,
                     0, 0, 0};

    /**
     * Latest decoded report, 28 slots: 0..26 line up with tempSet slots and slot 27 is always 0.
     * Digital slots hold 0 or 1, while slots 8, 17 and 26 hold a whole byte 0..255.
     */
    int[] tempReciveData = {0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0};


    int[] MapDefault = {0,1,2,3,4,
                        5,6,7,9,
                        10,11,12,15,
                        16};

    /**
     * Preset loaded by the default button. It must stay exactly as long as tempSet (27), because
     * that loop indexes both arrays by tempSet.length. Slot 18 has no key on this page (the keys
     * are 1 to 14), so it stays 0.
     */
    int[] MapDefault2 = {1,2,3,4,
                        5,6,7,8,
                        12,9,10,11,
                        12,0,0,13,
                        14,11,0,0,
                        0,0,0,0,
                        10,9,0};



    boolean[] DefaultFlag = new boolean[14];
    boolean bSetDefault = false;
    ArrayList<custom_RemapKey_Item> Custom_RemapKey_Item_Array=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up in onActivityCreated, which reads them
        // through getView().
        return inflater.inflate(R.layout.fragment_remap_xbox1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        remap_xbox1_back_image= (ImageView) getView().findViewById(R.id.remap_xbox1_back_image);
        remap_xbox1_back_image.setOnClickListener(remap_xbox1_back_image_Listener);

        remap_xbox1_save_button =(Button)getView().findViewById(R.id.remap_xbox1_save_button);
        remap_xbox1_save_button.setOnClickListener(remap_xbox1_save_button_Listener);


        remap_xbox1_clear_button=(Button)getView().findViewById(R.id.remap_xbox1_clear_button);
        remap_xbox1_clear_button.setOnClickListener(remap_xbox1_clear_button_Listener);

        remap_xbox1_default_button=(Button)getView().findViewById(R.id.remap_xbox1_default_button);
        remap_xbox1_default_button.setOnClickListener(remap_xbox1_default_button_Listener);

        // Cleared first so a second onActivityCreated does not double the list. Items are added in
        // the order of the values 1 to 14 passed as the second argument, so value k sits at
        // position k - 1, the position UpdateXbox1UI reads with get(key - 1).
        Custom_RemapKey_Item_Array.clear();
        xbox1_UP_image=(ImageView)getView().findViewById(R.id.xbox1_UP_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_UP_image, 1, -1, 0,this));
        xbox1_Down_image=(ImageView)getView().findViewById(R.id.xbox1_Down_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Down_image, 2, -1, 1,this));
        xbox1_Left_image=(ImageView)getView().findViewById(R.id.xbox1_Left_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Left_image, 3, -1, 2,this));
        xbox1_Right_image=(ImageView)getView().findViewById(R.id.xbox1_Right_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Right_image, 4, -1, 3,this));
        xbox1_Square_image=(ImageView)getView().findViewById(R.id.xbox1_Square_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Square_image, 5, -1, 4,this));
        xbox1_X_image=(ImageView)getView().findViewById(R.id.xbox1_X_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_X_image, 6, -1, 5,this));
        xbox1_Circle_image=(ImageView)getView().findViewById(R.id.xbox1_Circle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Circle_image, 7, -1, 6,this));
        xbox1_Triangle_image=(ImageView)getView().findViewById(R.id.xbox1_Triangle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_Triangle_image, 8, -1, 7,this));
        xbox1_LB_image=(ImageView)getView().findViewById(R.id.xbox1_LB_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_LB_image, 9, -1, 8,this));
        xbox1_RB_image=(ImageView)getView().findViewById(R.id.xbox1_RB_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_RB_image, 10, -1, 9,this));
        xbox1_LT_image=(ImageView)getView().findViewById(R.id.xbox1_LT_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_LT_image, 11, -1, 10,this));
        xbox1_RT_image=(ImageView)getView().findViewById(R.id.xbox1_RT_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_RT_image, 12, -1, 11,this));
        xbox1_L3_image=(ImageView)getView().findViewById(R.id.xbox1_L3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_L3_image, 13, -1, 12,this));
        xbox1_R3_image=(ImageView)getView().findViewById(R.id.xbox1_R3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(xbox1_R3_image, 14, -1, 13,this));


        // InitPacket needs the filled list because it lights items. CheckButtonColor follows
        // because it also turns unmapped keys off, which InitPacket never does.
        InitPacket();
        CheckButtonColor();


        xbox1_help_image=(ImageView)getView().findViewById(R.id.xbox1_help_image);
        xbox1_help_image.setOnClickListener(xbox1_help_image_Listener);
    }
    View.OnClickListener xbox1_help_image_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View promptView = LayoutInflater.from(getContext()).inflate(R.layout.remap_help_layout, null);
            final CustomDialog alertD = new CustomDialog(getContext(), R.layout.remap_help_layout);

            ImageView remp_help_back_image = (ImageView) promptView.findViewById(R.id.remp_help_back_image);
            remp_help_back_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertD.dismiss();
                }
            });


            alertD.setContentView(promptView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window windowAlDl = alertD.getWindow();
            // The help dialog spans the full screen width and is as tall as its content.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowAlDl.setAttributes(layoutParams);
            alertD.show();
        }
    };



    @Override
    public void onReMapKeyResponse(final int iIndex) {
        // The callback may come from another thread, so the view work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // iIndex is a list position; the armed value becomes that item's key number.
                iSelectMapKeyIndex =Custom_RemapKey_Item_Array.get(iIndex).iKeyIndex;
                // Order matters: CheckButtonColor resets every image to off or on first, then the
                // chosen key gets its set image. Reversing the two would wipe that mark.
                CheckButtonColor();
                Custom_RemapKey_Item_Array.get(iIndex).SetKeyImage_set();
            }
        });
    }

    View.OnClickListener remap_xbox1_default_button_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the preset into the working mapping only; nothing is stored until Save. For
            // example, slot 0 becomes 1 and slot 26 becomes 0.
            for(int i=0;i<tempSet.length;i++){
                tempSet[i]=MapDefault2[i];
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.default_remap_hint));
        }
    };

    View.OnClickListener remap_xbox1_clear_button_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every slot becomes 0, so CheckButtonColor turns every key image off.
            for(int i=0;i<tempSet.length;i++){
                tempSet[i]=0;
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.clear_remap_hint));
        }
    };

    View.OnClickListener remap_xbox1_save_button_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

                // Saving always goes through the name dialog, which does the real work.
                ShowInputChangeNameAlg();
        }
    };

    /**
     * Plain notice used after Default and Clear; its button only closes it, unlike the no-argument
     * version, which also leaves the page.
     */
    void ShowSaveOKAlg(String STitle){
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);


        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(STitle);

        TextView sCheck = (TextView) promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        alertD.setContentView(promptView);
        alertD.show();
    }

    void ShowInputChangeNameAlg(){
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.input_config_name_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.input_config_name_2_layout);


        TextView input_name_2_save_button=(TextView)promptView.findViewById(R.id.input_name_2_save_button);
        TextView input_name_2_cancel_button=(TextView)promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText=(EditText)promptView.findViewById(R.id.input_name_2_editText);

        // Pre-filled with the last loaded or saved name, which SaveConfig updates on success.
        input_name_2_editText.setText(Global.LoadConfigName);

        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tempSN=input_name_2_editText.getText().toString();
                // If the name is empty, nothing below runs and the dialog stays open.
                if(tempSN==null)tempSN="";


                if (tempSN.compareTo("") !=0)
                {
                    // Indeterminate and not cancelable; SaveConfig closes it on success and
                    // ShowSaveConfigError on failure.
                    progressDialog= ProgressDialog.show(getContext(),getString(R.string.save),getString(R.string.wait),true, false);






                    // Writes each slot back to the same field InitPacket read it from, e.g.
                    // tempSet[8] to iReMapGas and tempSet[17] to iReMapBreak, so a load and save
                    // round-trip keeps every slot in place.
                    Global.setConfig.iReMapUp=tempSet[0];
                    Global.setConfig.iReMapDown=tempSet[1];
                    Global.setConfig.iReMapLeft=tempSet[2];
                    Global.setConfig.iReMapRight=tempSet[3];

                    Global.setConfig.iReMapSquare=tempSet[4];
                    Global.setConfig.iReMapX=tempSet[5];
                    Global.setConfig.iReMapCircle=tempSet[6];
                    Global.setConfig.iReMapTriangle=tempSet[7];
                    Global.setConfig.iReMapGas=tempSet[8];

                    Global.setConfig.iReMapL1=tempSet[9];
                    Global.setConfig.iReMapR1=tempSet[10];
                    Global.setConfig.iReMapL2=tempSet[11];
                    Global.setConfig.iReMapR2=tempSet[12];

                    Global.setConfig.iReMapSelect=tempSet[13];
                    Global.setConfig.iReMapStart=tempSet[14];

                    Global.setConfig.iReMapL3=tempSet[15];
                    Global.setConfig.iReMapR3=tempSet[16];

                    Global.setConfig.iReMapBreak=tempSet[17];

                    Global.setConfig.iReMapEnter=tempSet[18];
                    Global.setConfig.iReMapRCR=tempSet[19];
                    Global.setConfig.iReMapRCF=tempSet[20];

                    Global.setConfig.iReMapMinus=tempSet[21];
                    Global.setConfig.iReMapPlus=tempSet[22];
                    Global.setConfig.iReMapReserved=tempSet[23];

                    Global.setConfig.iReMapGearPlus=tempSet[24];
                    Global.setConfig.iReMapGearMinus=tempSet[25];
                    Global.setConfig.iReMapClutch=tempSet[26];


                    // Must be set before the hand-off, since SaveConfig builds the file path from
                    // this field.
                    sConfigName =tempSN;

                    ((MainActivity)getActivity()).DoSaveConfig( Global.setConfig.iMode,
                                                                Global.setConfig.iFeedBackPW,
                                                                Global.setConfig.iRotation,
                                                                Global.setConfig.iLanguage,
                                                                Global.setConfig.iReserved1);

                    // The name dialog closes right after the hand-off; the result is shown by
                    // SaveConfig's own dialogs.
                    alertD.dismiss();
                }
            }
        });

        input_name_2_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });





        alertD.setContentView(promptView);
        alertD.show();
    }
    View.OnClickListener remap_xbox1_back_image_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            goback();

        }
    };

    /**
     * Loads the stored mapping into tempSet, then lights every key that appears in at least one
     * slot. It turns nothing off, so onActivityCreated calls CheckButtonColor after it.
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

        // The break stops at the first matching slot, since one match is enough to light the key.
        for(int i=0;i<Custom_RemapKey_Item_Array.size();i++) {
            for (int j = 0; j < tempSet.length; j++) {
                if (tempSet[j] == Custom_RemapKey_Item_Array.get(i).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }

    }

    /**
     * Redraws all fourteen key images from tempSet: each is turned off, then back on if any slot
     * holds its key. For example, with tempSet[0] = 5 and no other slot holding 3, key 5 is on and
     * key 3 is off.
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
     * Forces portrait, sets MainActivity.iLoopType to 1, records the target index and swaps
     * MainPageFragment into main_framelayout.
     */
    public void goback(){

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType=1;

        FragmentManager manager=getActivity().getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        MainPageFragment mainPageFragment=new MainPageFragment();
        Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout,mainPageFragment,"mainPageFragment");
        transaction.commit();
    }

    /**
     * Same steps as goback; the save-success dialog calls this one.
     */
    public void GoBackMainPage_Fragment(){
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType=1;

        FragmentManager manager=getActivity().getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        MainPageFragment mainPageFragment=new MainPageFragment();
        Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout,mainPageFragment,"mainPageFragment");
        transaction.commit();
    }


    /**
     * Writes the current Global.setConfig to files/Config/<mode folder>/<sConfigName>.txt. On
     * success it closes the progress dialog, records the name and shows the success dialog. On
     * failure it shows ShowSaveConfigError instead.
     */
    public void SaveConfig(){

        File fileDir = new File(getActivity().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]);
        if (!fileDir.exists())
            fileDir.mkdirs();
        File file = new File(getActivity().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1] +"/"+sConfigName+".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        // A failure here is ignored; FileWriter creates the file itself when it opens it and
        // reports any error as an IOException.
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (Exception e) {
            }


        try (FileWriter fileWriter = new FileWriter(file)) {
            // The file is one line of 37 integers separated by commas, with no trailing comma: ten
            // general settings first (mode, feedback, rotation, language, six reserved), then the
            // 27 remap values.
            fileWriter.append(Integer.toString(Global.setConfig.iMode) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iFeedBackPW) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iRotation) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iLanguage) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved1) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved2) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved3) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved4) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved5) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReserved6) + ",");
            // Remap values follow in tempSet slot order, so position 10 in the file is slot 0 and
            // position 36 is slot 26.
            fileWriter.append(Integer.toString(Global.setConfig.iReMapUp) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapDown) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapLeft) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapRight) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapSquare) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapX) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapCircle) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapTriangle) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapGas) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapL1) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapR1) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapL2) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapR2) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapSelect) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapStart) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapL3) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapR3) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapBreak) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapEnter) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapRCR) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapRCF) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapMinus) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapPlus) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapReserved) + ",");

            fileWriter.append(Integer.toString(Global.setConfig.iReMapGearPlus) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapGearMinus) + ",");
            fileWriter.append(Integer.toString(Global.setConfig.iReMapClutch));


            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {

            // On failure the progress dialog is closed by ShowSaveConfigError, and the early
            // return leaves the stored names unchanged.
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }
        if( progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }

        // Both names are updated, so the name dialog opens pre-filled with this name next time.
        Global.SaveConfigName=sConfigName;
        Global.LoadConfigName=sConfigName;

        ShowSaveOKAlg();
    }

    /**
     * Success dialog; its button returns to the main page.
     */
    void ShowSaveOKAlg(){
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);


        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(R.string.file_save);

        TextView sCheck = (TextView) promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation runs before dismiss, while the fragment still has its activity.
                GoBackMainPage_Fragment();
                alertD.dismiss();
            }
        });

        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Closes the progress dialog and offers Exit, which only closes this dialog, or Retry.
     */
    public void ShowSaveConfigError(){
        if( progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }




        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_2_layout);


        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(getString(R.string.Prompt));

        TextView sMessage = (TextView) promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(getString(R.string.saveconfig_fail));

        TextView sCheck1 = (TextView) promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(getString(R.string.Exit));

        TextView sCheck2 = (TextView) promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(getString(R.string.Retry));



        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        sCheck2.setOnClickListener(new View.OnClickListener() {
            // Retry repeats the same hand-off with the current settings; sConfigName is unchanged,
            // so the same file name is used.
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).DoSaveConfig( Global.setConfig.iMode,
                        Global.setConfig.iFeedBackPW,
                        Global.setConfig.iRotation,
                        Global.setConfig.iLanguage,
                        Global.setConfig.iReserved1);
                alertD.dismiss();
            }
        });


        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Handles one device report. With a key armed it binds that key to the first active channel.
     * Otherwise it redraws the mapped state and shows the test image on keys whose channels are
     * active. A report analysisWheelData rejects is ignored.
     */
    public void UpdateXbox1UI(String sData){
        if(analysisWheelData(sData)) {

            // Mapping mode: a key was armed by onReMapKeyResponse.
            if(iSelectMapKeyIndex !=-1) {
                // Channels are scanned from 0 upward and the first active one wins. For example,
                // report "01000000FF80FF" gives slot 0 = 1 and analog values 255, 128, 255, none
                // below 0x80, so with key 5 armed tempSet[0] becomes 5.
                for (int i = 0; i < tempReciveData.length; i++) {
                    // analog channels (8, 17, 26) count as pressed below 0x80, digital ones when non-zero
                    if (tempReciveData[i] != 0 || i == 8 || i==17||i==26){
					
					if (i == 8 || i==17||i==26) {
						if (tempReciveData[i] < 0x80)   {
                            // Key number k is at list position k - 1, from the add order in
                            // onActivityCreated.
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();

                            // Only this slot is written; any other slot that already holds the
                            // same key keeps it, so one key can end up on several channels.
                            tempSet[i] = iSelectMapKeyIndex;
                            // Clearing the armed value ends mapping mode, so the next report only
                            // tests.
                            iSelectMapKeyIndex = -1;

                            if(bSetDefault){
                                DefaultFlag[iSelectMapKeyIndex]=true;
                            }
                            break;
                        }
                    } else {
                            // Digital channel: reaching this branch already means its value is
                            // non-zero.
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();

                            tempSet[i] = iSelectMapKeyIndex;
                            iSelectMapKeyIndex = -1;

                            if(bSetDefault){
                                DefaultFlag[iSelectMapKeyIndex]=true;
                            }
                            break;
                    }
                    }
                }
            }else{
                // Test mode: images are first reset to the plain mapped state, so a test mark from
                // an earlier report disappears once its channel goes idle.
                CheckButtonColor();
                for (int i = 0; i < tempReciveData.length; i++) {
                    // Inputs without a mapped key have nothing to highlight
                    if (tempSet.length <= i || tempSet[i] <= 0) continue;


                    if (tempReciveData[i] != 0 || i == 8 || i==17||i==26){
					
					
					
                    // Analog channels light their key only below 0x80; e.g. slot 17 at 0x40 lights
                    // key tempSet[17], while 0xC0 does not.
                    if (i == 8 || i==17||i==26) {
						if (tempReciveData[i] < 0x80)   {
                            Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                        }
                    } else {
                        // tempSet[i] is at least 1 here, so position tempSet[i] - 1 is never
                        // negative.
                        Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                    }
                }
                }
            }
        }
    }

    /**
     * Decodes a 14-character hex report into tempReciveData and returns true; any other length
     * returns false and leaves the array unchanged. A non-hex pair makes Long.parseLong throw
     * NumberFormatException.
     */
    boolean analysisWheelData(String sData) {
        int Data0=0,Data1=0,Data2=0,Data3=0,Data4=0,Data5=0,Data6=0;
        boolean bReturn = false;
        if (sData.length() == 14) {
            // Each two-character pair is one byte, e.g. "FF" becomes 255.
            Data0 = (int) Long.parseLong(sData.substring(0, 2), 16);
            Data1 = (int) Long.parseLong(sData.substring(2, 4), 16);
            Data2 = (int) Long.parseLong(sData.substring(4, 6), 16);
            Data3 = (int) Long.parseLong(sData.substring(6, 8), 16);
            Data4 = (int) Long.parseLong(sData.substring(8, 10), 16);
            Data5 = (int) Long.parseLong(sData.substring(10, 12), 16);
            Data6 = (int) Long.parseLong(sData.substring(12, 14), 16);

            // Byte 0 holds one flag per bit: bit 0 goes to slot 0 through bit 7 to slot 7, so 0x21
            // sets slots 0 and 5.
            tempReciveData[7] = (Data0 & 0x80) >> 7;//TRI
            tempReciveData[6] = (Data0 & 0x40) >> 6;//CIR
            tempReciveData[5] = (Data0 & 0x20) >> 5;// X
            tempReciveData[4] = (Data0 & 0x10) >> 4;//SQU
            tempReciveData[3] = (Data0 & 0x8) >> 3;//RiT
            tempReciveData[2] = (Data0 & 0x4) >> 2;//LEFT
            tempReciveData[1] = (Data0 & 0x2) >> 1;//DOWN
            tempReciveData[0] = (Data0 & 0x1);     //UP

            // Byte 4 is copied whole into analog slot 8.
            tempReciveData[8] = Data4;          //GAS

            // Byte 1: bits 0..3 go to slots 9..12 and bits 6..7 to slots 15..16. Slots 13 and 14
            // are always 0, so those channels can never be detected as pressed.
            tempReciveData[16]= (Data1 & 0x80) >> 7;
            tempReciveData[15]= (Data1 & 0x40) >> 6;
            tempReciveData[14]= 0;
            tempReciveData[13]= 0;
            tempReciveData[12]= (Data1 & 0x8) >> 3;
            tempReciveData[11]= (Data1 & 0x4) >> 2;
            tempReciveData[10]= (Data1 & 0x2) >> 1;
            tempReciveData[9] = (Data1 & 0x1);

            tempReciveData[17]= Data5;          //BRK

            // Byte 2: bits 0..4 go to slots 18..22 and bits 6..7 to slots 24..25; slot 23 is
            // always 0.
            tempReciveData[25]= (Data2 & 0x80) >> 7;
            tempReciveData[24]= (Data2 & 0x40) >> 6;
            tempReciveData[23]= 0;
            tempReciveData[22]= (Data2 & 0x10) >> 4;
            tempReciveData[21]= (Data2 & 0x8) >> 3;
            tempReciveData[20]= (Data2 & 0x4) >> 2;
            tempReciveData[19]= (Data2 & 0x2)>> 1;
            tempReciveData[18]= (Data2 & 0x1);

            // Byte 6 is copied whole into analog slot 26.
            tempReciveData[26]= Data6;          //CLUTCH


            // Slot 27 has no matching tempSet slot; test mode skips it with its tempSet.length
            // check.
            tempReciveData[27]= 0;

            bReturn = true;
        }
        return bReturn;
    }
}
