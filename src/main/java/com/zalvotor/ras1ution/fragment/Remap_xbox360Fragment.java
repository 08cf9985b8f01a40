/*
 * Lets the user rebind 14 on-screen Xbox 360 controller keys to the 27 input slots of the shared
 * Global.setConfig, try the bindings with live input reports, and save them as a named config
 * file. The working map lives in tempSet: InitPacket loads it from Global.setConfig, the default
 * and clear buttons and UpdateX360UI change it, and CheckButtonColor redraws the key images from
 * it. Tapping a key reaches onReMapKeyResponse and arms it; the next report decoded by
 * analysisWheelData binds it to the first active slot, and with no key armed, reports only light
 * up the keys bound to active slots. Saving copies tempSet back into Global.setConfig and calls
 * MainActivity.DoSaveConfig; SaveConfig writes the file and shows the result dialogs.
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

import com.zalvotor.ras1ution.AppUtils.BaseConfig;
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
 * Each custom_RemapKey_Item is given this fragment as its ReMapKeyResponse, so key taps come back
 * through onReMapKeyResponse.
 */
public class Remap_xbox360Fragment extends Fragment implements ReMapKeyResponse {

    private ImageView remap_x360_back_image, x360_help_image;
    private Button remap_x360_clear_button, remap_x360_default_button, remap_x360_save_button;
    /**
     * Name typed in the save dialog; SaveConfig builds the file name from it, so it must be set
     * before SaveConfig runs.
     */
    String sConfigName = "";
    public boolean bUIUpdateLock = false;
    /**
     * Folder names picked by Global.setConfig.iMode - 1, so iMode must be 1 to 7; for example
     * iMode 6 selects "Xbox360controller".
     */
    String[] ModeNick = {"PS4wheel", "PS4controller", "PS3wheel", "PS3controller", "XBOXOnecontroller", "Xbox360controller", "Switchcontroller"};
public static BaseConfig ReciveWheelData = new BaseConfig();
    /**
     * Created when a save starts; SaveConfig and ShowSaveConfigError dismiss it and set it to
     * null, and their null checks keep it from being dismissed twice.
     */
    private ProgressDialog progressDialog;

    public static final int ATTCH_Remap_1Fragment = 14;
    public static final int ATTCH_MainPageFragment = 2;
    int iComeInStyle = 0;
    /**
     * Key index (1 to 14) armed by a tap, or -1 when none is armed; UpdateX360UI binds it on the
     * next usable report and then resets it to -1.
     */
    int iSelectMapKeyIndex = -1;
    int iGamePadSelectToMapKeyIndex = 0;
    private ImageView x360_UP_image, x360_Down_image, x360_Left_image, x360_Right_image, x360_Square_image, x360_X_image, x360_Circle_image, x360_Triangle_image;
    private ImageView x360_LB_image, x360_RB_image, x360_LT_image, x360_RT_image, x360_L3_image, x360_R3_image;

    int[] PacketNum01 = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] PacketNum02 = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] PacketNum03 = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Working map, one slot per input in the same order as the iReMap fields of Global.setConfig;
     * each slot holds the key index 1 to 14 bound to that input, or 0 for none. Edits stay here
     * until the save dialog copies them back.
     */
    int[] tempSet = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Latest decoded report: entries 0 to 26 line up with tempSet slots, and entry 27 is always 0.
     * Slots 8, 17 and 26 hold a byte from 0 to 255, and the others hold 0 or 1.
     */
    int[] tempReciveData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] ButtonIndex = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    int[] MapDefault = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 15, 16};
    /**
     * Defaults copied slot by slot into tempSet, so its length must stay equal to tempSet's 27 or
     * the Default loop runs out of bounds. Slot 18 has no key on this page (the keys are 1 to
     * 14), so it stays 0.
     */
    int[] MapDefault2 = {1, 2, 3, 4, 5, 6, 7, 8, 12, 9, 10, 11, 12, 0, 0, 13, 14, 11, 0, 0, 0, 0, 0, 0, 10, 9, 0};
    boolean[] DefaultFlag = new boolean[14];
    boolean bSetDefault = false;
    /**
     * Key k is added at list position k - 1; UpdateX360UI relies on this when it looks up a key by
     * index.
     */
    ArrayList<custom_RemapKey_Item> Custom_RemapKey_Item_Array = new ArrayList<custom_RemapKey_Item>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remap_xbox360, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a "Remap_Style" argument holding a decimal integer; without arguments or with
        // non-numeric text this throws before the view is built.
        iComeInStyle = Integer.parseInt(getArguments().getString("Remap_Style"));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        remap_x360_back_image = (ImageView) getView().findViewById(R.id.remap_x360_back_image);
        remap_x360_back_image.setOnClickListener(remap_x360_back_image_Listener);

        remap_x360_save_button = (Button) getView().findViewById(R.id.remap_x360_save_button);
        remap_x360_save_button.setOnClickListener(remap_x360_save_button_Listener);

        remap_x360_clear_button = (Button) getView().findViewById(R.id.remap_x360_clear_button);
        remap_x360_clear_button.setOnClickListener(remap_x360_clear_button_Listener);

        remap_x360_default_button = (Button) getView().findViewById(R.id.remap_x360_default_button);
        remap_x360_default_button.setOnClickListener(remap_x360_default_button_Listener);

        // Clearing first keeps the list at 14 entries if this runs again on the same fragment
        // instance.
        Custom_RemapKey_Item_Array.clear();

        x360_UP_image = (ImageView) getView().findViewById(R.id.x360_UP_image);
        // The second argument is the key index (1 to 14) and the fourth repeats the list position,
        // which is the index onReMapKeyResponse uses to look the item up.
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_UP_image, 1, -1, 0, this));

        x360_Down_image = (ImageView) getView().findViewById(R.id.x360_Down_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Down_image, 2, -1, 1, this));

        x360_Left_image = (ImageView) getView().findViewById(R.id.x360_Left_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Left_image, 3, -1, 2, this));

        x360_Right_image = (ImageView) getView().findViewById(R.id.x360_Right_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Right_image, 4, -1, 3, this));

        x360_Square_image = (ImageView) getView().findViewById(R.id.x360_Square_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Square_image, 5, -1, 4, this));

        x360_X_image = (ImageView) getView().findViewById(R.id.x360_X_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_X_image, 6, -1, 5, this));

        x360_Circle_image = (ImageView) getView().findViewById(R.id.x360_Circle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Circle_image, 7, -1, 6, this));

        x360_Triangle_image = (ImageView) getView().findViewById(R.id.x360_Triangle_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_Triangle_image, 8, -1, 7, this));

        x360_LB_image = (ImageView) getView().findViewById(R.id.x360_LB_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_LB_image, 9, -1, 8, this));

        x360_RB_image = (ImageView) getView().findViewById(R.id.x360_RB_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_RB_image, 10, -1, 9, this));

        x360_LT_image = (ImageView) getView().findViewById(R.id.x360_LT_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_LT_image, 11, -1, 10, this));

        x360_RT_image = (ImageView) getView().findViewById(R.id.x360_RT_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_RT_image, 12, -1, 11, this));

        x360_L3_image = (ImageView) getView().findViewById(R.id.x360_L3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_L3_image, 13, -1, 12, this));

        x360_R3_image = (ImageView) getView().findViewById(R.id.x360_R3_image);
        Custom_RemapKey_Item_Array.add(new custom_RemapKey_Item(x360_R3_image, 14, -1, 13, this));

        // Must run after the list is filled, because its highlight loop walks the list;
        // CheckButtonColor then sets the final on or off state of every key.
        InitPacket();

        CheckButtonColor();
        if (iComeInStyle == 0) {
        }
        x360_help_image = (ImageView) getView().findViewById(R.id.x360_help_image);
        x360_help_image.setOnClickListener(x360_help_image_Listener);
    }

    View.OnClickListener x360_help_image_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // The layout is inflated here, and the dialog's content view is replaced with it
            // below, so the back-image listener is attached to the view that is actually shown.
            View promptView = LayoutInflater.from(getContext()).inflate(R.layout.remap_help_layout, null);
            final CustomDialog alertD = new CustomDialog(getContext(), R.layout.remap_help_layout);
            ImageView remp_help_back_image = (ImageView) promptView.findViewById(R.id.remp_help_back_image);
            remp_help_back_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });
            alertD.setContentView(promptView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window windowAlDl = alertD.getWindow();
            // Full window width with height that wraps the content; the attributes are applied
            // before show().
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            windowAlDl.setAttributes(layoutParams);
            alertD.show();
        }
    };

    View.OnClickListener remap_x360_default_button_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Default and clear change only tempSet and the images; Global.setConfig and any file
            // keep their values until a save.
            for (int i = 0; i < tempSet.length; i++) {
                tempSet[i] = MapDefault2[i];
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.default_remap_hint));

        }
    };

    View.OnClickListener remap_x360_clear_button_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // With every slot at 0, no slot matches a key index from 1 to 14, so CheckButtonColor
            // turns every key image off.
            for (int i = 0; i < tempSet.length; i++) {
                tempSet[i] = 0;
            }
            CheckButtonColor();
            ShowSaveOKAlg(getString(R.string.clear_remap_hint));

        }
    };

    /**
     * One-button notice with the given title; its OK button only dismisses, unlike the no-argument
     * overload, which also leaves the page.
     */
    void ShowSaveOKAlg(String STitle) {
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);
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

    View.OnClickListener remap_x360_save_button_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only opens the name dialog; the mapping is written to Global.setConfig after a
            // non-empty name is confirmed there.
            ShowInputChangeNameAlg();
        }
    };
    View.OnClickListener remap_x360_back_image_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            goback();
        }
    };

    @Override
    public void onReMapKeyResponse(int iIndex) {
        // The index is copied into a final local so the anonymous Runnable can capture it.
        final int i = iIndex;
        // The view changes are posted to the UI thread whatever thread calls this; the fragment
        // must still be attached, because getActivity() is used.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // iIndex is a list position, but the armed value is the item's key index; these
                // differ by one, for example position 4 arms key 5.
                iSelectMapKeyIndex = Custom_RemapKey_Item_Array.get(i).iKeyIndex;
                // Redrawing from tempSet runs first so its off and on pass does not overwrite the
                // "set" image applied to the tapped key next.
                CheckButtonColor();
                Custom_RemapKey_Item_Array.get(i).SetKeyImage_set();
            }
        });
    }

    void InitPacket() {
        // Slot order here must match the copy-back order in ShowInputChangeNameAlg and the write
        // order in SaveConfig, or bindings land in the wrong fields.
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

        // Only turns images on for keys found in some slot and never turns any off;
        // CheckButtonColor does the full redraw.
        for (int i = 0; i < Custom_RemapKey_Item_Array.size(); i++) {
            for (int j = 0; j < tempSet.length; j++) {
                if (tempSet[j] == Custom_RemapKey_Item_Array.get(i).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }
    }


    /**
     * Turns each key off, then back on if any slot holds its key index. For example, if tempSet[5]
     * is 6, the item at position 5 (key 6) is turned on, and a key found in no slot stays off.
     */
    void CheckButtonColor() {
        for (int i = 0; i < Custom_RemapKey_Item_Array.size(); i++) {
            Custom_RemapKey_Item_Array.get(i).SetKeyImage_off();
            for (int j = 0; j < tempSet.length; j++) {
                if (tempSet[j] == Custom_RemapKey_Item_Array.get(i).iKeyIndex) {
                    Custom_RemapKey_Item_Array.get(i).SetKeyImage_on();
                    break;
                }
            }
        }
    }

    void ShowInputChangeNameAlg() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.input_config_name_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.input_config_name_2_layout);
        TextView input_name_2_save_button = (TextView) promptView.findViewById(R.id.input_name_2_save_button);
        TextView input_name_2_cancel_button = (TextView) promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText) promptView.findViewById(R.id.input_name_2_editText);
        // Starts with the loaded config's name, so keeping it saves over the same file.
        input_name_2_editText.setText(Global.LoadConfigName);
        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tempSN = input_name_2_editText.getText().toString();
                if (tempSN == null)
                    tempSN = "";
                // An empty name does nothing, and the dialog stays open.
                if (tempSN.compareTo("") != 0) {
                    // show is ProgressDialog's static method, so it works while the field is still
                    // null; the dialog is indeterminate and cannot be cancelled by the user.
                    progressDialog = progressDialog.show(getContext(), getString(R.string.save), getString(R.string.wait), true, false);
                    // Copies the working map back in the same slot order InitPacket read it.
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
                    // The name is stored before DoSaveConfig so that SaveConfig, and any retry
                    // from the error dialog, writes to this name.
                    sConfigName = tempSN;

                    ((MainActivity) getActivity()).DoSaveConfig(Global.setConfig.iMode, Global.setConfig.iFeedBackPW,
                            Global.setConfig.iRotation, Global.setConfig.iLanguage, Global.setConfig.iReserved1);

                    // The name dialog closes once the save is handed off; the progress dialog
                    // stays up until SaveConfig or ShowSaveConfigError dismisses it.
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
     * A report that analysisWheelData rejects is ignored. Otherwise it either binds the armed key
     * or, with no key armed, highlights the keys of the slots that are active.
     */
    public void UpdateX360UI(String sData) {
        if (analysisWheelData(sData)) {
        // A slot counts as active when a digital slot is non-zero, or when analog slot 8, 17 or 26
        // is below 0x80, including 0. The checks have to cover both the non-zero and zero branches
        // below.
        if (iSelectMapKeyIndex != -1) {
            for (int i = 0; i < tempReciveData.length; i++) {
                // Slots are scanned in order and the first active one wins. For example, with key
                // 5 armed, report "04000000FF0000" sets only slot 2 before slot 8, so tempSet[2]
                // becomes 5.
                if (tempReciveData[i] != 0) {

                    if (i != 8 && i != 17 && i != 26) {
                        // Key k is found at list position k - 1; iReMapIndex records the slot it
                        // was bound to.
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                        // This replaces whatever key held slot i. Other slots already holding the
                        // same key keep it, so one key can drive several inputs.
                        tempSet[i] = iSelectMapKeyIndex;
                        // After one binding the next report runs in test mode.
                        iSelectMapKeyIndex = -1;
                        if (bSetDefault == true) {
                            DefaultFlag[iSelectMapKeyIndex] = true;
                        }
                        // The break limits each report to one binding.
                        break;
                    } else if (tempReciveData[i] < 0x80) {
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).iReMapIndex = i;
                        Custom_RemapKey_Item_Array.get(iSelectMapKeyIndex - 1).SetKeyImage_on();
                        tempSet[i] = iSelectMapKeyIndex;
                        iSelectMapKeyIndex = -1;
                        if (bSetDefault == true) {
                            DefaultFlag[iSelectMapKeyIndex] = true;
                        }
                        break;
                    }

                } else {
                    if (i == 8 || i == 17 || i == 26) {
                        if (tempReciveData[i] < 0x80) {
                            // Reached only for an analog slot that reads exactly 0, which still
                            // counts as active because 0 is below 0x80.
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
        }
        else{
            // Test mode: the images are first redrawn from tempSet, then every key bound to an
            // active slot gets the test image, so each report replaces the previous highlights.
            CheckButtonColor();
            for(int i=0; i<tempReciveData.length; i++){
                // Inputs without a mapped key have nothing to highlight
                if (tempSet.length <= i || tempSet[i] <= 0) continue;
                if(tempReciveData[i]!=0){
                    if (i != 8 && i != 17 && i != 26) {
                        // tempSet[i] - 1 is the key's list position, so bound values must stay
                        // between 1 and 14.
                        Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();

                    } else if (tempReciveData[i] < 0x80) {
                        Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();
                    }

                }else {
                    if (i == 8 || i == 17 || i == 26) {
                        if (tempReciveData[i] < 0x80) {
                            Custom_RemapKey_Item_Array.get(tempSet[i] - 1).SetKeyImage_test();
                        }
                    }
                }
            }
        }
    }
    }

    // Unpacks a 7-byte hex report into per-input states; entries 8, 17 and 26 hold analog values
    boolean analysisWheelData(String sData){
        // Any length other than 14 returns false with tempReciveData left unchanged; non-hex
        // characters make parseLong throw NumberFormatException, which is not caught here.
        boolean bReturn = false;
    if (sData.length() == 14) {
        // Each two hex characters give one byte from 0 to 255, so the cast from long loses
        // nothing.
        int Data0 = (int) Long.parseLong(sData.substring(0, 2), 16);
        int Data1 = (int) Long.parseLong(sData.substring(2, 4), 16);
        int Data2 = (int) Long.parseLong(sData.substring(4, 6), 16);
        int Data3 = (int) Long.parseLong(sData.substring(6, 8), 16);
        int Data4 = (int) Long.parseLong(sData.substring(8, 10), 16);
        int Data5 = (int) Long.parseLong(sData.substring(10, 12), 16);
        int Data6 = (int) Long.parseLong(sData.substring(12, 14), 16);

        // Bit n of byte 0 goes to slot n; for example, byte 0x05 sets slots 0 and 2 to 1 and the
        // rest of 0 to 7 to 0.
        tempReciveData[7] = (Data0 & 0x80) >> 7;
        tempReciveData[6] = (Data0 & 0x40) >> 6;
        tempReciveData[5] = (Data0 & 0x20) >> 5;
        tempReciveData[4] = (Data0 & 0x10) >> 4;
        tempReciveData[3] = (Data0 & 0x08) >> 3;
        tempReciveData[2] = (Data0 & 0x04) >> 2;
        tempReciveData[1] = (Data0 & 0x02) >> 1;
        tempReciveData[0] = (Data0 & 0x01);
        // Bytes 4, 5 and 6 are stored whole in analog slots 8, 17 and 26.
        tempReciveData[8] = Data4;

        // Byte 1 bits 0 to 3 go to slots 9 to 12 and bits 6 to 7 to slots 15 to 16. Slots 13 and
        // 14 are forced to 0, so a report can never bind or highlight them.
        tempReciveData[16] = (Data1 & 0x80) >> 7;
        tempReciveData[15] = (Data1 & 0x40) >> 6;
        tempReciveData[14] = 0;
        tempReciveData[13] = 0;
        tempReciveData[12] = (Data1 & 0x08) >> 3;
        tempReciveData[11] = (Data1 & 0x04) >> 2;
        tempReciveData[10] = (Data1 & 0x02) >> 1;
        tempReciveData[9] = (Data1 & 0x01);
        tempReciveData[17] = Data5;

        // Byte 2 bits 0 to 4 go to slots 18 to 22 and bits 6 to 7 to slots 24 to 25; slot 23 is
        // forced to 0.
        tempReciveData[25] = (Data2 & 0x80) >> 7;
        tempReciveData[24] = (Data2 & 0x40) >> 6;
        tempReciveData[23] = 0;
        tempReciveData[22] = (Data2 & 0x10) >> 4;
        tempReciveData[21] = (Data2 & 0x08) >> 3;
        tempReciveData[20] = (Data2 & 0x04) >> 2;
        tempReciveData[19] = (Data2 & 0x02) >> 1;
        tempReciveData[18] = (Data2 & 0x01);
        tempReciveData[26] = Data6;
        // Entry 27 has no tempSet slot and is kept at 0, so UpdateX360UI never acts on it.
        tempReciveData[27] = 0;
        bReturn = true;
    }
        return bReturn;
    }

    /**
     * Writes the current Global.setConfig to files/Config/<mode folder>/<name>.txt. Once written,
     * it finishes the save flow: it closes the progress dialog and records the name as both the
     * saved and loaded config name. A name with a folder separator or a failed write shows the
     * save error instead.
     */
    public void SaveConfig() {

        // iMode outside 1 to 7 throws ArrayIndexOutOfBoundsException here. The mkdirs result is
        // not checked, and a missing folder surfaces later as a write failure.
        File fileDir = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[Global.setConfig.iMode - 1]);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // For example, iMode 6 and name "Track" give files/Config/Xbox360controller/Track.txt
        // under the app's files directory.
        File file = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[Global.setConfig.iMode - 1] + "/" + sConfigName + ".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        // A failure here is ignored, because FileWriter below creates the file itself and reports
        // its own failure through the error dialog.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }

        // FileWriter truncates an existing file, so saving under a used name replaces it. The
        // output is 37 decimal integers separated by commas, with no trailing comma or newline:
        // ten settings values, then the 27 bindings in tempSet slot order.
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
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }

        // Only the success path reaches this point; each failure path has already dismissed the
        // progress dialog in ShowSaveConfigError.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Setting both names makes the next save dialog start with the name just written.
        Global.SaveConfigName = sConfigName;
        Global.LoadConfigName = sConfigName;
        ShowSaveOKAlg();
    }

    void ShowSaveOKAlg() {
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout);
        ((TextView) promptView.findViewById(R.id.custom_dialog_3_title_text)).setText(R.string.file_save);
        TextView sCheck = (TextView) promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sCheck.setText(R.string.check);
        sCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirming the success notice leaves the remap page for the main page before the
                // dialog closes.
                GoBackReMap_1_Fragment();
                alertD.dismiss();

            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Retry calls DoSaveConfig again with Global.setConfig, which still holds the copied bindings,
     * and sConfigName, which is unchanged; the progress dialog is not shown again.
     */
    public void ShowSaveConfigError() {
        if (progressDialog != null) {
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
            public void onClick(View v) {

                // Exit only closes the dialog; the bindings stay in Global.setConfig, and no file
                // is written.
                alertD.dismiss();

            }
        });
        sCheck2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).DoSaveConfig(Global.setConfig.iMode, Global.setConfig.iFeedBackPW,
                        Global.setConfig.iRotation, Global.setConfig.iLanguage, Global.setConfig.iReserved1);

                alertD.dismiss();

            }
        });
        alertD.setContentView(promptView);
        alertD.show();

    }

    public void goback() {

        // Leaving drops any edits that are only in tempSet, because only the save dialog copies
        // them into Global.setConfig.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).iLoopType = 1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        // The index is recorded before the transaction commits, so it already names the main page
        // when the replacement takes effect.
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }

    public void GoBackReMap_1_Fragment() {
        // Takes the same steps as goback: portrait orientation, loop type 1, attach index 2, and
        // MainPageFragment replacing the content under the tag "mainPageFragment".
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).iLoopType = 1;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        transaction.commit();
    }


}
