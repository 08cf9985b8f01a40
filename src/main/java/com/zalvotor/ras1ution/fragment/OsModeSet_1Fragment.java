/*
 * Lets the user pick the console type for the config being edited. A grid of five items is shown,
 * and a pick writes an iMode code into Global.setConfig and returns to the config screen, while
 * the universal item opens a second selection screen instead. The firmware version in
 * Global.nowFwVersion, read as an integer, decides which Xbox items get a true flag and whether
 * picks of them are accepted. Going back builds a fresh ConfigMainFragment with a
 * ConfigModifyStatus argument taken from bEdit, which the back icon clears and each accepted pick
 * sets.
 */
package com.zalvotor.ras1ution.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.CustomDialog;
import com.zalvotor.ras1ution.custom.OS_Grid_Adapter;
import com.zalvotor.ras1ution.custom.OS_Select_Item;

import java.util.ArrayList;

public class OsModeSet_1Fragment extends Fragment {
    /**
     * True once a mode has been picked; goback reads it to tell ConfigMainFragment whether the
     * config changed.
     */
    boolean bEdit = false;

    public OsModeSet_1Fragment() {
        // Required empty public constructor
    }

    private ImageView os_mode_1_back_image;
    private GridView os_mode1_gridview;

    /**
     * Grid items in display order; the click handler looks up the item by position and then
     * switches on its tag, not on the position.
     */
    ArrayList<OS_Select_Item> OSListGridArray = new ArrayList<OS_Select_Item>();
    OS_Grid_Adapter osGridAdapter;

    /**
     * Same screen codes as in MainPageFragment, stored in Global.iAttchFragmentIndex before each
     * swap.
     */
    public static final int ATTCH_ConfigMainFragment = 6;
    public static final int ATTCH_OsModeSet_2Fragment = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_os_mode_set_1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        os_mode_1_back_image = (ImageView)getView().findViewById(R.id.os_mode_1_back_image);
        os_mode_1_back_image.setOnClickListener(os_mode_1_back_image_Listener);

        // The numbers 0 to 4 passed here are the tags the click handler switches on.
        os_mode1_gridview = (GridView)getView().findViewById(R.id.os_mode1_gridview);
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.ps3), 0, R.drawable.rectangle_os_mode_box,R.drawable.ras_icon_mode_steering_wheel_p3, R.drawable.group_3,false));
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.ps4), 1, R.drawable.rectangle_os_mode_box,R.drawable.ras_icon_mode_steering_wheel_p4, R.drawable.group_3,false));

        // Integer.parseInt throws NumberFormatException if the stored version is not a plain
        // decimal number. Version 13 passes false for Xbox 360 and true for Xbox One; version 14
        // or higher passes false for both.
        int i = Integer.parseInt(Global.nowFwVersion);
        if(i >= 13) {
            OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_360), 2, R.drawable.rectangle_os_mode_box,R.drawable.xbox, R.drawable.group_3,false));
        }else {
            OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_360), 2, R.drawable.rectangle_os_mode_box,R.drawable.xbox, R.drawable.group_3,true));
        }
        if(i >= 14) {
            OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_one), 3, R.drawable.rectangle_os_mode_box,R.drawable.xbox_x1_3x, R.drawable.group_3,false));
        }else {
            OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_one), 3, R.drawable.rectangle_os_mode_box,R.drawable.xbox_x1_3x, R.drawable.group_3,true));
        }



        // The universal item is passed false whatever the firmware version.
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.universal), 4, R.drawable.rectangle_os_mode_box,R.drawable.ras_icon_mode_steering_wheel_other, R.drawable.group_3,false));


        osGridAdapter = new OS_Grid_Adapter(getContext(), R.layout.os_grid_layout, OSListGridArray);
        os_mode1_gridview.setAdapter(osGridAdapter);
        os_mode1_gridview.setOnItemClickListener(os_mode1_gridview_Listener);
    }

    /**
     * Tag to iMode mapping: PS3 gives 3, PS4 gives 1, Xbox 360 gives 8 and Xbox One gives 9. These
     * are the modes for which MainPageFragment hides its remap tile.
     */
    private AdapterView.OnItemClickListener os_mode1_gridview_Listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int iTag = OSListGridArray.get(position).getTAG();
            switch (iTag) {
                case 0://PS3
                    Global.setConfig.iMode = 3;
                    bEdit = true;
                    goback();
                    break;
                case 1://PS4
                    Global.setConfig.iMode = 1;
                    bEdit = true;
                    goback();
                    break;
                case 2://xbox360
                    // The version is checked again here, so a tap on an item built with the true
                    // flag only opens the notice dialog and leaves setConfig unchanged. Example:
                    // with version 12 a tap on Xbox 360 shows the dialog, while with version 13 it
                    // sets mode 8.
                    int i = Integer.parseInt(Global.nowFwVersion);
                    if(i >= 13) {
                        Global.setConfig.iMode = 8;
                        bEdit = true;
                        goback();
                    } else {
                        ShowFWVersionTooLess();
                    }
                    break;
                case 3://xbox1
                    int ix = Integer.parseInt(Global.nowFwVersion);
                    if(ix >= 14) {
                        Global.setConfig.iMode = 9;
                        bEdit = true;
                        goback();
                    } else {
                        ShowFWVersionTooLess();
                    }
                    break;
                case 4://universal
                    // Universal neither sets a mode nor goes back; it moves on to
                    // OsModeSet_2Fragment and records code 10.
                    FragmentManager fragmentManager4 = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction4 = fragmentManager4.beginTransaction();
                    OsModeSet_2Fragment osModeSet_2Fragment = new OsModeSet_2Fragment();
                    Global.iAttchFragmentIndex = ATTCH_OsModeSet_2Fragment;
                    transaction4.replace(R.id.main_framelayout, osModeSet_2Fragment, "osModeSet_2Fragment");
                    transaction4.commit();
                    break;
            }
        }
    };

    /**
     * The dialog is built with the layout id but then given promptView2 as its content, so the
     * texts and click listener set on promptView2 are the ones shown. Tapping the check text only
     * dismisses the dialog.
     */
    void ShowFWVersionTooLess() {
        final View promptView2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(getActivity(),R.layout.custom_dialog_1_layout);
        TextView sTitle = (TextView) promptView2.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(R.string.fw_no_support);
        TextView sMsg = (TextView) promptView2.findViewById(R.id.custom_dialog_1_message_text);
        sMsg.setText(R.string.fw_version_too_low);
        TextView sCheck1 = (TextView) promptView2.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);
        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView2);

        alertD.show();
    }

    View.OnClickListener os_mode_1_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //goback
            bEdit = false;
            // With bEdit cleared, goback reports no change and leaves Global.bConfigModify as it
            // was.
            goback();
        }
    };

    public void goback() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Bundle sendBundle2 = new Bundle();
        // An edit sends "1" and also sets Global.bConfigModify. No edit sends "0" and leaves that
        // flag untouched, so this method never resets it to false.
        if(bEdit) {
            sendBundle2.putString("ConfigModifyStatus", "1");//有更動
            Global.bConfigModify = true;
        } else {//無更動
            sendBundle2.putString("ConfigModifyStatus", "0");
        }
        configMainFragment.setArguments(sendBundle2);
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
        transaction.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        transaction.commit();
    }

    /**
     * Same steps as goback, but the change status comes from the parameter, which shadows the
     * bEdit field.
     */
    void GoBackConfigMainFragment(boolean bEdit) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Bundle sendBundle = new Bundle();
        if(bEdit) {
            sendBundle.putString("ConfigModifyStatus", "1");//有更動
            Global.bConfigModify = true;
        } else {//無更動
            sendBundle.putString("ConfigModifyStatus", "0");
        }
        configMainFragment.setArguments(sendBundle);
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
        transaction.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        transaction.commit();
    }
}
