/*
 * Shows the current firmware version and a list of available firmware, and lets the user pick one
 * to download. Once the activity is created, a DO_INIT message shows a fixed loading dialog and
 * starts a two-second countdown. When the countdown ends, the dialog closes and the list download
 * begins. The handler then polls Global.fwListDownloadDone once a second and fills two parallel
 * adapters from Global.fwList. A tapped row stores its download name and checksum in Global and
 * asks MainActivity to download that position; onDestroyView cancels the countdown and every
 * pending handler task.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.FwListDownloader;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.CustomDialog;

public class FwUpdateFragment extends Fragment {

    /**
     * Shown by DO_INIT and dismissed by the countdown or by onDestroyView; it is set to null after
     * dismissal so neither path closes it twice.
     */
    private ProgressDialog progressDialog;
    private ListView fwupdate_listview;
    /**
     * This adapter and the next are filled together in the same order, so one list position
     * indexes both the shown name and its download name.
     */
    private ArrayAdapter<String> FwListadapter;
    private ArrayAdapter<String> FwdownloadNameListadapter;
    private ImageView fwupdate_back_image;
    private TextView fwupdate_message_textview;
    private Button fwupdate_update_button;
    protected CountDownTimer InitCountDownTimer;
    /**
     * Message code that the handler turns into the loading dialog plus countdown.
     */
    public static final int DO_INIT = 0x00000001;
    /**
     * Written to Global.iAttchFragmentIndex when this page returns to the main page.
     */
    public static final int ATTCH_MainPageFragment = 0x00000002;

    private AdapterView.OnItemClickListener fwupdate_listview_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Global.deleteLog();
            ShowCheckUpdataAlg(position);
        }
    };
    View.OnClickListener fwupdate_back_image_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            goback();
        }
    };
    View.OnClickListener fwupdate_update_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).DoGetFWEdition();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; the poll
     * runnable in fwListDownload is posted here too, so one removeCallbacksAndMessages clears
     * both.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DO_INIT:
                    // Indeterminate and not cancelable, so only the countdown's onFinish or
                    // onDestroyView can close it.
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.config_load), getString(R.string.wait), true, false);
                    startInitCountDown();
                    break;

            }
        }
    };

    //**********************************************************************************************************************************************//
    //*------Override Function------*//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fw_update, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fwupdate_back_image = (ImageView) getView().findViewById(R.id.fwupdate_back_image);
        fwupdate_back_image.setOnClickListener(fwupdate_back_image_Listener);
        fwupdate_message_textview = (TextView) getView().findViewById(R.id.fwupdate_message_textview);
        fwupdate_message_textview.setText(getString(R.string.fw_ver) + Global.nowFwVersion);
        fwupdate_update_button = (Button) getView().findViewById(R.id.fwupdate_update_button);
        fwupdate_update_button.setOnClickListener(fwupdate_update_button_Listener);
        FwListadapter = new ArrayAdapter<String>(getContext(), R.layout.custom_list_layout);
        FwdownloadNameListadapter = new ArrayAdapter<String>(getContext(), R.layout.custom_list_layout);
        fwupdate_listview = (ListView) getView().findViewById(R.id.fwupdate_listview);
        fwupdate_listview.setOnItemClickListener(fwupdate_listview_listener);
        // Init goes through the handler instead of running inline, so the dialog is shown after
        // onActivityCreated returns.
        Message m = new Message();
        m.what = FwUpdateFragment.DO_INIT;
        handler.sendMessage(m);
    }

    //**********************************************************************************************************************************************//
    //*------Self Function------*//
    void ShowCheckUpdataAlg(int position) {
        // The view is inflated here and set as the dialog content at the end, so the text and
        // listeners set below are the ones shown.
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_2_layout, null);
        CustomDialog alertD;
        alertD = new CustomDialog(getContext(), R.layout.custom_dialog_2_layout);

        TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(R.string.check_update);
        TextView sMessage = (TextView) promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(R.string.check_update_hint);
        TextView sCheck1 = (TextView) promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(R.string.cancel);
        TextView sCheck2 = (TextView) promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(R.string.check);

        sCheck1.setOnClickListener( new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        sCheck2.setOnClickListener( new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The clicked position indexes the download-name adapter, which
                // alertDialog_DownloadFwListResult fills in the same order as the shown list.
                String downloadName = FwdownloadNameListadapter.getItem(position);
                // The checksum substring below needs at least 13 characters; an entry with no
                // comma has an empty download name and is closed here without downloading.
                if (downloadName == null || downloadName.length() < 13) {
                    alertD.dismiss();
                    return;
                }
                // For a 20-character name the checksum is substring(7, 11), the characters at
                // indexes 7 to 10, leaving the last nine out.
                Global.newFwName = downloadName;
                // four-character checksum taken from near the end of the file name
                Global.newFwCodeCheckSum = Global.newFwName.substring(Global.newFwName.length()-13, Global.newFwName.length()-9);
                ((MainActivity) getActivity()).DoDownloadFWFile(position);
                alertD.dismiss();
            }
        });


        alertD.setContentView(promptView);
        alertD.show();
    }
    /**
     * Replaces whatever sits in main_framelayout with a fresh MainPageFragment; the transaction is
     * not added to the back stack.
     */
    public void goback() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout, mainPageFragment,"mainPageFragment");
        transaction.commit();
    }
    void fwListDownload() {
        // Both flags are reset first so the poll below cannot see a finished state left over from
        // an earlier load.
        Global.fwListDownloadDone = false;
        Global.fwListDownloadError = false;
        Global.ProgressDialogForLoading(getContext(), getString(R.string.firmware_list_download));
        // If starting the task throws, polling still begins, so the failure ends in the
        // network-check dialog once the checks run out.
        try {
            new FwListDownloader().execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs once right away and then every second. checkCount reaches 8 on the eighth run, so
        // the list gets at most about seven seconds before the result dialog is shown anyway.
        handler.post(new Runnable() {
            int checkCount = 0;
            public void run() {
                checkCount++;
                if (Global.fwListDownloadDone || checkCount > 7) {
                    // The runnable is not re-posted on this branch; this also drops any stray
                    // pending copy of it.
                    handler.removeCallbacks(this);
                    Global.DismissProgressDialogForLoading();
                    alertDialog_DownloadFwListResult();
                }
                else {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }
    /**
     * Fills the list only when the download finished with at least one entry; a timeout or an
     * empty list both show the network-check dialog instead.
     */
    void alertDialog_DownloadFwListResult() {
        if (Global.fwListDownloadDone && Global.fwList.size() > 0 ) {
            String[] temp = Global.fwList.toArray(new String[Global.fwList.size()]);
            String [] list = new String[temp.length];
            FwListadapter.clear();
            // Clearing both adapters before refilling keeps their indexes aligned when the list is
            // loaded again.
            FwdownloadNameListadapter.clear();
            for (int i = 0; i<temp.length; i++) {
                // Each entry is split on commas: "A,B" gives display name "A" and download name
                // "B", and "A" alone gives an empty download name.
                String [] split = temp[i].split(",");
                String displayName = split[0];
                String downloadName = split.length > 1 ? split[1] : "";
                Log.d("TAG", "[FwList] displayName: " + displayName);
                Log.d("TAG", "[FwList] downloadName: " + downloadName);
                list[i] = displayName;
                FwListadapter.add(displayName);
                FwdownloadNameListadapter.add(downloadName);
                Log.d("TAG", String.format("[FwList] list[%s]: %s", i, list[i]));
            }
            fwupdate_listview.setAdapter(FwListadapter);
        }
        else {
            View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_1_layout, null);
            final CustomDialog alertD;
            alertD = new CustomDialog(getContext(), R.layout.custom_dialog_1_layout);
            TextView sTitle = (TextView) promptView.findViewById(R.id.custom_dialog_1_Title_text);
            sTitle.setText(getString(R.string.prompt));
            TextView sMessage = (TextView) promptView.findViewById(R.id.custom_dialog_1_message_text);
            sMessage.setText(getString(R.string.check_network_state));
            TextView sCheck1 = (TextView) promptView.findViewById(R.id.custom_dialog_1_check_text);
            sCheck1.setText(R.string.check);

            sCheck1.setOnClickListener( new Button.OnClickListener(){
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });
            alertD.setContentView(promptView);
            alertD.show();
        }
    }
    public void startInitCountDown() {
        // Runs 2000 ms with empty ticks; only onFinish matters, and it closes the loading dialog
        // before the download starts its own.
        InitCountDownTimer = new CountDownTimer(2000, 100) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                fwListDownload();
            }
        };
        InitCountDownTimer.start();
    }

    /**
     * Leaving the page stops the delayed list download and its polling, which would otherwise run
     * on a detached page, and closes the dialogs that they would have closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (InitCountDownTimer != null) {
            InitCountDownTimer.cancel();
        }
        // A null token removes every pending message and runnable, both a DO_INIT not yet handled
        // and the download poll.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Global.DismissProgressDialogForLoading();
    }

}
