/*
 * Lists the saved controller configuration files kept in per-mode folders under the app's private
 * Config directory, and lets the user load, delete or share each one. GetConfigNameList builds the
 * entries shown in a RecyclerView. Row actions come back through the three listener callbacks,
 * which post to the UI thread, where a dialog opens. Loading parses 37 comma-separated integers
 * into Global.setConfig and passes five of them to MainActivity.DoSaveConfig, leaving a progress
 * dialog open until GoBackMain or ShowSaveConfigError closes it. Both back paths replace this
 * fragment with MainPageFragment.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.Config_List_Click_Listenr;
import com.zalvotor.ras1ution.custom.Config_List_RecyclerListAdapter;
import com.zalvotor.ras1ution.custom.Config_List_Remove_Listenr;
import com.zalvotor.ras1ution.custom.Config_List_SimpleItemTouchHelperCallback;
import com.zalvotor.ras1ution.custom.Config_Share_Click_Listenr;
import com.zalvotor.ras1ution.custom.Config_list_model;
import com.zalvotor.ras1ution.custom.CustomDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The fragment registers itself as the adapter's remove listener and passes itself twice into
 * every list entry, so row actions arrive at the callbacks below.
 */
public class LoadConfigFragment extends Fragment implements Config_List_Remove_Listenr, Config_List_Click_Listenr, Config_Share_Click_Listenr {

    Config_List_RecyclerListAdapter adapter;
    /**
     * Entries in display order: folders in ModeNick order, then each folder's files in the order
     * listFiles returns them, which File does not guarantee. The positions given to the callbacks
     * index into this list.
     */
    ArrayList<Config_list_model> config_list_model;

    int iMode = 0;
    int iFeedBackPW = 0;
    int iRotation = 0;
    int iLanguage = 0;
    int iDeadZoom = 0;




    /**
     * Activity resource.
     */

    private RecyclerView loadconfig_recyclerview;
    private ImageView loadconfig_back_imageView;
    /**
     * The single progress dialog shown while a load or retry is sent. Every path that closes it
     * also sets it to null, so the null checks stop a second dismiss on an already closed dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Folder names under filesDir/Config. An entry's OSIndex is its position in this array, so
     * reordering or inserting names would send saved entries to the wrong folder and move the
     * firmware checks that test indices 7 and 8.
     */
    String ModeNick[] = {"PS4wheel", "PS4controller", "PS3wheel", "PS3controller", "XBOXOnecontroller", "Xbox360controller", "Switchcontroller" , "XBox360Wheel", "XBOXOnewheel"};

    /**
     * The value written into Global.iAttchFragmentIndex whenever this fragment swaps in
     * MainPageFragment.
     */
    public static final int ATTCH_MainPageFragment = 2;

    // ---------------------------------------------------------
    //need Activity interface.
    //1. onCreateView()
    //2. onActivityCreated()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_load_config, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        loadconfig_back_imageView = (ImageView) getView().findViewById(R.id.loadconfig_back_imageView);
        loadconfig_back_imageView.setOnClickListener(loadconfig_back_imageView_Listener);


        loadconfig_recyclerview = (RecyclerView) getView().findViewById(R.id.loadconfig_recyclerview);
        loadconfig_recyclerview.setHasFixedSize(true);
        loadconfig_recyclerview.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The list must exist before the scan. Given a null list, GetConfigNameList only creates
        // an empty one and reads no folders.
        config_list_model = new ArrayList<Config_list_model>();
        GetConfigNameList();
        adapter = new Config_List_RecyclerListAdapter(config_list_model);
        adapter.setConfig_List_Remove_ListenrListener(this);
        loadconfig_recyclerview.setAdapter(adapter);
        ItemTouchHelper.Callback callback =
                new Config_List_SimpleItemTouchHelperCallback(adapter);
        // The gesture callback wraps the same adapter, so the gestures act on the rows that
        // adapter shows.
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(loadconfig_recyclerview);
    }

    /**
     * Rebuilds the entries from disk. Every caller that runs after the adapter exists follows this
     * with notifyDataSetChanged.
     */
    void GetConfigNameList(){



        if(config_list_model == null){
            config_list_model = new ArrayList<Config_list_model>();
        }else {
            // The list is cleared and refilled in place, not replaced by a new object, so the
            // reference handed to the adapter in onActivityCreated is the one that gets refilled.
            config_list_model.clear();
            for (int i = 0; i< ModeNick.length; i++){
                // For example, folder index 2 gives <filesDir>/Config/PS3wheel. A missing folder
                // is skipped, and that mode adds no rows.
                String path = getActivity().getFilesDir() + "/Config/" + ModeNick[i];
                File directory = new File(path );
                if(directory.exists()){
                    File[] files = directory.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        // The name stored is the bare file name with its extension, and i is the
                        // ModeNick index. The delete, load and share code later rebuild the full
                        // path from these two values.
                        config_list_model.add(new Config_list_model(files[j].getName(), i, 1,this,this));
                    }
                }
            }
        }
    }




    /**
     * Returns to the main page from the back arrow. Unlike GoBackMain, it leaves progressDialog
     * untouched.
     */
    public void goback(){
        FragmentManager mgr = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = mgr.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        // The transaction is never added to the back stack, so the system back key will not return
        // to this list.
        trans.replace(R.id.main_framelayout ,mainPageFragment,"mainPageFragment");
        trans.commit();
    }
    View.OnClickListener loadconfig_back_imageView_Listener = new View.OnClickListener(){
        public void onClick( View v){
            goback();
        }
    };



    /**
     * The adapter calls this when a row asks to be removed. The request goes to the UI thread
     * because it opens a dialog, and runOnUiThread runs it at once if it is already on that
     * thread.
     */
    @Override
    public void onConfig_List_Remove_ListenrResponse(final int iPosition) {

        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ShowRemoveConfigAlg(iPosition);
            }
        });

    }

    /**
     * Asks before deleting. The file is removed only when the user confirms.
     */
    void ShowRemoveConfigAlg(final int iPosition){

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View promptView = inflater.inflate(R.layout.custom_dialog_2_layout, null);
        // The texts are set on promptView, which setContentView installs below, so they must be
        // set on this inflated view.
        final CustomDialog alertD =new CustomDialog(getContext(),R.layout.custom_dialog_2_layout);


        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(R.string.delete_config);


        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(R.string.delete_config_hint);

        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(R.string.cancel);
        TextView sCheck2 = (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(R.string.check);

        // Cancel deletes nothing. It rebuilds the list from the files on disk and redraws, so the
        // shown rows match the folders again.
        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetConfigNameList();
                adapter.notifyDataSetChanged();
                alertD.dismiss();
            }
        });
        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is tapped, so it must still point at the
                // same entry as when the dialog opened.
                String FileName = config_list_model.get(iPosition).ConfigName;
                int iOs = config_list_model.get(iPosition).OSIndex;

                // The path is rebuilt from the folder name and file name, for example
                // <filesDir>/Config/PS4wheel/Race.txt for OSIndex 0. If that file is already gone,
                // nothing is deleted and only the rescan below runs.
                File file = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[iOs]+"/" + FileName);
                if(file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {

                    }
                }
                // Rescanning after the delete keeps list positions in line with the files left on
                // disk.
                GetConfigNameList();
                adapter.notifyDataSetChanged();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Public, so other code can report a failed save. It closes the progress dialog first, so the
     * wait spinner and the error prompt are not shown together.
     */
    public void ShowSaveConfigError(){
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getContext());
        // setCancelable(false) blocks the back key and outside taps, so the user has to pick Retry
        // or Exit.
        dialog.setTitle(getString(R.string.Prompt))
                .setMessage(getString(R.string.saveconfig_fail))
                .setPositiveButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry resends the values in Global.setConfig, as the first attempt did.
                        progressDialog = ProgressDialog.show(getContext(),
                                getString(R.string.save),
                                getString(R.string.wait),
                                true, false);
                        ((MainActivity)getActivity()).DoSaveConfig(Global.setConfig.iMode, Global.setConfig.iFeedBackPW,
                                Global.setConfig.iRotation, Global.setConfig.iLanguage, Global.setConfig.iReserved1);
                    }
                })
                .setNegativeButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
                    // Exit does nothing beyond the built-in dismiss, and the user stays on this
                    // list.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Public counterpart of goback for after a save. It closes any open progress dialog before
     * replacing this fragment with MainPageFragment.
     */
    public void GoBackMain(){
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        FragmentManager mgr = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = mgr.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        trans.replace(R.id.main_framelayout ,mainPageFragment,"mainPageFragment");
        trans.commit();
    }

    /**
     * One-button notice shown when a config file can't be read or has too few fields.
     */
    void ShowDataError(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View promptView = inflater.inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD =new CustomDialog(getContext(),R.layout.custom_dialog_1_layout);

        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(getString(R.string.load_config));
        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(getString(R.string.configdata_error));

        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Confirms and then loads the selected config. On success the progress dialog stays open after
     * DoSaveConfig. Every early exit closes it and the ask dialog, then shows another dialog.
     */
    void ShowAskDiallog(final int iPosition){

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View promptView = inflater.inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD =new CustomDialog(getContext(),R.layout.custom_dialog_2_layout);


        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(getString(R.string.load_config));

        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(getString(R.string.did_load_config));

        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(R.string.cancel);
        TextView sCheck2 = (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner's second-to-last argument makes it indeterminate, and the last one
                // makes it impossible to cancel, so only code can close it.
                progressDialog = ProgressDialog.show(getContext(),
                        getString(R.string.save),
                        getString(R.string.wait),
                        true, false);

                String FileName = config_list_model.get(iPosition).ConfigName;

                // The text before the last dot becomes the load name: "Race.txt" gives "Race",
                // "a.b.cfg" gives "a.b", "Race" stays "Race", and ".cfg" gives an empty string.
                int iLastIndex = FileName.lastIndexOf(".");

                if(iLastIndex!= -1){
                    Global.setLoadConfigName = FileName.substring(0, iLastIndex);
                }else {
                    Global.setLoadConfigName = FileName;
                }
                int iOs = config_list_model.get(iPosition).OSIndex;

                // The wheel modes need newer firmware, as OsModeSet_1Fragment gates them: folder
                // index 7 (XBox360Wheel, mode 8) needs 13 and folder index 8 (XBOXOnewheel, mode 9)
                // needs 14.
                if(iOs >= 7) {
                    if(iOs == 7) {
                        // Global.nowFwVersion must hold a plain decimal integer for parseInt. For
                        // example, "12" fails this check, while "13" lets index 7 through.
                        if(Integer.parseInt(Global.nowFwVersion) < 13) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            alertD.dismiss();
                            ShowFWVersionTooLess();
                            return;
                        }
                    }else if(iOs == 8){
                        if(Integer.parseInt(Global.nowFwVersion) < 14) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            alertD.dismiss();
                            ShowFWVersionTooLess();
                            return;
                        }
                    }
                }


                //Load
                File file = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[iOs]+"/" + FileName);



                // Lines are joined with no separator. "1,2\n,3" becomes "1,2,3", but "1,2\n3"
                // becomes "1,23", which merges two fields into one.
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                }
                catch (IOException e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // An unreadable file is deleted, the list is rescanned and the data error shows.
                    file.delete();
                    GetConfigNameList();
                    adapter.notifyDataSetChanged();
                    alertD.dismiss();
                    ShowDataError();
                    return;
                }
                // String.split drops trailing empty strings, so "1,2,,," yields only 2 fields.
                String[] conenfig = text.toString().split(",");
                // At least 37 fields are needed, for indices 0 to 36, and any extra fields are
                // ignored. Unlike an unreadable file, a short file is kept on disk. The ask dialog
                // is closed after this branch.
                if(conenfig == null || conenfig.length < 37){
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ShowDataError();
                }else {
                    // Fields 0 to 9 are the mode, feedback power, rotation, language and six
                    // reserved values. Each field must parse as a decimal integer, so " 3" with a
                    // space would not parse.
                    Global.setConfig.iMode = Integer.parseInt(conenfig[0]);
                    Global.setConfig.iFeedBackPW = Integer.parseInt(conenfig[1]);
                    Global.setConfig.iRotation = Integer.parseInt(conenfig[2]);
                    Global.setConfig.iLanguage = Integer.parseInt(conenfig[3]);
                    Global.setConfig.iReserved1 = Integer.parseInt(conenfig[4]);
                    Global.setConfig.iReserved2 = Integer.parseInt(conenfig[5]);
                    Global.setConfig.iReserved3 = Integer.parseInt(conenfig[6]);
                    Global.setConfig.iReserved4 = Integer.parseInt(conenfig[7]);
                    Global.setConfig.iReserved5 = Integer.parseInt(conenfig[8]);
                    Global.setConfig.iReserved6 = Integer.parseInt(conenfig[9]);

                    // Fields 10 to 36 are the button remaps, in this fixed order. They are only
                    // stored in Global.setConfig, while DoSaveConfig below receives fields 0 to 4.
                    Global.setConfig.iReMapUp = Integer.parseInt(conenfig[10]);
                    Global.setConfig.iReMapDown = Integer.parseInt(conenfig[11]);
                    Global.setConfig.iReMapLeft = Integer.parseInt(conenfig[12]);
                    Global.setConfig.iReMapRight = Integer.parseInt(conenfig[13]);
                    Global.setConfig.iReMapSquare = Integer.parseInt(conenfig[14]);
                    Global.setConfig.iReMapX = Integer.parseInt(conenfig[15]);
                    Global.setConfig.iReMapCircle = Integer.parseInt(conenfig[16]);
                    Global.setConfig.iReMapTriangle = Integer.parseInt(conenfig[17]);

                    Global.setConfig.iReMapGas = Integer.parseInt(conenfig[18]);
                    Global.setConfig.iReMapL1 = Integer.parseInt(conenfig[19]);
                    Global.setConfig.iReMapR1 = Integer.parseInt(conenfig[20]);
                    Global.setConfig.iReMapL2 = Integer.parseInt(conenfig[21]);
                    Global.setConfig.iReMapR2 = Integer.parseInt(conenfig[22]);

                    Global.setConfig.iReMapSelect = Integer.parseInt(conenfig[23]);
                    Global.setConfig.iReMapStart = Integer.parseInt(conenfig[24]);
                    Global.setConfig.iReMapL3 = Integer.parseInt(conenfig[25]);
                    Global.setConfig.iReMapR3 = Integer.parseInt(conenfig[26]);

                    Global.setConfig.iReMapBreak = Integer.parseInt(conenfig[27]);
                    Global.setConfig.iReMapEnter = Integer.parseInt(conenfig[28]);

                    Global.setConfig.iReMapRCR = Integer.parseInt(conenfig[29]);
                    Global.setConfig.iReMapRCF = Integer.parseInt(conenfig[30]);
                    Global.setConfig.iReMapMinus = Integer.parseInt(conenfig[31]);
                    Global.setConfig.iReMapPlus = Integer.parseInt(conenfig[32]);
                    Global.setConfig.iReMapReserved = Integer.parseInt(conenfig[33]);

                    Global.setConfig.iReMapGearPlus = Integer.parseInt(conenfig[34]);
                    Global.setConfig.iReMapGearMinus = Integer.parseInt(conenfig[35]);
                    Global.setConfig.iReMapClutch = Integer.parseInt(conenfig[36]);



                    ((MainActivity)getActivity()).DoSaveConfig(Global.setConfig.iMode,
                            Global.setConfig.iFeedBackPW,
                            Global.setConfig.iRotation,
                            Global.setConfig.iLanguage,
                            Global.setConfig.iReserved1);

                }
                // Runs after both the short-data path and the parsed path. On the parsed path,
                // GoBackMain or ShowSaveConfigError later closes the progress dialog that is still
                // open.
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    /**
     * One-button notice for the firmware gate. The caller has already closed its progress and ask
     * dialogs before calling this.
     */
    void ShowFWVersionTooLess(){

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptView = inflater.inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(getActivity(),R.layout.custom_dialog_1_layout);
        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(R.string.fw_no_support);
        TextView sMessage = (TextView) promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(R.string.fw_version_too_low);


        TextView sCheck1 = (TextView) promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }




    @Override
    public void onConfig_List_ClickResponse(final int iPosition) {

        // A row tap arrives here and the load prompt opens on the UI thread, for the same reason
        // as the remove callback.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ShowAskDiallog(iPosition);
            }
        });

    }



    @Override
    public void onConfig_Share_ClickResponse(final int iPosition) {

        // A share tap arrives here and is forwarded on the UI thread.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                shareConfigByIntent(iPosition);
            }
        });
    }


    /**
     * Sends the chosen config file to another app. If the file is no longer on disk, nothing
     * happens and no message is shown.
     */
    void shareConfigByIntent (final int iPosition){
        String FileName = config_list_model.get(iPosition).ConfigName;
        int iOs = config_list_model.get(iPosition).OSIndex;

        File file = new File(getActivity().getFilesDir() + "/Config/" + ModeNick[iOs]+"/" + FileName);
        if(file.exists()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // A content URI on every version: the receiving app can't read a file URI into this
            // app's private files.
            Uri fileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".fileprovider", file);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // setFlags replaces any earlier flags, so read permission on the URI is the only flag
            // the send intent carries.
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // resolveActivity returns null when no installed app handles a plain-text send, and in
            // that case the chooser is never started.
            if (sharingIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(Intent.createChooser(sharingIntent, "Ras1utionConfig"));
            }
            else{
                ShowShareError(getString(R.string.prompt), "Something wrong: Can't find any apps that can accept sharing" );
            }
        }

    }

    /**
     * Generic one-button dialog that takes its title and message as plain strings rather than
     * resource ids.
     */
    void ShowShareError(String ssTitle, String ssMessage){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View promptView = inflater.inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD =new CustomDialog(getContext(),R.layout.custom_dialog_1_layout);

        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(ssTitle);
        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(ssMessage);

        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }
}
