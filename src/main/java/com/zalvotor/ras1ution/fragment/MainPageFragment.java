/*
 * Main screen that shows the connected device ID and firmware version, and turns taps on its tiles
 * into either MainActivity calls or a swap of the fragment in main_framelayout. All the state it
 * reads or writes lives in Global. The current config's iMode picks which remap screen opens, or
 * hides the remap tile, and every swap first stores an ATTCH_ code in Global.iAttchFragmentIndex.
 * Views are looked up and listeners attached in onActivityCreated, so taps reach the listeners
 * only after that. The about icon starts a firmware list download, checks Global flags through the
 * handler once a second, then opens the About screen; onDestroyView cancels that polling.
 */
package com.zalvotor.ras1ution.fragment;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.FwListDownloader;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;

public class MainPageFragment extends Fragment {
    public MainPageFragment() {
        // Required empty public constructor
    }

    /**
     * View references filled in onActivityCreated; they stay null until that method has run.
     */
    private TextView connect_status_text;
    private TextView connect_bt_id_text;
    private TextView main_page_fw_ver_text;
    private TextView remap_box_title_text;
    private TextView load_config_name_text;
    private TextView map_name_text;

    private ImageView connect_status_image;
    private ImageView fw_updata_box_image;
    private ImageView fun_setting_box_image;
    private ImageView remap_box_image;
    private ImageView remap_box_arror_image;
    private ImageView load_config_box_image;
    private ImageView main_about_image;

    /**
     * Set in onActivityCreated; the disconnect listener writes LAST_CONNECT_ID through it.
     */
    private SharedPreferences preferences;

    View.OnClickListener main_about_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fwListDownload();
        }
    };

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; fwListDownload uses it to schedule its polling runnable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
        }
    };

    /**
     * Screen codes written to Global.iAttchFragmentIndex just before each fragment replace, so
     * other code can tell which screen is attached; OsModeSet_1Fragment uses the same value 6 for
     * the config screen.
     */
    public static final int ATTCH_MainPageFragment = 2;
    public static final int ATTCH_funSettingFragment = 4;
    public static final int ATTCH_LoadConfigFragment = 5;
    public static final int ATTCH_ConfigMainFragment = 6;
    public static final int ATTCH_Remap_1Fragment = 14;
    public static final int ATTCH_AboutFragment = 13;

    public static final int ATTCH_Remap_xbox360Fragment = 15;
    public static final int ATTCH_Remap_xbox1Fragment = 16;
    public static final int ATTCH_Remap_ps4Fragment = 17;
    public static final int ATTCH_Remap_ps3Fragment = 18;
    public static final int ATTCH_Remap_switchFragment = 19;


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_page, container, false);
    }

    /**
     * Runs after onCreateView, so getView() already returns the inflated layout here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        connect_status_text = (TextView) getView().findViewById(R.id.connect_status_text);
        connect_status_text.setOnClickListener(connect_status_text_Listener);

        connect_bt_id_text = (TextView) getView().findViewById(R.id.connect_bt_id_text);
        // Shows Global.myDeviceID, which the disconnect listener sets to an empty string.
        connect_bt_id_text.setText("ID :" + Global.myDeviceID);

        main_page_fw_ver_text = (TextView) getView().findViewById(R.id.main_page_fw_ver_text);
        main_page_fw_ver_text.setText(getString(R.string.fw_ver) + Global.nowFwVersion);

        fw_updata_box_image = (ImageView) getView().findViewById(R.id.fw_updata_box_image);
        fw_updata_box_image.setOnClickListener(fw_updata_box_image_Listener);

        fun_setting_box_image = (ImageView) getView().findViewById(R.id.fun_setting_box_image);
        fun_setting_box_image.setOnClickListener(fun_setting_box_image_Listener);

        remap_box_image = (ImageView) getView().findViewById(R.id.remap_box_image);
        remap_box_image.setOnClickListener(remap_box_image_Listener);

        remap_box_arror_image = (ImageView) getView().findViewById(R.id.remap_box_arror_image);

        remap_box_title_text = (TextView) getView().findViewById(R.id.remap_box_title_text);

        map_name_text = (TextView) getView().findViewById(R.id.map_name_text);
        map_name_text.setText("");

        // Modes 1, 3, 8 and 9 are the ones OsModeSet_1Fragment sets for PS4, PS3, Xbox 360 and
        // Xbox One. For them the remap tile and its labels are made fully transparent, and the
        // tile is disabled so it takes no taps even though its listener stays attached. Example:
        // iMode 8 hides the tile, while iMode 2 leaves it visible and a tap opens the PS4 remap
        // screen.
        if(Global.cConfig.iMode == 1 || Global.cConfig.iMode == 3 || Global.cConfig.iMode == 8 || Global.cConfig.iMode == 9)
        {
            remap_box_image.setAlpha(0);
            remap_box_arror_image.setAlpha(0);
            remap_box_title_text.setAlpha(0);
            map_name_text.setAlpha(0);
            remap_box_image.setEnabled(false);
        }

        load_config_box_image = (ImageView) getView().findViewById(R.id.load_config_box_image);
        load_config_box_image.setOnClickListener(load_config_box_image_Listener);

        main_about_image = (ImageView) getView().findViewById(R.id.main_about_image);
        main_about_image.setOnClickListener(main_about_image_Listener);


        // The disconnect listener uses preferences, so it depends on this assignment having run.
        preferences = Global.getSharedPreferences(getActivity());

        connect_status_image = (ImageView)getView().findViewById(R.id.connect_status_image);

        load_config_name_text = (TextView) getView().findViewById(R.id.load_config_name_text);
        load_config_name_text.setText("");

    }

    /**
     * Tap on the status text disconnects. The UI switches to offline first, and bDoDisconnect is
     * raised before the activity's status runnable is stopped. Then the known MAC list and the
     * saved device ID are cleared both in Global and in preferences. Only after that is the
     * Bluetooth link dropped and the permission check run again.
     */
    View.OnClickListener connect_status_text_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //disconnect
            connect_status_text.setText(getText(R.string.offline));
            connect_status_image.setImageResource(R.drawable.ras_icon_offline);
            Global.bDoDisconnect = true;
            ((MainActivity)getActivity()).StopdeviceStatusRunnable();
            Global.macAddressList.clear();
            SharedPreferences.Editor editor = preferences.edit();
            Global.myDeviceID = "";
            // apply() writes the empty ID asynchronously; the in-memory Global.myDeviceID is
            // already cleared on the line above.
            editor.putString("LAST_CONNECT_ID", "").apply();
            ((MainActivity)getActivity()).DisConnectBTDevice();
            ((MainActivity)getActivity()).CheckPERMISSION();
        }
    };

    /**
     * Opens the config selection screen in place of this page; the replace destroys this page's
     * view, so onDestroyView ends any firmware list polling.
     */
    View.OnClickListener load_config_box_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //配置選擇
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            LoadConfigFragment loadConfigFragment = new LoadConfigFragment();
            Global.iAttchFragmentIndex = ATTCH_LoadConfigFragment;
            transaction.replace(R.id.main_framelayout, loadConfigFragment, "loadConfigFragment");
            transaction.commit();
        }
    };

    View.OnClickListener remap_box_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Modes 2, 4, 5, 6 and 7 open a remap screen in landscape and set iLoopType 2 on the
            // activity. They also point Global.setConfig at the same object as Global.cConfig, so
            // edits made through setConfig change cConfig too. Any other mode sets iLoopType 1 and
            // replaces this page with a fresh main page, and that includes the hidden-tile modes.
            switch (Global.cConfig.iMode) {
                default:
                    // No remap screen for this mode: reload the main page
                    ((MainActivity) getActivity()).iLoopType = 1;
                    MainPageFragment mainPageFragment = new MainPageFragment();
                    Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
                    transaction.replace(R.id.main_framelayout, mainPageFragment, "mainPageFragment");
                    transaction.commit();
                    break;
                case 2:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ((MainActivity) getActivity()).iLoopType = 2;
                    Global.setConfig = Global.cConfig;
                    Remap_ps4Fragment remap_ps4Fragment = new Remap_ps4Fragment();
                    Global.iAttchFragmentIndex = ATTCH_Remap_ps4Fragment;
                    transaction.replace(R.id.main_framelayout, remap_ps4Fragment, "remap_ps4Fragment");
                    transaction.commit();
                    break;
                case 4:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ((MainActivity) getActivity()).iLoopType = 2;
                    Global.setConfig = Global.cConfig;
                    Remap_ps3Fragment remap_ps3Fragment = new Remap_ps3Fragment();
                    Global.iAttchFragmentIndex = ATTCH_Remap_ps3Fragment;
                    transaction.replace(R.id.main_framelayout, remap_ps3Fragment, "remap_ps3Fragment");
                    transaction.commit();
                    break;
                case 5:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ((MainActivity) getActivity()).iLoopType = 2;
                    Global.setConfig = Global.cConfig;
                    Remap_xbox1Fragment remap_xbox1Fragment = new Remap_xbox1Fragment();
                    Global.iAttchFragmentIndex = ATTCH_Remap_xbox1Fragment;
                    transaction.replace(R.id.main_framelayout, remap_xbox1Fragment, "remap_xbox1Fragment");
                    transaction.commit();
                    break;
                case 6:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ((MainActivity) getActivity()).iLoopType = 2;
                    Global.setConfig = Global.cConfig;
                    Remap_xbox360Fragment remap_xbox360Fragment = new Remap_xbox360Fragment();
                    Global.iAttchFragmentIndex = ATTCH_Remap_xbox360Fragment;

                    // Only the Xbox 360 screen receives arguments: Remap_Style as the string "0",
                    // not as an int.
                    Bundle sendBundle = new Bundle();//傳遞參數
                    sendBundle.putString("Remap_Style","0");
                    remap_xbox360Fragment.setArguments(sendBundle);

                    transaction.replace(R.id.main_framelayout, remap_xbox360Fragment, "remap_xbox360Fragment");
                    transaction.commit();
                    break;
                case 7:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ((MainActivity) getActivity()).iLoopType = 2;
                    Global.setConfig = Global.cConfig;
                    Remap_switchFragment remap_switchFragment = new Remap_switchFragment();
                    Global.iAttchFragmentIndex = ATTCH_Remap_switchFragment;
                    transaction.replace(R.id.main_framelayout, remap_switchFragment, "remap_switchFragment");
                    transaction.commit();
                    break;
            }
        }
    };

    /**
     * Function settings go through the activity's DoLoadConfig rather than through a fragment swap
     * here.
     */
    View.OnClickListener fun_setting_box_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).DoLoadConfig();
        }
    };

    View.OnClickListener fw_updata_box_image_Listener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //読取FW版本
            ((MainActivity)getActivity()).DoGetFWEdition();
        }
    };

    /**
     * Both download flags are reset first, so the poll below cannot see a result left over from an
     * earlier run. The poll treats Global.fwListDownloadDone and Global.fwList as the download's
     * result.
     */
    void fwListDownload(){
        Global.fwListDownloadDone = false;
        Global.fwListDownloadError = false;
        // The loading dialog stays up until the poll ends or onDestroyView dismisses it.
        Global.ProgressDialogForLoading(getContext(), getString(R.string.firmware_list_download));
        // An exception while creating or starting the task is only printed. Polling still runs
        // and, with the done flag still false, ends in the no-version path after the full wait.
        try {
            FwListDownloader fwListDownloader = new FwListDownloader();
            fwListDownloader.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The first run comes as soon as the handler reaches it; checkCount lives in this runnable
        // instance, so each call of fwListDownload counts from zero.
        handler.post(new Runnable() {
            int checkCount = 0;
            public void run() {
                // checkCount is raised before the test. Runs 1 to 7 repost after 1000 ms while the
                // flag is false, so if the download never finishes, run 8 falls through about 7 s
                // after the first. A done flag seen on any run ends the poll at once.
                if(++checkCount <= 7 && !Global.fwListDownloadDone) {
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(this);
                    Global.DismissProgressDialogForLoading();

                    // A finished download with an empty list takes the same path as a timeout.
                    if(Global.fwListDownloadDone && Global.fwList.size() > 0) {
                        String[] fwArray = Global.fwList.toArray(new String[Global.fwList.size()]);
                        String[] displayFwArray = new String[fwArray.length];

                            for (int a = 0; a < fwArray.length; a++) {
                                // Takes the text before the first comma of each entry.
                                // GetNewFwVersion is overwritten on every pass, so it ends up
                                // holding the last entry's field: for entries "12,a" and "15,b" it
                                // becomes the about_new_ver text followed by 15.
                                String category = fwArray[a].split(",")[0];

                                Global.GetNewFwVersion = getString(R.string.about_new_ver) + category;
                            }

                    } else {//連遠端伺服器失敗
                        Global.GetNewFwVersion = getString(R.string.about_no_ver);
                    }

                    // The About screen opens on both success and failure, up to about 7 s after
                    // the click; onDestroyView stops the polling when the page goes first. The app
                    // may be in the background by then, so the state may already be saved.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    AboutFragment aboutFragment = new AboutFragment();
                    Global.iAttchFragmentIndex = ATTCH_AboutFragment;
                    transaction.replace(R.id.main_framelayout, aboutFragment, "aboutFragment");
                    // commitAllowingStateLoss lets the swap go through even after the activity has
                    // saved its state, where a plain commit would throw an IllegalStateException.
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Leaving the page stops the firmware list polling of the about icon and closes its dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending runnable and message, which is how a poll still
        // waiting for its next second gets cancelled.
        handler.removeCallbacksAndMessages(null);
        Global.DismissProgressDialogForLoading();
    }


    View.OnClickListener main_fwupdate_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).DoGetFWEdition();
        }
    };

    View.OnClickListener main_funsetting_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).DoLoadConfig();
        }
    };

    /**
     * Same transaction as load_config_box_image_Listener: it records ATTCH_LoadConfigFragment,
     * then replaces this page with the config selection screen.
     */
    View.OnClickListener main_loadconfig_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //配置選擇
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            LoadConfigFragment loadConfigFragment = new LoadConfigFragment();
            Global.iAttchFragmentIndex = ATTCH_LoadConfigFragment;
            transaction.replace(R.id.main_framelayout, loadConfigFragment, "loadConfigFragment");
            transaction.commit();
        }
    };



}
