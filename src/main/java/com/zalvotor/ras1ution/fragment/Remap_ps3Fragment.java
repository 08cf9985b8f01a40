/*
 * Lets the user pick one of fourteen PS3 key images and bind it to an input reported by the
 * device, then save the bindings as a named config file. tempSet holds one key index per input
 * slot and is the state every path shares: InitPacket fills it from Global.setConfig, the clear
 * and default buttons overwrite it, UpdatePS3UI writes into it while a key is selected, and the
 * save dialog copies it back into Global.setConfig. Taps on a key arrive through
 * onReMapKeyResponse and set iSelectMapKeyIndex; the next frame passed to UpdatePS3UI is decoded
 * by analysisWheelData and its first qualifying input takes that key. With no key selected,
 * UpdatePS3UI instead lights the keys whose inputs are active. Saving goes through
 * MainActivity.DoSaveConfig, while SaveConfig writes the file and then shows either a success
 * dialog that returns to MainPageFragment or an error dialog with a retry.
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

/**
 * Receives key taps from each custom_RemapKey_Item through ReMapKeyResponse, with this fragment
 * passed as the listener when the items are built.
 */
public class  Remap_ps3Fragment extends Fragment implements ReMapKeyResponse {

    private ImageView remap_ps3_back_image;
    private Button remap_ps3_save_button;
    private Button remap_ps3_clear_button;
    private Button remap_ps3_default_button;

    /**
     * Set from the name dialog only after the user enters a non-empty name; SaveConfig builds the
     * file name from it.
     */
    String sConfigName = "";

    /**
     * Folder names under Config, read as ModeNick[iMode - 1], so iMode must be 1 to 7 or the
     * lookup in SaveConfig throws ArrayIndexOutOfBoundsException.
     */
    String[]  ModeNick = { "PS4wheel" ,
            "PS4controller" ,
            "PS3wheel" ,
            "PS3controller" ,
            "XBOXOnecontroller" ,
            "Xbox360controller" ,
            "Switchcontroller" };


    /**
     * Stored in Global.iAttchFragmentIndex whenever this page hands the frame back to
     * MainPageFragment.
     */
    public static final int ATTCH_MainPageFragment = 2;

    private ImageView ps3_UP_image;  //1
    private ImageView ps3_Down_image; //2
    private ImageView ps3_Left_image; //3
    private ImageView ps3_Right_image; //4
    private ImageView ps3_Square_image; //5
    private ImageView ps3_X_image; //6
    private ImageView ps3_Circle_image; //7
    private ImageView ps3_Triangle_image;//8
    private ImageView ps3_L1_image; //9
    private ImageView ps3_R1_image;//10
    private ImageView ps3_L2_image;//11
    private ImageView ps3_R2_image;//12
    private ImageView ps3_L3_image; //13
    private ImageView ps3_R3_image; //14

    private ImageView ps3_help_image;

    /**
     * -1 means no key is waiting for an input; otherwise it holds the key index (1 to 14) of the
     * key last tapped, and UpdatePS3UI resets it to -1 once it binds that key.
     */
    int iSelectMapKeyIndex = -1;

    /**
     * One slot per decoded input, indexed like tempReciveData entries 0 to 26; each slot holds the
     * key index bound to that input, or 0 for none. Several slots may hold the same key.
     */
    int[] tempSet = { 0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0 }; //27

    /**
     * One entry per decoded input for the current frame, filled by analysisWheelData; entries 8,
     * 17 and 26 carry whole bytes and the rest hold 0 or 1.
     */
    int[] tempReciveData = { 0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0 }; //28

    int[] MapDefault = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
            0x09, 0x0A, 0x0B, 0x0C, 0x0F, 0x10 };

    // Slot 18 has no key on this page (the keys are 1 to 14), so the default leaves it at 0.
    int[] MapDefault2 = {0x01 , 0x02 , 0x03 , 0x04 , 0x05
                    , 0x06 , 0x07 , 0x08 ,
                    0x0C , 0x09 , 0x0A , 0x0B ,
                    0x0C , 0 , 0 ,
                    0x0D , 0x0E , 0x0B ,
                    0 , 0 , 0,
                    0, 0 , 0 , 0x0A ,
                    0x09 , 0 };

    boolean[] DefaultFlag = new boolean[14];
    boolean bSetDefault = false;
    /**
     * The fourteen key items in key order, so the item for key index k sits at position k - 1.
     */
    ArrayList<custom_RemapKey_Item> Custom_RemapKey_Item_Array = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remap_ps3, container, false);
    }

    /**
     * Binds the buttons, builds the key items, and then loads and shows the saved bindings; the
     * items must be in the list before InitPacket runs, since it colours them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        remap_ps3_back_image = (ImageView) getView().findViewById(R.id.remap_ps3_back_image);
        remap_ps3_back_image.setOnClickListener(remap_ps3_back_image_Listener);

        remap_ps3_save_button = (Button) getView().findViewById(R.id.remap_ps3_save_button);
        remap_ps3_save_button.setOnClickListener(remap_ps3_save_button_Listener);

        remap_ps3_clear_button = (Button) getView().findViewById(R.id.remap_ps3_clear_button);
        remap_ps3_clear_button.setOnClickListener(remap_ps3_clear_button_Listener);

        remap_ps3_default_button = (Button) getView().findViewById(R.id.remap_ps3_default_button);
        remap_ps3_default_button .setOnClickListener(remap_ps3_default_button_Listener);

        // The fragment object can outlive its view, so clearing avoids a second set of items when
        // this runs again.
        Custom_RemapKey_Item_Array.clear();

        //1
        ps3_UP_image = (ImageView) getView().findViewById(R.id.ps3_UP_image);
        // The second argument runs 0x01 to 0x0E in list order; UpdatePS3UI finds the item for key
        // index k at position k - 1, so this order must be kept.
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_UP_image, 0x01, -1, 0, this));
        //2
        ps3_Down_image = (ImageView) getView().findViewById(R.id.ps3_Down_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Down_image, 0x02, -1, 1, this));
        //3
        ps3_Left_image = (ImageView) getView().findViewById(R.id.ps3_Left_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Left_image, 0x03, -1, 2, this));
        //4
        ps3_Right_image = (ImageView) getView().findViewById(R.id.ps3_Right_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Right_image, 0x04, -1, 3, this));
        //5
        ps3_Square_image = (ImageView) getView().findViewById(R.id.ps3_Square_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Square_image, 0x05, -1, 4, this));
        //6
        ps3_X_image = (ImageView) getView().findViewById(R.id.ps3_X_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_X_image, 0x06, -1, 5, this));
        //7
        ps3_Circle_image = (ImageView) getView().findViewById(R.id.ps3_Circle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Circle_image, 0x07, -1, 6, this));
        //8
        ps3_Triangle_image = (ImageView) getView().findViewById(R.id.ps3_Triangle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_Triangle_image, 0x08, -1, 7, this));

        //9
        ps3_L1_image = (ImageView) getView().findViewById(R.id.ps3_L1_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_L1_image, 0x09, -1, 8, this));

        //10
        ps3_R1_image = (ImageView) getView().findViewById(R.id.ps3_R1_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_R1_image, 0x0A, -1, 9, this));

        //11
        ps3_L2_image = (ImageView) getView().findViewById(R.id.ps3_L2_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_L2_image, 0x0B, -1, 10, this));

        //12
        ps3_R2_image = (ImageView) getView().findViewById(R.id.ps3_R2_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_R2_image, 0x0C, -1, 11, this));

        //13
        ps3_L3_image = (ImageView) getView().findViewById(R.id.ps3_L3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_L3_image, 0x0D, -1, 12, this));

        //14
        ps3_R3_image = (ImageView) getView().findViewById(R.id.ps3_R3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps3_R3_image, 0x0E, -1, 13, this));

        InitPacket();
        CheckButtonColor();

        ps3_help_image = (ImageView) getView().findViewById(R.id.ps3_help_image);
        ps3_help_image.setOnClickListener(ps3_help_image_Listener);
    }

    @Override
    public void onReMapKeyResponse(final int iIndex) {
        // iIndex is used as a position in Custom_RemapKey_Item_Array, and the work is posted to
        // the UI thread because it changes views.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                iSelectMapKeyIndex = Custom_RemapKey_Item_Array.get(iIndex).iKeyIndex;
                // CheckButtonColor resets every image to on or off, so the selected look must be
                // applied after it or it would be overwritten.
                CheckButtonColor();
                Custom_RemapKey_Item_Array.get(iIndex).SetKeyImage_set();
            }
        });//UI Thread
    }

    /**
     * Shows the help layout in a dialog stretched to the screen width; its back image closes the
     * dialog.
     */
    View.OnClickListener ps3_help_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            View promptView =  LayoutInflater.from(getContext()).inflate(R.layout.remap_help_layout, null);
            final CustomDialog alertD = new CustomDialog(getContext(), R.layout.remap_help_layout);
            ImageView remp_help_back_image = (ImageView)promptView.findViewById(R.id.remp_help_back_image);
            remp_help_back_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });
            // The dismiss listener is on the separately inflated promptView, so that view is what
            // the dialog must show.
            alertD.setContentView(promptView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window windowAlDl = alertD.getWindow();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowAlDl.setAttributes(layoutParams);
            alertD.show();

        }
    };

    /**
     * Replaces the working bindings with MapDefault2 by slot index; nothing reaches
     * Global.setConfig or a file until the user saves.
     */
    View.OnClickListener remap_ps3_default_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            for(int i = 0 ; i < tempSet.length ; i++)
            {
                // Both arrays hold 27 entries, so each slot gets its default; in the defaults,
                // keys 0x09 to 0x0C each sit in two slots, for example 0x0C in slots 8 and 12.
                tempSet[i] = MapDefault2[i];
            }

            CheckButtonColor();

            ShowSaveOKAlg(getString(R.string.default_remap_hint));

        }
    };


    /**
     * Sets every slot to 0 so that no key is bound and every image turns off; like the default
     * button, this only changes tempSet.
     */
    View.OnClickListener remap_ps3_clear_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            for(int i = 0 ; i < tempSet.length ; i++)
            {
                tempSet[i] = 0;
            }

            CheckButtonColor();

            ShowSaveOKAlg(getString(R.string.clear_remap_hint));

        }
    };


    /**
     * Saving starts by asking for a name; the bindings are copied out only after that dialog is
     * confirmed.
     */
    View.OnClickListener remap_ps3_save_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ShowInputChangeNameAlg();
        }
    };


    View.OnClickListener remap_ps3_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            goback();
        }
    };

    /**
     * One-button notice whose button only closes it, used after clear and default.
     */
    void ShowSaveOKAlg(String STitle)
    {
        View promptView =  LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);
        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(STitle);
        TextView sCheck = (TextView)promptView.findViewById(R.id.custom_dialog_3_check_ttext);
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

    /**
     * Asks for a config name, prefilled with the last loaded name; on confirm it pushes tempSet
     * into Global.setConfig and asks MainActivity to save.
     */
    void ShowInputChangeNameAlg() {

        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.input_config_name_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.input_config_name_2_layout);
        TextView input_name_2_save_button = (TextView) promptView.findViewById(R.id.input_name_2_save_button);
        TextView input_name_2_cancel_button = (TextView) promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText) promptView.findViewById(R.id.input_name_2_editText);
        input_name_2_editText.setText(Global.LoadConfigName);
        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempSN = input_name_2_editText.getText().toString();
                if (tempSN == null)
                    tempSN = "";

                // An empty name does nothing and leaves the dialog open.
                if (tempSN.compareTo("") != 0) {
                    // Kept in progressDialog so that SaveConfig or ShowSaveConfigError can close
                    // it when the save ends.
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.save), getString(R.string.wait), true, false);

                    // The slot order here must match InitPacket and the write order in SaveConfig,
                    // since all three treat slot n as the same input.
                    Global.setConfig.iReMapUp  = tempSet[0];
                    Global.setConfig.iReMapDown  = tempSet[1];
                    Global.setConfig.iReMapLeft  = tempSet[2];
                    Global.setConfig.iReMapRight  = tempSet[3];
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

                    // SaveConfig reads sConfigName, so it is set before DoSaveConfig is asked to
                    // save; Global.setConfig keeps the new bindings even if the save later fails.
                    sConfigName = tempSN;
                    ((MainActivity) getActivity()).DoSaveConfig( Global.setConfig.iMode , Global.setConfig.iFeedBackPW, Global.setConfig.iRotation, Global.setConfig.iLanguage, Global.setConfig.iReserved1 );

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

    /**
     * Loads the working bindings from Global.setConfig in slot order 0 to 26, then turns on each
     * key image whose key index appears in any slot.
     */
    void InitPacket()
    {
        tempSet[0] = Global.setConfig.iReMapUp;
        tempSet[1] = Global.setConfig.iReMapDown;
        tempSet[2] = Global.setConfig.iReMapLeft;
        tempSet[3] = Global.setConfig.iReMapRight;
        tempSet[4] = Global.setConfig.iReMapSquare;
        tempSet[5] = Global.setConfig.iReMapX;
        tempSet[6] = Global.setConfig.iReMapCircle;
        tempSet[7] = Global.setConfig.iReMapTriangle;
        tempSet[8] = Global.setConfig.iReMapGas;
        tempSet[9] = Global.setConfig.iReMapL1;
        tempSet[10] = Global.setConfig.iReMapR1;
        tempSet[11] = Global.setConfig.iReMapL2;
        tempSet[12] = Global.setConfig.iReMapR2;
        tempSet[13] = Global.setConfig.iReMapSelect;
        tempSet[14] = Global.setConfig.iReMapStart;
        tempSet[15] = Global.setConfig.iReMapL3;
        tempSet[16] = Global.setConfig.iReMapR3;
        tempSet[17] = Global.setConfig.iReMapBreak;
        tempSet[18] = Global.setConfig.iReMapEnter;
        tempSet[19] = Global.setConfig.iReMapRCR;
        tempSet[20] = Global.setConfig.iReMapRCF;
        tempSet[21] = Global.setConfig.iReMapMinus;
        tempSet[22] = Global.setConfig.iReMapPlus;
        tempSet[23] = Global.setConfig.iReMapReserved;
        tempSet[24] = Global.setConfig.iReMapGearPlus;
        tempSet[25] = Global.setConfig.iReMapGearMinus;
        tempSet[26] = Global.setConfig.iReMapClutch;

        // A key is on if at least one slot holds its index; the inner loop stops at the first
        // match.
        for(int i = 0 ; i < Custom_RemapKey_Item_Array.size(); i++)
        {
            Custom_RemapKey_Item_Array.get(i).SetKeyImage_off();
            for(int j = 0 ; j < tempSet.length ; j++) {
                if(tempSet[j] == Custom_RemapKey_Item_Array.get(i).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }

        }

    }

    /**
     * Redraws every key as on or off from tempSet, which also clears any selected or test look.
     * For example, tempSet[0] = 5 turns on the item at position 4 and leaves keys that no slot
     * names off.
     */
    void CheckButtonColor()
    {
        for(int i = 0 ; i < Custom_RemapKey_Item_Array.size(); i++)
        {
            Custom_RemapKey_Item_Array.get(i).SetKeyImage_off();
            for(int j = 0 ; j < tempSet.length ; j++) {
                if(tempSet[j] == Custom_RemapKey_Item_Array.get(i).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    /**
     * Returns to the main page in portrait, setting MainActivity.iLoopType to 1 and replacing the
     * main frame with a new MainPageFragment tagged mainPageFragment.
     */
    public void goback()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType = 1;

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        MainPageFragment mainPageFragment = new MainPageFragment();
        // Recorded before the commit so the app knows which page is attached.
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }

    /**
     * Runs the same steps as goback; this one is reached from the save success dialog.
     */
    public void GoBackMainPage_Fragment()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType = 1;

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }

    /**
     * Non-null only between a confirmed name and the end of the save.
     */
    private ProgressDialog progressDialog;
    /**
     * Writes Global.setConfig as one line of comma-separated integers to filesDir/Config/<mode
     * folder>/<name>.txt. On success it closes the progress dialog, records the name as both saved
     * and loaded, and shows the success dialog.
     */
    public void SaveConfig()
    {
        // For iMode 4 the folder is Config/PS3controller; mkdirs creates any missing parent
        // folders too.
        File fileDir = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[Global.setConfig.iMode - 1]);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // With sConfigName "race" and iMode 4 this is Config/PS3controller/race.txt.
        File file = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[Global.setConfig.iMode - 1] + "/" + sConfigName + ".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        // Any failure while creating the file is ignored here; FileWriter below opens or creates
        // the file itself and reports its own IOException.
        if(file.exists() == false) {
            //檔案不存在，新建之
            try {
                file.createNewFile();
            }
            catch (Exception ex)
            {
            }
        }

        // FileWriter without an append flag replaces the file's old contents, so each save leaves
        // just one line.
        try (FileWriter filewriter = new FileWriter(file)) {
            filewriter.append(Integer.toString(Global.setConfig.iMode) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iFeedBackPW) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iRotation) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iLanguage) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved1) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved2) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved3) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved4) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved5) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReserved6) + ",");


            // The 27 binding values follow the ten header values in the same slot order as
            // tempSet, making 37 values in all.
            filewriter.append(Integer.toString(Global.setConfig.iReMapUp ) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapDown ) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapLeft ) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapRight ) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapSquare) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapX) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapCircle) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapTriangle) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapGas) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapL1) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapR1) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapL2) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapR2) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapSelect) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapStart) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapL3) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapR3) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapBreak) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapEnter) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapRCR) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapRCF) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapMinus) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapPlus) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapReserved) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapGearPlus) + ",");
            filewriter.append(Integer.toString(Global.setConfig.iReMapGearMinus) + ",");

            // The last value has no trailing comma, so the line holds exactly 36 commas.
            filewriter.append(Integer.toString(Global.setConfig.iReMapClutch) );

            filewriter.flush();
            filewriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }
        // This runs once the write succeeded.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Both names are set only after a successful write.
        Global.SaveConfigName = sConfigName;
        Global.LoadConfigName = sConfigName;
        ShowSaveOKAlg();
    }

    /**
     * Success notice whose button returns to the main page and then closes the dialog.
     */
    void ShowSaveOKAlg()
    {
        View promptView =  LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);
        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(R.string.file_save);
        TextView sCheck = (TextView)promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);

        sCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GoBackMainPage_Fragment();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Closes the progress dialog and offers Exit, which only closes this dialog, or Retry, which
     * calls DoSaveConfig again with the same values.
     */
    public void ShowSaveConfigError()
    {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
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
        // Retry does not reopen the name dialog, so the save reuses sConfigName and the bindings
        // already in Global.setConfig.
        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).DoSaveConfig( Global.setConfig.iMode , Global.setConfig.iFeedBackPW, Global.setConfig.iRotation, Global.setConfig.iLanguage, Global.setConfig.iReserved1 );
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Decodes one frame and, if it parses, either binds the selected key to an input or lights the
     * keys whose inputs are active. A frame whose length is not 14 changes nothing.
     */
    public void UpdatePS3UI(String sData)
    {
        if(analysisWheelData(sData) == true)
        {
            // Binding mode: the lowest-numbered input that qualifies takes the selected key, and
            // the method returns right after, so one frame binds at most once.
            if(iSelectMapKeyIndex != -1)
            {
                for (int i = 0; i < tempReciveData.length; i++) {
                    if (tempReciveData[i] != 0) {
                        // For entries 8, 17 and 26 a value of 0x80 or more does not qualify; the
                        // switch breaks and the loop moves to the next input.
                        switch (i)
                        {
                            case 8:
                            case 17:
                            case 26:
                                // analog entries only count below 0x80
                                if(tempReciveData[i] < 0x80)
                                {
                                    // The item records the input slot it was bound to, and
                                    // tempSet[i] now names this key; the item that held slot i
                                    // before keeps its image until the next CheckButtonColor call.
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                    tempSet[i] = iSelectMapKeyIndex;
                                    iSelectMapKeyIndex = -1;

                                    if(bSetDefault)
                                        DefaultFlag[iSelectMapKeyIndex] = true;
                                    return;
                                }
                                break;
                            default:
                                // Any set bit at entries 0 to 7, 9 to 12, 15, 16, 18 to 22, 24 or
                                // 25 binds. For example, with key 5 selected, a frame starting
                                // with 01 sets entry 0, so tempSet[0] becomes 5 and the item at
                                // position 4 turns on.
                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                tempSet[i] = iSelectMapKeyIndex;
                                iSelectMapKeyIndex = -1;

                                if(bSetDefault)
                                    DefaultFlag[iSelectMapKeyIndex] = true;
                                return;
                        }
                    }
                    else
                    {
                        // An entry that reads 0 at 8, 17 or 26 also qualifies, because 0 is below
                        // 0x80; with a frame of all zero bytes and a key selected, the key binds
                        // to slot 8.
                        switch (i)
                        {
                            case 8:
                            case 17:
                            case 26:
                                if(tempReciveData[i] < 0x80)
                                {
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                    tempSet[i] = iSelectMapKeyIndex;
                                    iSelectMapKeyIndex = -1;

                                    if(bSetDefault)
                                        DefaultFlag[iSelectMapKeyIndex] = true;
                                    return;
                                }
                        }
                    }
                }
            }
            else
            {
                // Test mode starts from plain on/off images, so a key shows its test look only
                // while its input is active in this frame.
                CheckButtonColor();
                for (int i = 0; i < tempReciveData.length; i++) {
                    // Inputs without a mapped key have nothing to highlight
                    if (tempSet.length <= i || tempSet[i] <= 0) continue;
                    if (tempReciveData[i] != 0) {
                        switch (i) {
                            case 8:
                            case 17:
                            case 26:
                                if(tempReciveData[i] < 0x80)
                                {
                                    // tempSet[i] - 1 turns the key index into the item position;
                                    // for example, tempSet[5] = 6 with the 0x20 bit of the first
                                    // byte set lights the item at position 5.
                                    Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();
                                } else
                                    ;
                                break;
                            default:
                                Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();
                                break;
                        }

                    }
                    else
                    {
                        switch (i) {
                            case 8:
                            case 17:
                            case 26:
                                if(tempReciveData[i] < 0x80)
                                {
                                    Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits a 14-character hex frame into seven bytes and spreads their bits and whole values
     * into tempReciveData; returns false and leaves the array alone for any other length.
     */
    boolean analysisWheelData(String sData) {

        boolean bReturn = false;

        // 7 bytes as 14 hex characters
        if (sData.length() == 14) {

            // Long.parseLong throws NumberFormatException on a non-hex character, and this method
            // does not catch it.
            int Data0 = (int) Long.parseLong(sData.substring(0, 2), 16);
            int Data1 = (int) Long.parseLong(sData.substring(2, 4), 16);
            int Data2 = (int) Long.parseLong(sData.substring(4, 6), 16);
            int Data3 = (int) Long.parseLong(sData.substring(6, 8), 16);
            int Data4 = (int) Long.parseLong(sData.substring(8, 10), 16);
            int Data5 = (int) Long.parseLong(sData.substring(10, 12), 16);
            int Data6 = (int) Long.parseLong(sData.substring(12, 14), 16);


                //---------------ButtonData--------------------------

                tempReciveData[7] = (Data0 & 0x80) >> 7;
                tempReciveData[6] = (Data0 & 0x40) >> 6;
                tempReciveData[5] = (Data0 & 0x20) >> 5;
                tempReciveData[4] = (Data0 & 0x10) >> 4;
                tempReciveData[3] = (Data0 & 0x08) >> 3;
                tempReciveData[2] = (Data0 & 0x04) >> 2;
                tempReciveData[1] = (Data0 & 0x02) >> 1;
                tempReciveData[0] = Data0 & 0x01;
                // Bit n of the first byte went to entry n above; the fifth byte is kept whole in
                // entry 8.
                tempReciveData[8] = (Data4);
                //---------------ButtonData--------------------------

                tempReciveData[16] = (Data1 & 0x80) >> 7;
                tempReciveData[15] = (Data1 & 0x40) >> 6;
                // Bits 4 and 5 of the second byte are dropped, so entries 13 and 14 always read 0
                // and no press binds to them. For example, a second byte of 0x41 sets entries 9
                // and 15.
                tempReciveData[14] = 0;
                tempReciveData[13] = 0;
                tempReciveData[12] = (Data1 & 0x08) >> 3;
                tempReciveData[11] = (Data1 & 0x04) >> 2;
                tempReciveData[10] = (Data1 & 0x02) >> 1;
                tempReciveData[9] = Data1 & 0x01;
                // Bits 0 to 3 of the second byte fill entries 9 to 12 and bits 6 and 7 fill 15 and
                // 16; the sixth byte is kept whole in entry 17.
                tempReciveData[17] = (Data5);
                //---------------ButtonData--------------------------

                tempReciveData[25] = (Data2 & 0x80) >> 7;
                tempReciveData[24] = (Data2 & 0x40) >> 6;
                // Bit 5 of the third byte is dropped, so entry 23 always reads 0; its other bits
                // fill entries 18 to 22, 24 and 25.
                tempReciveData[23] = 0;
                tempReciveData[22] = (Data2 & 0x10) >> 4;
                tempReciveData[21] = (Data2 & 0x08) >> 3;
                tempReciveData[20] = (Data2 & 0x04) >> 2;
                tempReciveData[19] = (Data2 & 0x02) >> 1;
                tempReciveData[18] = Data2 & 0x01;
                // The seventh byte is kept whole in entry 26.
                tempReciveData[26] = (Data6);

                // Entry 27 has no matching slot in the 27-entry tempSet and is always 0 here.
                tempReciveData[27] = 0;

                bReturn = true;
        }
        return bReturn;

    }


}
