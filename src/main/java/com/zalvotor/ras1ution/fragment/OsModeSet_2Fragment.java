/*
 * Shows five console choices in a grid, and a tap writes that console's mode code into the shared
 * Global.setConfig and opens a new ConfigMainFragment flagged as edited. The back icon instead
 * swaps in a new OsModeSet_1Fragment and leaves the config as it is. Both paths record the screen
 * they open in Global.iAttchFragmentIndex and then replace the content of R.id.main_framelayout.
 * The grid list and the listeners are set up in onActivityCreated, which needs the view returned
 * by onCreateView.
 */
package com.zalvotor.ras1ution.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.OS_Grid_Adapter;
import com.zalvotor.ras1ution.custom.OS_Select_Item;

import java.util.ArrayList;

public class OsModeSet_2Fragment extends Fragment {
    /**
     * Screen index written to Global.iAttchFragmentIndex: 6 when ConfigMainFragment is opened and
     * 9 when OsModeSet_1Fragment is opened.
     */
    public static final int ATTCH_ConfigMainFragment = 6;
    public static final int ATTCH_OsModeSet_1Fragment = 9;

    /**
     * Backing list for the grid; each item's tag set in onActivityCreated is the value the click
     * listener switches on.
     */
    ArrayList<OS_Select_Item> OSListGridArray = new ArrayList<>(); //OS列表
    OS_Grid_Adapter osGridAdapter;      //Grid Adapter

    private GridView os_mode2_gridview;

    private ImageView os_mode_2_back_image;           //返回鍵

    /**
     * Picks the mode code from the tapped item's tag, not from its position: tag 0 (PS3) gives 4,
     * 1 (PS4) gives 2, 2 (NS) gives 7, 3 (XBOXONE) gives 5 and 4 (XBOX360) gives 6. A tag outside
     * 0..4 matches no case, so nothing is written and the screen stays.
     */
    private AdapterView.OnItemClickListener os_mode2_gridview_Listener = new AdapterView.OnItemClickListener()  {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are added with tags 0..4 in that order, so here the position and the tag are
            // the same number, e.g. the third cell has tag 2.
            int iTag = OSListGridArray.get(position).getTAG();
            switch (iTag){
                case 0:
                    //PS3
                    Global.setConfig.iMode = 4;
                    GoBackConfigMainFragment(true);
                    break;
                case 1:
                    //PS4
                    Global.setConfig.iMode = 2;
                    GoBackConfigMainFragment(true);
                    break;
                case 2:
                    //NS
                    Global.setConfig.iMode = 7;
                    GoBackConfigMainFragment(true);
                    break;
                case 3:
                    //XBOXONE
                    Global.setConfig.iMode = 5;
                    GoBackConfigMainFragment(true);
                    break;
                case 4:
                    //XBOX360
                    Global.setConfig.iMode = 6;
                    GoBackConfigMainFragment(true);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_os_mode_set_2, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here only because onCreateView has already returned the inflated
        // layout.
        os_mode_2_back_image = (ImageView) getView().findViewById(R.id.os_mode_2_back_image);                       //返回鍵
        os_mode_2_back_image.setOnClickListener(os_mode_2_back_image_Listener);

        os_mode2_gridview = (GridView) getView().findViewById(R.id.os_mode2_gridview);

        // The third argument is the tag; if a tag changes, the matching case in
        // os_mode2_gridview_Listener must change with it.
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.ps3), 0, R.drawable.rectangle_os_mode_box, R.drawable.ras_icon_mode_ps3, R.drawable.group_3, false));
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.ps4), 1, R.drawable.rectangle_os_mode_box, R.drawable.ras_icon_mode_ps4, R.drawable.group_3, false));
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.ns), 2, R.drawable.rectangle_os_mode_box, R.drawable.ras_icon_mode_ns, R.drawable.group_3, false));
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_one), 3, R.drawable.rectangle_os_mode_box, R.drawable.ras_icon_mode_xboxone, R.drawable.group_3, false));
        OSListGridArray.add(new OS_Select_Item(getContext(), getString(R.string.xbox_360), 4, R.drawable.rectangle_os_mode_box, R.drawable.ras_icon_mode_xbox360, R.drawable.group_3, false));

        // The adapter gets the same list instance, so any later change to OSListGridArray is what
        // the grid shows.
        osGridAdapter = new OS_Grid_Adapter(getContext(), R.layout.os_grid_layout, OSListGridArray);
        os_mode2_gridview.setAdapter(osGridAdapter);
        os_mode2_gridview.setOnItemClickListener(os_mode2_gridview_Listener);

    }

    View.OnClickListener os_mode_2_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goback();
        }
    };
    /**
     * Opens a new OsModeSet_1Fragment with no arguments; Global.setConfig and Global.bConfigModify
     * are left untouched.
     */
    public void goback() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        OsModeSet_1Fragment osModeSet_1Fragment = new OsModeSet_1Fragment();
        Global.iAttchFragmentIndex = ATTCH_OsModeSet_1Fragment;
        ft.replace(R.id.main_framelayout, osModeSet_1Fragment, "osModeSet_1Fragment");
        ft.commit();
    }

    /**
     * With bEdit true the new ConfigMainFragment gets "ConfigModifyStatus" = "1" and
     * Global.bConfigModify is set; with false it gets "0" and the global flag is left as it was,
     * not cleared. This file only calls it with true.
     */
    void GoBackConfigMainFragment(boolean bEdit){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();

        Bundle bundle = new Bundle();
        if(bEdit){
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify = true; //代表刚刚有编辑过了
        }else{
            bundle.putString("ConfigModifyStatus", "0");
        }

        configMainFragment.setArguments(bundle);

        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
        ft.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        ft.commit();
    }
}
