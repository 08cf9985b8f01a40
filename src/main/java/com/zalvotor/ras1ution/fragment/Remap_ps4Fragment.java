/*
 * Shows a remapping page where each of 14 on-screen keys can be bound to one or more of 27 input
 * slots read from the wheel, and saves the result as a config file. The working map lives in
 * tempSet, indexed by input slot and holding a key number from 1 to 14, or 0 for none. InitPacket
 * fills it from Global.setConfig, the default, clear and learn steps edit it, and the save dialog
 * copies it back before asking MainActivity to save. When a key item reports through
 * onReMapKeyResponse it becomes the selected key, and the next hex report passed to UpdatePS4UI
 * binds it to the first active slot; with no key selected, the same reports only light up mapped
 * keys as a test. SaveConfig writes the settings and the 27 slot values to a per-mode text file
 * and reports success or failure with dialogs.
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

public class Remap_ps4Fragment extends Fragment implements ReMapKeyResponse {
    /**
     * Stored in Global.iAttchFragmentIndex whenever this page hands over to MainPageFragment.
     */
    public static final int ATTCH_MainPageFragment = 2;
    /**
     * Name typed in the save dialog; SaveConfig builds the file name from it, so it has to be set
     * before a save or a retry starts.
     */
    String sConfigName = "";
    /**
     * Folder names per mode, picked with Global.setConfig.iMode - 1, so iMode must be 1 to 7;
     * iMode 1 saves under Config/PS4wheel, and any other value makes the index throw
     * ArrayIndexOutOfBoundsException.
     */
    String[] ModeNick = {"PS4wheel","PS4controller","PS3wheel","PS3controller","XBOXOnecontroller","Xbox360controller","Switchcontroller"};
    /**
     * Non-null only while a save is running; SaveConfig on success and ShowSaveConfigError both
     * dismiss it and reset it to null, and their null checks stop it from being dismissed twice.
     */
    private ProgressDialog progressDialog;

    private ImageView remap_ps4_back_image;

    private Button remap_ps4_save_button;
    private Button remap_ps4_default_button;
    private Button remap_ps4_clear_button;
    //控制鈕
    private ImageView ps4_UP_image;  //上
    private ImageView ps4_Down_image;    //下
    private ImageView ps4_Left_image;    //左
    private ImageView ps4_Right_image;   //右
    private ImageView ps4_Square_image;  //方形
    private ImageView ps4_X_image;   //叉叉
    private ImageView ps4_Circle_image;  //圓圈
    private ImageView ps4_Triangle_image;    //三角形
    private ImageView ps4_L1_image;  //L1
    private ImageView ps4_R1_image;  //R1
    private ImageView ps4_L2_image;  //L2
    private ImageView ps4_R2_image;  //R2
    private ImageView ps4_L3_image;  //L3
    private ImageView ps4_R3_image;  //R3
    private ImageView ps4_help_image;

    /**
     * -1 means no key is waiting to learn an input; otherwise it holds the selected key number 1
     * to 14, which UpdatePS4UI turns into list position key - 1 and then resets to -1.
     */
    int iSelectMapKeyIndex = -1;
    /**
     * Working map indexed by input slot 0 to 26, in the same slot order as tempReciveData and the
     * Global.setConfig remap fields; each entry holds the key number bound to that slot, or 0 for
     * none, and one key may sit in several slots.
     */
    int[] tempSet = {0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0};
    /**
     * Latest decoded report, one entry per input slot plus slot 27, which analysisWheelData always
     * sets to 0; slots 8, 17 and 26 hold whole byte values, the rest hold 0 or 1.
     */
    int[] tempReciveData = {0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0};
    int[] MapDefault = {0,1,2,3,  4,5,6,7  , 9,10,11,12, 15,16};
    /**
     * Must hold exactly tempSet.length (27) entries, because the default button copies it index by
     * index.
     */
    // Slot 18 has no key on this page (the keys are 1 to 14), so the default leaves it at 0.
    int[] MapDefault2 ={1,2,3,4,5,6,7,8,12,9,10,11,12,0,0,13,14,11,0,0,0,0,0,0,10,9,0};
    boolean[] DefaultFlag = new boolean[14];
    boolean bSetDefault = false;

    /**
     * Holds the 14 key items in key order, so the item for key k sits at position k - 1;
     * UpdatePS4UI and the test highlighting both index it that way.
     */
    ArrayList<custom_RemapKey_Item> Custom_RemapKey_Item_Array = new ArrayList<custom_RemapKey_Item>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the views inside it are looked up later in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_remap_ps4, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every findViewById below goes through getView(), which only returns this layout after
        // onCreateView has run, so this wiring can't move earlier.
        remap_ps4_back_image = (ImageView)getView().findViewById(R.id.remap_ps4_back_image);
        remap_ps4_back_image.setOnClickListener(remap_ps4_back_image_Listener);

        remap_ps4_save_button = (Button)getView().findViewById(R.id.remap_ps4_save_button);
        remap_ps4_save_button.setOnClickListener(remap_ps4_save_button_Listener);

        remap_ps4_clear_button = (Button)getView().findViewById(R.id.remap_ps4_clear_button);
        remap_ps4_clear_button.setOnClickListener(remap_ps4_clear_button_Listener);

        remap_ps4_default_button = (Button)getView().findViewById(R.id.remap_ps4_default_button);
        remap_ps4_default_button.setOnClickListener(remap_ps4_default_button_Listener);

        //Add key items to Array
        Custom_RemapKey_Item_Array.clear();

        //控制鈕
        ps4_UP_image = (ImageView)getView().findViewById(R.id.ps4_UP_image);
        // The second argument runs 1 to 14 and the fourth 0 to 13 in add order; since other
        // methods fetch key k at position k - 1, new keys must keep this order and numbering.
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_UP_image,1,-1,0,this));

        ps4_Down_image = (ImageView)getView().findViewById(R.id.ps4_Down_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Down_image,2,-1,1,this));

        ps4_Left_image = (ImageView)getView().findViewById(R.id.ps4_Left_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Left_image,3,-1,2,this));

        ps4_Right_image = (ImageView)getView().findViewById(R.id.ps4_Right_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Right_image,4,-1,3,this));

        ps4_Square_image = (ImageView)getView().findViewById(R.id.ps4_Square_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Square_image,5,-1,4,this));

        ps4_X_image = (ImageView)getView().findViewById(R.id.ps4_X_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_X_image,6,-1,5,this));

        ps4_Circle_image = (ImageView)getView().findViewById(R.id.ps4_Circle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Circle_image,7,-1,6,this));

        ps4_Triangle_image = (ImageView)getView().findViewById(R.id.ps4_Triangle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_Triangle_image,8,-1,7,this));

        ps4_L1_image = (ImageView)getView().findViewById(R.id.ps4_L1_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_L1_image,9,-1,8,this));

        ps4_R1_image = (ImageView)getView().findViewById(R.id.ps4_R1_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_R1_image,10,-1,9,this));

        ps4_L2_image = (ImageView)getView().findViewById(R.id.ps4_L2_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_L2_image,11,-1,10,this));

        ps4_R2_image = (ImageView)getView().findViewById(R.id.ps4_R2_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_R2_image,12,-1,11,this));

        ps4_L3_image = (ImageView)getView().findViewById(R.id.ps4_L3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_L3_image,13,-1,12,this));

        ps4_R3_image = (ImageView)getView().findViewById(R.id.ps4_R3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(ps4_R3_image,14,-1,13,this));

        // InitPacket walks the key list, so it has to run after all 14 items are added;
        // CheckButtonColor then rebuilds every highlight from the loaded map, because InitPacket
        // only turns keys on.
        InitPacket();
        CheckButtonColor();

        ps4_help_image = (ImageView)getView().findViewById(R.id.ps4_help_image);
        ps4_help_image.setOnClickListener(ps4_help_image_Listener);

    }

    @Override
    public void onReMapKeyResponse(final int iIndex) {
        // Runs on the UI thread because it edits views and the selection that UpdatePS4UI reads.
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // iIndex is a list position; the stored selection is that item's key number, which
                // UpdatePS4UI later turns back into position key - 1.
                iSelectMapKeyIndex = Custom_RemapKey_Item_Array.get(iIndex).iKeyIndex;
                // CheckButtonColor resets every key to on or off, so the selected key's set image
                // has to be applied after it or it would be overwritten.
                CheckButtonColor();
                Custom_RemapKey_Item_Array.get(iIndex).SetKeyImage_set();
            }
        });
    }


    /**
     * Opens a full-width help dialog that its own back image closes.
     */
    View.OnClickListener ps4_help_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same layout id is also passed to CustomDialog, but the back listener is attached
            // to this inflated copy, so this copy must be the one set as content below.
            View promptView = LayoutInflater.from(getContext()).inflate(R.layout.remap_help_layout, null);

            // create alert dialog
            final CustomDialog alertD = new CustomDialog(getContext(), R.layout.remap_help_layout);
            ImageView remp_help_back_image = (ImageView)promptView.findViewById(R.id.remp_help_back_image);
            remp_help_back_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });

            alertD.setContentView(promptView);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window windowAlDl = alertD.getWindow();
            // The window is set to full width and to the height of its content.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowAlDl.setAttributes(layoutParams);

            // show it
            alertD.show();
        }
    };

    View.OnClickListener remap_ps4_default_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Loads the built-in map into tempSet only; Global.setConfig and the file stay
        	// unchanged until the save dialog runs. For example slots 8 and 12 both get key 12,
        	// and slots 9 and 25 both get key 9, so one key can light from two inputs.
        	for(int x=0;x<tempSet.length;x++){
                tempSet[x] = MapDefault2[x];
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.default_remap_hint));
        }
    };

    View.OnClickListener remap_ps4_clear_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zeroes every slot, so CheckButtonColor turns all 14 keys off; as with the default,
            // nothing is stored until a save.
            for(int x=0;x<tempSet.length;x++){
                tempSet[x] = 0;
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.clear_remap_hint));
        }
    };

    View.OnClickListener remap_ps4_save_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving always goes through the name dialog, which copies the working map into
            // Global.setConfig before the save starts.
            ShowInputChangeNameAlg();
        }
    };

    View.OnClickListener remap_ps4_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goback();
        }
    };

    /**
     * Notice dialog whose confirm only closes it; used for the default and clear hints, unlike the
     * no-argument version, which also leaves the page.
     */
    void ShowSaveOKAlg(String STitle){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_3_layout, null);
        // create alert dialog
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

    void ShowInputChangeNameAlg(){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.input_config_name_2_layout, null);
        // create alert dialog
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.input_config_name_2_layout);
        TextView input_name_2_save_button = (TextView)promptView.findViewById(R.id.input_name_2_save_button);
        TextView input_name_2_cancel_button = (TextView)promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText)promptView.findViewById(R.id.input_name_2_editText);
        // Prefilled with the last loaded or saved name, which SaveConfig updates after a
        // successful write.
        input_name_2_editText.setText(Global.LoadConfigName);

        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempSN = input_name_2_editText.getText().toString();
                if (tempSN == null) {
                    tempSN = "";
                }
                // An empty name does nothing and leaves the dialog open, so no save starts without
                // a file name.
                if(tempSN.compareTo("") != 0){
                    // Indeterminate and not cancelable, it stays up until SaveConfig finishes or
                    // ShowSaveConfigError dismisses it.
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.save), getString(R.string.wait), true, false);

                    // Writes the 27 slots back in the same order InitPacket reads them and
                    // SaveConfig writes them, so slot n always lands in the same field; changing
                    // one of these three lists means changing all of them.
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

                    // Set before DoSaveConfig, since SaveConfig builds the file path from it.
                    sConfigName = tempSN;
                    ((MainActivity)getActivity()).DoSaveConfig(Global.setConfig.iMode,Global.setConfig.iFeedBackPW,Global.setConfig.iRotation,Global.setConfig.iLanguage,Global.setConfig.iReserved1);
                    // The name dialog closes at once; the outcome is shown by the progress,
                    // success or error dialogs.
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

    void InitPacket(){
        // Copies the 27 remap fields of Global.setConfig into tempSet in slot order, matching the
        // save dialog and the file layout.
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

        //Init Button

        for(int x=0;x<Custom_RemapKey_Item_Array.size();x++){
            // Turns a key on when any slot holds its number, stopping at the first match; keys
            // with no slot are left as they are, which is why onActivityCreated follows with
            // CheckButtonColor.
            for(int y=0;y<tempSet.length;y++){
                if(tempSet[y] == Custom_RemapKey_Item_Array.get(x).iKeyIndex){
                    Custom_RemapKey_Item_Array.get(x).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    /**
     * Recomputes every key's image from tempSet alone: off first, then on if some slot holds its
     * key number. Slots holding 0 never match, as keys run 1 to 14, and any set or test image is
     * replaced.
     */
    void CheckButtonColor(){
        for(int x=0;x<Custom_RemapKey_Item_Array.size();x++) {
            Custom_RemapKey_Item_Array.get(x).SetKeyImage_off();
            for (int t = 0; t < tempSet.length; t++) {
                if (tempSet[t] == Custom_RemapKey_Item_Array.get(x).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(x).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    /**
     * Leaves for the main page: forces portrait, sets MainActivity.iLoopType to 1 and
     * Global.iAttchFragmentIndex to 2, then replaces main_framelayout with a new MainPageFragment
     * tagged mainPageFragment. The commit is carried out later by the fragment manager, not inside
     * this call.
     */
    public void goback() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType = 1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        final MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }

    /**
     * Performs the same steps as goback; it is the path taken from the save-success dialog.
     */
    public void GoBackMainPage_Fragment() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).iLoopType = 1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        final MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }


    //Save Config
    public void SaveConfig(){
        //create Mode Dir
        File file = new File(getActivity().getFilesDir() + "/" + "Config"+"/"+ModeNick[Global.setConfig.iMode-1]);
        // Creates the mode folder, for example Config/PS4wheel under the app's files directory
        // when iMode is 1, together with Config itself if needed.
        if (!file.exists()) {
            file.mkdirs();
        }
        //Creat Config File
        file = new File(getActivity().getFilesDir() + "/" + "Config"+"/"+ModeNick[Global.setConfig.iMode-1]+"/"+sConfigName+".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        // The file is created only if missing; an existing file of the same name is overwritten by
        // the FileWriter below, which opens without append.
        if (!file.exists() ) {
            try {
                file.createNewFile();
            }catch (Exception e){
            }

        }
        //Save Data to Config
        //把設定值寫入 FileWriter
        try (FileWriter fr = new FileWriter(file)) {
            // Writes one line of 37 comma-separated integers with no trailing comma: ten settings
            // (mode, feedback, rotation, language, reserved 1 to 6) and then the 27 remap slots in
            // tempSet order. For example a file for iMode 1 begins with 1, and ends with the
            // clutch value from slot 26.
            fr.append(Integer.toString(Global.setConfig.iMode)+",");
            fr.append(Integer.toString(Global.setConfig.iFeedBackPW)+",");
            fr.append(Integer.toString(Global.setConfig.iRotation)+",");
            fr.append(Integer.toString(Global.setConfig.iLanguage)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved1)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved2)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved3)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved4)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved5)+",");
            fr.append(Integer.toString(Global.setConfig.iReserved6)+",");

            fr.append(Integer.toString(Global.setConfig.iReMapUp)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapDown)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapLeft)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapRight)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapSquare)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapX)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapCircle)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapTriangle)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapGas)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapL1)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapR1)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapL2)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapR2)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapSelect)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapStart)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapL3)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapR3)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapBreak)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapEnter)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapRCR)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapRCF)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapMinus)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapPlus)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapReserved)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapGearPlus)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapGearMinus)+",");
            fr.append(Integer.toString(Global.setConfig.iReMapClutch));

            fr.flush();
            fr.close();
        } catch (IOException e) {
            // Any write error goes to the error dialog, whose Retry starts the save again with the
            // same name and settings; the return skips the success steps.
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }
        // The progress dialog is cleared once the write succeeded.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        //Set Global Nick Config.
        Global.SaveConfigName = sConfigName;
        // Both names now point at the saved file, so the next save dialog is prefilled with it.
        Global.LoadConfigName = sConfigName;
        // This no-argument version returns to the main page when confirmed.
        ShowSaveOKAlg();
    }

    void ShowSaveOKAlg(){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_3_layout, null);
        // create alert dialog
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);

        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_3_title_text);
        sTitle.setText(R.string.file_save);

        TextView sCheck = (TextView)promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates first and then closes the dialog.
                GoBackMainPage_Fragment();
                alertD.dismiss();
            }
        });

        alertD.setContentView(promptView);
        alertD.show();
    }

    public void ShowSaveConfigError(){
        // Closes the running save's progress dialog before asking the user; when none is showing
        // this step does nothing.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_2_layout, null);
        // create alert dialog
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_2_layout);

        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(getString(R.string.Prompt));

        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(getString(R.string.saveconfig_fail));

        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(getString(R.string.Exit));
        TextView sCheck2 = (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(getString(R.string.Retry));

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        // Retry reruns the save with the current Global.setConfig values, which already carry the
        // edited map, and with the name still kept in sConfigName.
        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).DoSaveConfig(Global.setConfig.iMode,Global.setConfig.iFeedBackPW,Global.setConfig.iRotation,Global.setConfig.iLanguage,Global.setConfig.iReserved1);
                alertD.dismiss();
            }
        });

        alertD.setContentView(promptView);
        alertD.show();
    }

    //更新UI
    public void UpdatePS4UI(String sData){
        // Does nothing unless the report is exactly 14 characters. With a key selected, the first
        // active slot from 0 upward is bound to it; with none selected, the keys mapped to active
        // slots are shown in their test image.
        if(analysisWheelData(sData)){
            if(iSelectMapKeyIndex != -1){
                for(int i=0;i<tempReciveData.length;i++){
                    // A slot counts as active when it is nonzero, except slots 8, 17 and 26, which
                    // count as active for any byte value below 0x80, zero included; so 0x7F or
                    // 0x00 there is active and 0x80 to 0xFF is not.
                    if(tempReciveData[i] != 0x00){
                        if(i == 8 || i == 17 || i == 26){
                            if(tempReciveData[i] < 0x80){
                                // Binding: the selected key's item records slot i and turns on,
                                // tempSet[i] takes the key number, and the selection returns to -1
                                // so later reports test instead of bind. Other slots already
                                // holding that key keep it.
                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                tempSet[i] = iSelectMapKeyIndex;
                                iSelectMapKeyIndex = -1;
                                if(bSetDefault){
                                    DefaultFlag[iSelectMapKeyIndex] = true;
                                }
                                // Stops at the first bound slot, so one report binds only one
                                // input.
                                break;
                            }
                        }
                        else {
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                            Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                            tempSet[i] = iSelectMapKeyIndex;
                            iSelectMapKeyIndex = -1;
                            if(bSetDefault){
                                DefaultFlag[iSelectMapKeyIndex] = true;
                            }
                            break;
                        }
                    }else{
                        // A zero value in slots 8, 17 or 26 still passes the below-0x80 check, so
                        // it binds too; e.g. with slots 0 to 7 at 0 and slot 8 at 0, selected key
                        // 3 ends in tempSet[8] = 3.
                        if(i == 8 || i == 17 || i == 26){
                            if(tempReciveData[i] < 0x80){
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                                    Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                                    tempSet[i] = iSelectMapKeyIndex;
                                    iSelectMapKeyIndex = -1;
                                if(bSetDefault){
                                    DefaultFlag[iSelectMapKeyIndex] = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }else {
                // Resets every key to on or off before the loop marks the active ones, so a key
                // drops its test image once its input goes idle.
                CheckButtonColor();
                for(int i=0;i<tempReciveData.length;i++){
                    // Inputs without a mapped key have nothing to highlight
                    if (tempSet.length <= i || tempSet[i] <= 0) continue;
                    // Slot 27 exists only in the report, so the length check above skips it. The
                    // loop does not break, so every active mapped slot lights its key; e.g. slot 2
                    // active with tempSet[2] = 3 lights the item at position 2.
                    if(tempReciveData[i] != 0x00){
                        if(i == 8 || i == 17 || i == 26){
                            if(tempReciveData[i] < 0x80){
                                Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                            }
                        }else {
                            Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                        }
                    }else{
                        // As in binding, slots 8, 17 and 26 reading 0 count as active here.
                        if(i == 8 || i == 17 || i == 26){
                            if(tempReciveData[i] < 0x80) {
                                Custom_RemapKey_Item_Array.get(tempSet[i]-1).SetKeyImage_test();
                            }
                        }
                    }
                }
            }
        }
    }

    // Parses 7 hex-encoded bytes into per-key values in tempReciveData
    boolean analysisWheelData(String sData){
        // Returns false and leaves tempReciveData unchanged unless the string is exactly 14
        // characters; characters that are not hex make Long.parseLong throw NumberFormatException.
        boolean bReturn = false;
        if(sData.length() == 14){
            // Splits the string into seven bytes of two hex digits each; 81000000FF0000 gives
            // Data0 = 0x81 and Data4 = 0xFF, all others 0.
            int Data0 = (int)Long.parseLong(sData.substring(0,2),16);
            int Data1 = (int)Long.parseLong(sData.substring(2,4),16);
            int Data2 = (int)Long.parseLong(sData.substring(4,6),16);
            int Data3 = (int)Long.parseLong(sData.substring(6,8),16);
            int Data4 = (int)Long.parseLong(sData.substring(8,10),16);
            int Data5 = (int)Long.parseLong(sData.substring(10,12),16);
            int Data6 = (int)Long.parseLong(sData.substring(12,14),16);

            //Button1
            tempReciveData[7] = (Data0 & 0x80) >> 7;
            // Bit n of Data0 becomes slot n, so 0x81 sets slots 7 and 0 to 1 and the rest to 0.
            tempReciveData[6] = (Data0 & 0x40) >> 6;
            tempReciveData[5] = (Data0 & 0x20) >> 5;
            tempReciveData[4] = (Data0 & 0x10) >> 4;
            tempReciveData[3] = (Data0 & 0x08) >> 3;
            tempReciveData[2] = (Data0 & 0x04) >> 2;
            tempReciveData[1] = (Data0 & 0x02) >> 1;
            tempReciveData[0] = Data0 & 0x01;

            // Slot 8 keeps Data4 whole, 0 to 255, which UpdatePS4UI tests against 0x80 rather than
            // for nonzero; slots 17 and 26 do the same with Data5 and Data6.
            tempReciveData[8] = Data4;

            //Button2
            tempReciveData[16] = (Data1 & 0x80) >> 7;
            // Data1 bits 0 to 3 fill slots 9 to 12 and bits 6 and 7 fill slots 15 and 16; slots 13
            // and 14 are always 0, so bits 4 and 5 are ignored.
            tempReciveData[15] = (Data1 & 0x40) >> 6;
            tempReciveData[14] = 0;                      //x
            tempReciveData[13] = 0;
            tempReciveData[12] = (Data1 & 0x08) >> 3;
            tempReciveData[11] = (Data1 & 0x04) >> 2;
            tempReciveData[10] = (Data1 & 0x02) >> 1;
            tempReciveData[9] = Data1 & 0x01;

            tempReciveData[17] = Data5;

            //Button3
            tempReciveData[25] = (Data2 & 0x80) >> 7;
            // Data2 bit n fills slot 18 + n, except slot 23, which is always 0, so bit 5 is
            // ignored.
            tempReciveData[24] = (Data2 & 0x40) >> 6;
            tempReciveData[23] = 0;
            tempReciveData[22] = (Data2 & 0x10) >> 4;
            tempReciveData[21] = (Data2 & 0x08) >> 3;
            tempReciveData[20] = (Data2 & 0x04) >> 2;
            tempReciveData[19] = (Data2 & 0x02) >> 1;
            tempReciveData[18] = Data2 & 0x01;

            tempReciveData[26] = Data6;

            // Slot 27 has no input behind it and is always 0.
            tempReciveData[27] = 0;

            // Every slot is rewritten on each call, so no value from an earlier report survives.
            bReturn = true;
        }
        return bReturn;
    }
}
