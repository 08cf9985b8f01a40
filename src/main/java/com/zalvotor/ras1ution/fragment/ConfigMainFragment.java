/*
 * Shows the current Global.setConfig values on a configuration page, opens sub-pages that each
 * edit one value, and saves the whole config to a text file. Each value row's click handler swaps
 * a setting fragment into main_framelayout and records that page's index in
 * Global.iAttchFragmentIndex. Those pages come back here with a ConfigModifyStatus argument.
 * Saving starts in the name dialog, which opens a progress dialog, stores sConfigName and calls
 * MainActivity.DoSaveConfig. SaveConfig writes the file under that name and closes the progress
 * dialog, and ShowSaveConfigError offers a retry. All settings live in the shared
 * Global.setConfig, which this page reads, resets and writes out.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.CustomDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigMainFragment extends Fragment {

    /**
     * File name chosen in the name dialog; SaveConfig and the retry path both rely on it already
     * holding the name the user typed.
     */
    String sConfigName = "";
    int iMode = 0 ;
    int iFeedBackPW = 0 ;
    int iRotation = 0 ;

    int iConfigModify = 0;

    /**
     * Display names indexed by iMode-1, so mode 1 shows "PS4 wheel". ModeNick holds the matching
     * folder names at the same indexes, so both arrays must keep the same order and length.
     */
    String ModeWheel[] = {"PS4 wheel", "PS4 controller", "PS3 wheel", "PS3 controller", "XBOX One controller","Xbox360 controller","Switch controller","XBox360 Wheel",  "XBOX One wheel"};
    String ModeNick[] = {"PS4wheel", "PS4controller", "PS3wheel", "PS3controller", "XBOXOnecontroller","Xbox360controller","Switchcontroller","XBox360Wheel",  "XBOXOnewheel"};
    /**
     * Indexed directly by iLanguage, so valid values are 0 to 2.
     */
    String LanguageWheel[] = {"English","Chinese","Japanese"};

    String SeerWheel[] = { "30%","40%","50%","60%","80%","100%","150%","200%","250%","300%","350%"};

    /**
     * Page codes written to Global.iAttchFragmentIndex before each fragment swap, so the shared
     * state records which page occupies main_framelayout.
     */
    public static final int ATTCH_MainPageFragment = 2;
    public static final int ATTCH_ForceFeedbackSetFragment = 7;
    public static final int ATTCH_SeerRangeSetFragment = 8;
    public static final int ATTCH_OsModeSet_1Fragment = 9;
    public static final int ATTCH_OsModeSet_2Fragment = 10;
    public static final int ATTCH_LanguageSetFragment = 11;
    public static final int ATTCH_DeadZoomSetFragment = 20;

    private Button set_config_default_button;
    private Button config_main_save_button;
    private ImageView config_main_back_image;

    private ImageView force_feedback_box_image;
    private ImageView steering_range_box_image;
    private ImageView os_mode_box_image;
    private ImageView language_box_image;
    private ImageView deadzoom_box_image;

    private TextView force_feedback_value_text;
    private TextView steering_value_text;
    private TextView os_value_text;
    private TextView language_value_text;
    private TextView deadzoom_value_text;

    private ProgressDialog progressDialog;

    public ConfigMainFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_main, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present and carry ConfigModifyStatus as a decimal string, such as
        // the "0" or "1" DeadzoneSetFragment passes. A missing bundle or a non-numeric string
        // throws here.
        iConfigModify =Integer.parseInt(getArguments().getString("ConfigModifyStatus"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        force_feedback_box_image = (ImageView) getView().findViewById(R.id.force_feedback_box_image);
        force_feedback_box_image.setOnClickListener(force_feedback_box_image_Listener);
        steering_range_box_image = (ImageView) getView().findViewById(R.id.steering_range_box_image);
        steering_range_box_image.setOnClickListener(steering_range_box_image_Listener);
        os_mode_box_image = (ImageView) getView().findViewById(R.id.os_mode_box_image);
        os_mode_box_image.setOnClickListener(os_mode_box_image_Listener);
        language_box_image = (ImageView) getView().findViewById(R.id.language_box_image);
        language_box_image.setOnClickListener(language_box_image_Listener);
        deadzoom_box_image = (ImageView) getView().findViewById(R.id.deadzoom_box_image);
        deadzoom_box_image.setOnClickListener(deadzoom_box_image_Listener);

        config_main_back_image = (ImageView)getView().findViewById(R.id.config_main_back_image);
        config_main_back_image .setOnClickListener(config_main_back_image_Listener);

        config_main_save_button = (Button)getView().findViewById(R.id.config_main_save_button);
        config_main_save_button .setOnClickListener(config_main_save_button_Listener);
        // The save button stays invisible and disabled until some setting page has set
        // Global.bConfigModify, or until the defaults are restored on this page.
        if (Global.bConfigModify == false)
        {
            config_main_save_button.setAlpha(0.0f);
            config_main_save_button.setEnabled(false);
        }

        set_config_default_button = (Button)getView().findViewById(R.id.set_config_default_button);
        set_config_default_button.setOnClickListener(set_config_default_button_Listener);

        force_feedback_value_text = (TextView) getView().findViewById(R.id.force_feedback_value_text);
        steering_value_text = (TextView) getView().findViewById(R.id.steering_value_text);
        os_value_text = (TextView) getView().findViewById(R.id.os_value_text);
        language_value_text = (TextView) getView().findViewById(R.id.language_value_text);
        deadzoom_value_text= (TextView) getView().findViewById(R.id.deadzoom_value_text);

        // Runs only after all five value text views are found above, because SetConfigValue writes
        // into each of them.
        SetConfigValue();

        ((MainActivity) getActivity()).CloseProgressDialog() ;

    }

    void SetConfigValue()
    {
        // Feedback, rotation and dead zone are stored with an offset of 128 and shown relative to
        // it. For example, a stored iFeedBackPW of 138 shows "10", and 128 shows "0".
        force_feedback_value_text.setText(Integer.toString(Global.setConfig.iFeedBackPW-128));
        steering_value_text.setText(Integer.toString(Global.setConfig.iRotation-128));
        // iMode is 1-based and must be 1 to 9. A stored 0 or anything above 9 throws an
        // ArrayIndexOutOfBoundsException here, as does an iLanguage outside 0 to 2 on the next
        // line.
        os_value_text.setText(ModeWheel[Global.setConfig.iMode -1]);
        language_value_text.setText(LanguageWheel[Global.setConfig.iLanguage]);
        deadzoom_value_text.setText(Integer.toString(Global.setConfig.iReserved1-128));
    }

    /** Configuration 页面恢复默认 **/
    View.OnClickListener set_config_default_button_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            ShowReSetDefaultAlg();
        }
    };

    /** Configuration 页面保存当前 **/
    View.OnClickListener config_main_save_button_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            ShowInputChangeNameAlg() ;
        }
    };

    /** Configuration 页面返回 **/
    View.OnClickListener config_main_back_image_Listener= new View.OnClickListener() {
        public void onClick(View v)
        {
            goback();
        }
    };
    /** 语言弹窗界面 **/
    View.OnClickListener language_box_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // Each row handler follows the same pattern: replace the content of main_framelayout
            // with a new setting fragment and a fixed tag, and record its page code first. The
            // setting page later rebuilds this fragment rather than popping back to it.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            LanguageSetFragment languageSetFragment = new LanguageSetFragment();
            Global.iAttchFragmentIndex =ATTCH_LanguageSetFragment;
            fragmentTransaction.replace(R.id.main_framelayout, languageSetFragment ,"languageSetFragment");
            fragmentTransaction.commit();
        }
    };
    /** os 弹窗界面 **/
    View.OnClickListener os_mode_box_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            OsModeSet_1Fragment osModeSet_1Fragment = new OsModeSet_1Fragment();
            Global.iAttchFragmentIndex =ATTCH_OsModeSet_1Fragment;
            fragmentTransaction.replace(R.id.main_framelayout, osModeSet_1Fragment ,"osModeSet_1Fragment");
            fragmentTransaction.commit();
        }
    };


    /** 方向盘转向 **/
    View.OnClickListener steering_range_box_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SeerRangeSetFragment seerRangeSetFragment = new SeerRangeSetFragment();
            Global.iAttchFragmentIndex =ATTCH_SeerRangeSetFragment;
            fragmentTransaction.replace(R.id.main_framelayout, seerRangeSetFragment ,"seerRangeSetFragment");
            fragmentTransaction.commit();
        }
    };


    /** 力回馈 进入配置 **/
    View.OnClickListener force_feedback_box_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ForceFeedbackSetFragment forceFeedbackSetFragment = new ForceFeedbackSetFragment();
            Global.iAttchFragmentIndex =ATTCH_ForceFeedbackSetFragment;
            fragmentTransaction.replace(R.id.main_framelayout, forceFeedbackSetFragment ,"forceFeedbackSetFragment");
            fragmentTransaction.commit();
        }
    };


    /** 死区 进入配置 **/
    View.OnClickListener deadzoom_box_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            DeadzoneSetFragment deadzoneSetFragment = new DeadzoneSetFragment();
            Global.iAttchFragmentIndex =ATTCH_DeadZoomSetFragment;
            fragmentTransaction.replace(R.id.main_framelayout, deadzoneSetFragment ,"deadzoneSetFragment");

            fragmentTransaction.commit();
        }
    };


    void ShowReSetDefaultAlg()
    {
        // The prompt layout is inflated separately and installed with setContentView further down,
        // so the listeners set on promptView's text views are the ones the shown dialog uses.
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_2_layout,null) ;
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_2_layout) ;

        TextView sPromptTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sPromptTitle.setText(R.string.set_config_default);
        TextView sPromptMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sPromptMessage.setText(R.string.set_config_default_hint);
        TextView sPromptCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sPromptCheck1.setText(R.string.cancel);
        TextView sPromptCheck2 = (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sPromptCheck2.setText(R.string.check);


        sPromptCheck1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                alertD.dismiss();
            }
        });

        sPromptCheck2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {

                // Restoring defaults changes Global.setConfig right away, before any save. The
                // save button is then shown and enabled, and the rows are redrawn so they match
                // the reset values.
                Global.Set_setConfig_Fun_to_Default();
                iConfigModify=1;
                config_main_save_button.setAlpha(1.0f);
                config_main_save_button.setEnabled(true);
                SetConfigValue();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    /**
     * Writes Global.setConfig to filesDir/Config/<ModeNick>/<sConfigName>.txt. sConfigName must
     * already be set by the name dialog. A name with a folder separator or a failed write shows
     * the save error instead of the success notice.
     */
    public void  SaveConfig()
    {
        // The folder is derived from the mode. For example, iMode 3 with the name "Track A" gives
        // filesDir/Config/PS3wheel/Track A.txt. The same iMode 1 to 9 range as in SetConfigValue
        // applies here.
        File folder = new File(getActivity().getFilesDir() +"/Config/"+ModeNick[Global.setConfig.iMode -1]);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(getActivity().getFilesDir() +"/Config/"+ModeNick[Global.setConfig.iMode -1] +"/"+ sConfigName+ ".txt");
        // A name with a folder separator would leave the mode folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }
        // Any error from createNewFile is ignored. If the file still cannot be opened, the
        // FileWriter below throws and the error dialog is shown.
        if(!file.exists()){
            try {
                file.createNewFile();
            }catch (Exception e){

            }
        }

        // The file is one line of 37 comma-separated integers in this exact order. Mode, feedback,
        // rotation and language come first, then the reserved values, then the remap values.
        // Reordering these lines changes the file format.
        try (FileWriter fileWri = new FileWriter(file)) {
            fileWri.append(Integer.toString(Global.setConfig.iMode)+",");
            fileWri.append(Integer.toString(Global.setConfig.iFeedBackPW)+",");
            fileWri.append(Integer.toString(Global.setConfig.iRotation)+",");
            fileWri.append(Integer.toString(Global.setConfig.iLanguage)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReserved1)+",");
            fileWri.append(Integer.toString(Global. setConfig.iReserved2)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReserved3)+",");
            fileWri.append(Integer.toString(Global. setConfig.iReserved4)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReserved5)+",");
            fileWri.append(Integer.toString(Global. setConfig.iReserved6)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapUp)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapDown)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapLeft)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapRight)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapSquare)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapX)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapCircle)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapTriangle)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapGas)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapL1)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapR1)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapL2)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapR2)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapSelect)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapStart)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapL3)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapR3)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapBreak)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapEnter)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapRCR)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapRCF)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapMinus)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapPlus)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapReserved)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapGearPlus)+",");
            fileWri.append(Integer.toString(Global.setConfig.iReMapGearMinus)+",");
            // The last value has no trailing comma.
            fileWri.append(Integer.toString(Global.setConfig.iReMapClutch));

            fileWri.flush();
            fileWri.close();

        } catch (IOException e) {
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }

        //写文件结束
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        // LoadConfigName also prefills the name dialog, so the next save offers the name that was
        // just used.
        Global.SaveConfigName = sConfigName;
        Global.LoadConfigName = sConfigName;
        ShowSaveOKAlg();

    }

    void ShowSaveOKAlg()
    {
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_3_layout,null) ;
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_3_layout) ;

        TextView sPromptTitle = (TextView)promptView.findViewById(R.id.custom_dialog_3_title_text);
        sPromptTitle.setText(R.string.file_save);
        TextView sPromptCheck = (TextView)promptView.findViewById(R.id.custom_dialog_3_check_ttext);
        sPromptCheck.setText(R.string.check);

        sPromptCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Confirming the success notice leaves this page for the main page, as the back
                // arrow does.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                MainPageFragment mainPageFragment = new MainPageFragment();
                Global.iAttchFragmentIndex =ATTCH_MainPageFragment;
                fragmentTransaction.replace(R.id.main_framelayout, mainPageFragment ,"mainPageFragment");
                fragmentTransaction.commit();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    public void ShowSaveConfigError()
    {
        // Closes the progress dialog opened by the name dialog before showing the error, so the
        // two dialogs are not stacked.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.custom_dialog_2_layout) ;

        TextView sPromptTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sPromptTitle.setText( getString(R.string.Prompt));
        TextView sPromptMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sPromptMessage.setText( getString(R.string.saveconfig_fail));
        final TextView sPromptCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sPromptCheck1.setText( getString(R.string.Exit));
        final TextView sPromptCheck2 = (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sPromptCheck2.setText( getString(R.string.Retry));


        sPromptCheck1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                alertD.dismiss();
            }
        });

        // Retry issues the same DoSaveConfig call as the name dialog, with sConfigName unchanged
        // from the failed attempt.
        sPromptCheck2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                (( MainActivity)getActivity() ).DoSaveConfig( Global.setConfig.iMode, Global.setConfig.iFeedBackPW,  Global.setConfig.iRotation,  Global.setConfig.iLanguage,  Global.setConfig.iReserved1) ;
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    void ShowInputChangeNameAlg()
    {
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.input_config_name_2_layout,null) ;
        final CustomDialog alertD = new CustomDialog(getContext(), R.layout.input_config_name_2_layout) ;
        final TextView input_name_2_save_button = (TextView)promptView.findViewById(R.id.input_name_2_save_button);
        final TextView input_name_2_cancel_button = (TextView)promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText)promptView.findViewById(R.id.input_name_2_editText);

        // Prefilled with the last loaded or saved name, so saving again without editing overwrites
        // that file in the current mode's folder.
        input_name_2_editText.setText(Global.LoadConfigName);

        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String tempSN = input_name_2_editText.getText().toString();
                if(tempSN == null) {
                    tempSN = "";
                }
                    // An empty name does nothing and leaves the dialog open. Only a non-empty name
                    // starts a save.
                    if ( tempSN.compareTo("") !=0)
                    {
                        // The progress dialog is indeterminate and cannot be cancelled by the
                        // user. It stays up until SaveConfig or ShowSaveConfigError dismisses it.
                        progressDialog = ProgressDialog.show(getContext(), getString(R.string.save), getString(R.string.wait), true, false);
                        // sConfigName is set before DoSaveConfig is called, so the save uses the
                        // name just typed.
                        sConfigName =tempSN;
                        (( MainActivity)getActivity() ).DoSaveConfig( Global.setConfig.iMode, Global.setConfig.iFeedBackPW,  Global.setConfig.iRotation,  Global.setConfig.iLanguage,  Global.setConfig.iReserved1) ;
                        alertD.dismiss();
                    }
            }
        });

        input_name_2_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    /**
     * Leaves the page without saving. Changes already made to Global.setConfig stay in memory but
     * are not written to a file.
     */
    public void goback()
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex =ATTCH_MainPageFragment;
        fragmentTransaction.replace(R.id.main_framelayout, mainPageFragment ,"mainPageFragment");
        fragmentTransaction.commit();
    }
}
