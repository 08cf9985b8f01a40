/*
 * Lists saved configuration files found under the app's files directory in Config/<folder>, where
 * the folder name comes from ModeNick; folders 0 and 2 are skipped. Tapping an entry reads that
 * file as comma-separated integers into the shared Global.setConfig, or uses built-in defaults
 * when it has fewer than 37 fields. It then sets a loop type on MainActivity and opens a screen:
 * the Xbox 360 remap editor for folder index 5, or MainPageFragment for the others. The back icon
 * goes straight to MainPageFragment, and the remove callback does nothing.
 */
package com.zalvotor.ras1ution.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvotor.ras1ution.AppUtils.BaseConfig;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.Config_List_Click_Listenr;
import com.zalvotor.ras1ution.custom.Config_List_RecyclerListAdapter;
import com.zalvotor.ras1ution.custom.Config_List_Remove_Listenr;
import com.zalvotor.ras1ution.custom.Config_List_SimpleItemTouchHelperCallback;
import com.zalvotor.ras1ution.custom.Config_list_model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Remap_1Fragment extends Fragment implements Config_List_Remove_Listenr, Config_List_Click_Listenr {
    /**
     * Screen indexes written to Global.iAttchFragmentIndex: 2 for MainPageFragment and 15 for
     * Remap_xbox360Fragment.
     */
    public static final int ATTCH_MainPageFragment = 2;
    public static final int ATTCH_Remap_xbox360Fragment = 15;

    private ImageView remap_back_image;
    private RecyclerView remap_recyclerview;
    Config_List_RecyclerListAdapter adapter;

    /**
     * The array index is the OSIndex kept in each list model and also picks the folder name. For
     * example, index 5 maps to Config/Xbox360controller, the only index that opens the remap
     * editor.
     */
    String[] ModeNick = {"PS4wheel", "PS4controller", "PS3wheel", "PS3controller", "XBOXOnecontroller", "Xbox360controller", "Switchcontroller"};
    /**
     * Rows of the list; the position passed to onConfig_List_ClickResponse indexes into this list.
     */
    ArrayList<Config_list_model> config_list_model;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remap_1, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        remap_back_image = (ImageView) getView().findViewById(R.id.remap_back_image);                       //返回鍵
        remap_back_image.setOnClickListener(remap_back_image_Listener);

        remap_recyclerview = (RecyclerView) getView().findViewById(R.id.remap_recyclerview);
        remap_recyclerview.setHasFixedSize(true);
        remap_recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list must exist before GetConfigNameList runs, because that method only scans
        // folders when the list is non-null.
        config_list_model = new ArrayList<>();
        GetConfigNameList();
        adapter = new Config_List_RecyclerListAdapter(config_list_model);
        // Only the remove listener is set on the adapter; click handling reaches this fragment
        // through each model, which is built with this fragment as its last argument.
        adapter.setConfig_List_Remove_ListenrListener(this); //回应remove list
        remap_recyclerview.setAdapter(adapter);

        // The touch helper wraps the same adapter, so gestures on rows are reported to it.
        ItemTouchHelper.Callback callback = new Config_List_SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(remap_recyclerview);

    }

    View.OnClickListener remap_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoBackMainPageFragment();
        }
    };

    @Override
    public void onConfig_List_ClickResponse(final int iPosition) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int iMode = config_list_model.get(iPosition).OSIndex;
                String sConfigName = config_list_model.get(iPosition).ConfigName;

                File targetFile = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[iMode] + "/" + sConfigName);
                StringBuilder text = new StringBuilder();

                try {
                    BufferedReader br = new BufferedReader(new FileReader(targetFile));
                    String line;

                    // readLine drops line breaks and lines are joined with nothing between them,
                    // so "1,2" followed by "3" on the next line becomes "1,23".
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                } catch (IOException e) {
                    targetFile.delete();
                    return;
                }

                String[] temp = text.toString().split(",");
                if(temp != null){
                    // At least 37 fields are needed for the positional mapping below; fields past
                    // index 36 are ignored and a shorter file falls back to the defaults.
                    // Integer.parseInt throws NumberFormatException on a non-integer field, and
                    // only IOException is caught above.
                    if(temp.length>=37){
                        // A "1" is appended to the first field before parsing, so "5" becomes 51.
                        // For folder index 5 this value is overwritten with 5 further down.
                        Global.setConfig.iMode = Integer.parseInt(temp[0]+"1");
                        Global.setConfig.iFeedBackPW = Integer.parseInt(temp[1]);
                        Global.setConfig.iRotation = Integer.parseInt(temp[2]);
                        Global.setConfig.iLanguage = Integer.parseInt(temp[3]);
                        Global.setConfig.iReserved1 = Integer.parseInt(temp[4]);
                        Global.setConfig.iReserved2 = Integer.parseInt(temp[5]);
                        Global.setConfig.iReserved3 = Integer.parseInt(temp[6]);
                        Global.setConfig.iReserved4 = Integer.parseInt(temp[7]);
                        Global.setConfig.iReserved5 = Integer.parseInt(temp[8]);
                        Global.setConfig.iReserved6 = Integer.parseInt(temp[9]);

                        Global.setConfig.iReMapUp = Integer.parseInt(temp[10]);
                        Global.setConfig.iReMapDown = Integer.parseInt(temp[11]);
                        Global.setConfig.iReMapLeft = Integer.parseInt(temp[12]);
                        Global.setConfig.iReMapRight = Integer.parseInt(temp[13]);
                        Global.setConfig.iReMapSquare = Integer.parseInt(temp[14]);
                        Global.setConfig.iReMapX = Integer.parseInt(temp[15]);
                        Global.setConfig.iReMapCircle = Integer.parseInt(temp[16]);
                        Global.setConfig.iReMapTriangle = Integer.parseInt(temp[17]);
                        Global.setConfig.iReMapGas = Integer.parseInt(temp[18]);
                        Global.setConfig.iReMapL1 = Integer.parseInt(temp[19]);
                        Global.setConfig.iReMapR1 = Integer.parseInt(temp[20]);
                        Global.setConfig.iReMapL2 = Integer.parseInt(temp[21]);
                        Global.setConfig.iReMapR2 = Integer.parseInt(temp[22]);
                        Global.setConfig.iReMapSelect = Integer.parseInt(temp[23]);
                        Global.setConfig.iReMapStart = Integer.parseInt(temp[24]);
                        Global.setConfig.iReMapL3 = Integer.parseInt(temp[25]);
                        Global.setConfig.iReMapR3 = Integer.parseInt(temp[26]);
                        Global.setConfig.iReMapBreak = Integer.parseInt(temp[27]);
                        Global.setConfig.iReMapEnter = Integer.parseInt(temp[28]);
                        Global.setConfig.iReMapRCR = Integer.parseInt(temp[29]);
                        Global.setConfig.iReMapRCF = Integer.parseInt(temp[30]);
                        Global.setConfig.iReMapMinus = Integer.parseInt(temp[31]);
                        Global.setConfig.iReMapPlus = Integer.parseInt(temp[32]);
                        Global.setConfig.iReMapReserved = Integer.parseInt(temp[33]);
                        Global.setConfig.iReMapGearPlus = Integer.parseInt(temp[34]);
                        Global.setConfig.iReMapGearMinus = Integer.parseInt(temp[35]);
                        Global.setConfig.iReMapClutch = Integer.parseInt(temp[36]);
                    }else{
                        // Default config: feedback power 5, rotation 0 and a fixed button map. Gas
                        // and R2 both get 12, and Break and L2 both get 11.
                        Global.setConfig.iMode = 0;
                        Global.setConfig.iFeedBackPW = 5;
                        Global.setConfig.iRotation = 0;
                        Global.setConfig.iLanguage = 0;
                        Global.setConfig.iReserved1 = 0;
                        Global.setConfig.iReserved2 = 0;
                        Global.setConfig.iReserved3 = 0;
                        Global.setConfig.iReserved4 = 0;
                        Global.setConfig.iReserved5 = 0;
                        Global.setConfig.iReserved6 = 0;

                        Global.setConfig.iReMapUp = 1;
                        Global.setConfig.iReMapDown = 2;
                        Global.setConfig.iReMapLeft = 3;
                        Global.setConfig.iReMapRight = 4;
                        Global.setConfig.iReMapSquare = 5;
                        Global.setConfig.iReMapX = 6;
                        Global.setConfig.iReMapCircle = 7;
                        Global.setConfig.iReMapTriangle = 8;
                        Global.setConfig.iReMapGas = 12;
                        Global.setConfig.iReMapL1 = 9;
                        Global.setConfig.iReMapR1 = 10;
                        Global.setConfig.iReMapL2 = 11;
                        Global.setConfig.iReMapR2 = 12;
                        Global.setConfig.iReMapSelect = 0;
                        Global.setConfig.iReMapStart = 0;
                        Global.setConfig.iReMapL3 = 13;
                        Global.setConfig.iReMapR3 = 14;
                        Global.setConfig.iReMapBreak = 11;
                        Global.setConfig.iReMapEnter = 15;
                        Global.setConfig.iReMapRCR = 0;
                        Global.setConfig.iReMapRCF = 0;
                        Global.setConfig.iReMapMinus = 0;
                        Global.setConfig.iReMapPlus = 0;
                        Global.setConfig.iReMapReserved = 0;
                        Global.setConfig.iReMapGearPlus = 10;
                        Global.setConfig.iReMapGearMinus = 9;
                        Global.setConfig.iReMapClutch = 0;
                    }
                }else{
                    // Same defaults as the short-file branch above.
                    Global.setConfig.iMode = 0;
                    Global.setConfig.iFeedBackPW = 5;
                    Global.setConfig.iRotation = 0;
                    Global.setConfig.iLanguage = 0;
                    Global.setConfig.iReserved1 = 0;
                    Global.setConfig.iReserved2 = 0;
                    Global.setConfig.iReserved3 = 0;
                    Global.setConfig.iReserved4 = 0;
                    Global.setConfig.iReserved5 = 0;
                    Global.setConfig.iReserved6 = 0;

                    Global.setConfig.iReMapUp = 1;
                    Global.setConfig.iReMapDown = 2;
                    Global.setConfig.iReMapLeft = 3;
                    Global.setConfig.iReMapRight = 4;
                    Global.setConfig.iReMapSquare = 5;
                    Global.setConfig.iReMapX = 6;
                    Global.setConfig.iReMapCircle = 7;
                    Global.setConfig.iReMapTriangle = 8;
                    Global.setConfig.iReMapGas = 12;
                    Global.setConfig.iReMapL1 = 9;
                    Global.setConfig.iReMapR1 = 10;
                    Global.setConfig.iReMapL2 = 11;
                    Global.setConfig.iReMapR2 = 12;
                    Global.setConfig.iReMapSelect = 0;
                    Global.setConfig.iReMapStart = 0;
                    Global.setConfig.iReMapL3 = 13;
                    Global.setConfig.iReMapR3 = 14;
                    Global.setConfig.iReMapBreak = 11;
                    Global.setConfig.iReMapEnter = 15;
                    Global.setConfig.iReMapRCR = 0;
                    Global.setConfig.iReMapRCF = 0;
                    Global.setConfig.iReMapMinus = 0;
                    Global.setConfig.iReMapPlus = 0;
                    Global.setConfig.iReMapReserved = 0;
                    Global.setConfig.iReMapGearPlus = 10;
                    Global.setConfig.iReMapGearMinus = 9;
                    Global.setConfig.iReMapClutch = 0;
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Branches on the folder index of the tapped row, not on the mode parsed from the
                // file.
                switch (iMode){
                    case 5:
                        //xbox360
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        ((MainActivity)getActivity()).iLoopType = 2;
                        // Forces the mode to 5 and records the loaded file name for the editor.
                        Global.setConfig.iMode = 5;
                        Global.setLoadConfigName = sConfigName;
                        // A fresh BaseConfig replaces Global.ReciveWheelData before the editor
                        // opens.
                        Global.ReciveWheelData = new BaseConfig();

                        Remap_xbox360Fragment remap_xbox360Fragment = new Remap_xbox360Fragment();
                        Global.iAttchFragmentIndex = ATTCH_Remap_xbox360Fragment;
                        //-----------给Fragment传送参数---------
                        Bundle bundle = new Bundle();
                        bundle.putString("Remap_Style", "0"); //0 给Remap_1Fragment
                        remap_xbox360Fragment.setArguments(bundle);
                        //-----------给Fragment传送参数---------
                        ft.replace(R.id.main_framelayout, remap_xbox360Fragment, "remap_xbox360Fragment");
                        break;
                    // For every other folder the parsed values stay in Global.setConfig and the
                    // app returns to the main page with loop type 1.
                    default:
                        ((MainActivity)getActivity()).iLoopType = 1;
                        MainPageFragment mainPageFragment = new MainPageFragment();
                        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
                        ft.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
                        break;
                }
                ft.commit();
            }
        });
    }

    @Override
    public void onConfig_List_Remove_ListenrResponse(final int iPosition) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Rebuilds the rows by clearing the list and adding one model per file in each ModeNick folder
     * except indexes 0 and 2. Each model gets the file name, the folder index and 0. If the list
     * is null it is only created, and no folder is scanned.
     */
    void GetConfigNameList(){
        if(config_list_model == null){
            config_list_model = new ArrayList<>();
        }else{
            config_list_model.clear();
            for(int i=0; i<ModeNick.length; i++){
                if( i!=0 && i!=2){
                    String sPath = getActivity().getFilesDir() + "/Config/" + ModeNick[i];

                    File folder = new File(sPath);
                    // A folder that does not exist adds no rows.
                    if (folder.exists()) {
                        File[] file = folder.listFiles();
                        for (int j = 0; j < file.length; j++) {
                            config_list_model.add(new Config_list_model(file[j].getName(), i, 0, this));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to a new MainPageFragment without touching iLoopType or Global.setConfig.
     */
    void GoBackMainPageFragment(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        ft.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
        ft.commit();
    }
}
