/*
 * Lets the user pick a controller mode, a language, a force-feedback level and a steering-range
 * offset, starting from Global.cConfig, and save them under a name. The save button opens a name
 * dialog. Its OK button copies the controls into the fields, shows a progress dialog and posts
 * SAVE_CONFIG to a handler that passes those fields to MainActivity.DoSaveConfig. SaveConfig
 * writes mode, feedback and rotation to a text file named after the config and returns to
 * MainPageFragment. On failure, ShowSaveConfigError offers a retry that posts the same message
 * with the same field values.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.CustomDialog;
import com.zalvotor.ras1ution.custom.ResponseOnTouch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 */
public class FunSettingFragment extends Fragment implements ResponseOnTouch {

    /**
     * Written to Global.iAttchFragmentIndex whenever this screen is replaced by MainPageFragment.
     */
    public final static int ATTCH_MainPageFragment=2;
    /**
     * Message code posted to the handler to start a save.
     */
    public static final int SAVE_CONFIG=1;

    private ImageView fun_setting_back_imageview;
    private Button    fun_setting_save_button;

    private NumberPicker mode_numberPicker ;
    private NumberPicker language_numberPicker ;
    private TextView force_feedback_value_textview;
    private SeekBar   force_feedback_seekBar;
    private TextView steering_range_value_textView;
    private SeekBar steering_range_seekBar;

    private ProgressDialog progressDialog;

    /**
     * Values captured when the name dialog's OK is pressed. The handler and SaveConfig read them,
     * so a retry resends exactly what was captured rather than re-reading the controls.
     */
    String sConfigName="";
    int iMode=0;
    int iFeedBackPW=0;
    int iRotation=0;
    int iLanguage=0;
    int iDeadZoom=0;

    public FunSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fun_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fun_setting_back_imageview = (ImageView) getView().findViewById(R.id.fun_setting_back_imageview);
        fun_setting_back_imageview.setOnClickListener(fun_setting_back_imageview_Listener);

        fun_setting_save_button = (Button) getView().findViewById(R.id.fun_setting_save_button);
        fun_setting_save_button.setOnClickListener(fun_setting_save_button_Listener);

        mode_numberPicker = (NumberPicker) getView().findViewById(R.id.mode_numberPicker);
        mode_numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mode_numberPicker.setMinValue(0);
        // Picker indexes 0..7 map onto the eight ModeWheel labels.
        mode_numberPicker.setMaxValue(ModeWheel.length-1);
        mode_numberPicker.setDisplayedValues(ModeWheel);
        // The stored mode 1..8 shows as picker index 0..7, which the OK button saves as index + 1.
        mode_numberPicker.setValue( Global.cConfig.iMode - 1 );

        language_numberPicker= (NumberPicker) getView().findViewById(R.id.language_numberPicker);
        language_numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        language_numberPicker.setMinValue(0);
        language_numberPicker.setMaxValue( LanguageWheel.length-1 );
        // The language picker does not start from the saved config. With six labels it opens at
        // index 3, "Chinese", which the OK button turns into language number 1 unless the user
        // moves it.
        language_numberPicker.setValue(LanguageWheel.length/2);
        language_numberPicker.setDisplayedValues(LanguageWheel);

        force_feedback_value_textview=(TextView) getView().findViewById(R.id.force_feedback_value_textview);
        force_feedback_seekBar=(SeekBar) getView().findViewById(R.id.force_feedback_seekBar);
        // The force-feedback label shows progress minus 5, so a stored 7 reads as "2" and 0 reads
        // as "-5".
        force_feedback_seekBar.setProgress( Global.cConfig.iFeedBackPW );
        force_feedback_value_textview.setText(Integer.toString( Global.cConfig.iFeedBackPW-5 ));
        force_feedback_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same offset as the initial label, e.g. progress 3 shows "-2".
                int iValue=progress-5;
                force_feedback_value_textview.setText(Integer.toString(iValue));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        steering_range_value_textView=(TextView) getView().findViewById(R.id.steering_range_value_textView);
        steering_range_seekBar=(SeekBar) getView().findViewById(R.id.steering_range_seekBar);
        // The initial label is the stored rotation minus 5, e.g. 8 shows "3".
        steering_range_seekBar.setProgress( Global.cConfig.iRotation);
        steering_range_value_textView.setText(Integer.toString( Global.cConfig.iRotation-5 ));

        steering_range_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                String sValue="";

                // Progress 0..10 maps to the signed labels -5..+5, with "0" at 5; any other
                // progress leaves the label empty.
                switch (progress) {
                    case 0 : sValue="-5";
                        break;
                    case 1 : sValue="-4";
                        break;
                    case 2 : sValue="-3";
                        break;
                    case 3 : sValue="-2";
                        break;
                    case 4 : sValue="-1";
                        break;
                    case 5 : sValue="0";
                        break;
                    case 6 : sValue="+1";
                        break;
                    case 7 : sValue="+2";
                        break;
                    case 8 : sValue="+3";
                        break;
                    case 9: sValue="+4";
                        break;
                    case 10: sValue="+5";
                        break;
                }

                steering_range_value_textView.setText(sValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Labels for the mode picker; index i here is saved as mode i + 1.
     */
    String[] ModeWheel={"PS4 wheel","PS4 controller","PS3 wheel","PS3 controller","XBOX One controller","Xbox360 controller","Switch controller","XBox 360 Wheel"};

    /**
     * Each language appears twice, so two picker positions map to the same saved number.
     */
    String[] LanguageWheel={"Chinese","English","Japanese","Chinese","English","Japanese"};

    View.OnClickListener fun_setting_back_imageview_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves without saving: nothing from the controls is copied into the fields or into
            // Global.cConfig.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MainPageFragment mFragment = new MainPageFragment();

            Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
            fragmentTransaction.replace(R.id.main_framelayout, mFragment,"mainPageFragment");
            fragmentTransaction.commit();
        }
    };

    View.OnClickListener fun_setting_save_button_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowInputChangeNameAlg();
        }
    };

    /**
     * Built with no Looper argument, so it delivers on the thread that creates the fragment,
     * normally the main thread. The save therefore starts only after the OK handler has finished,
     * including its dismiss of the name dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_CONFIG: {
                    ((MainActivity) getActivity()).DoSaveConfig(iMode,iFeedBackPW,iRotation,iLanguage,iDeadZoom);
                }
                break;
            }
        }
    };


    /**
     * The listeners are bound to views inside promptView, which is set as the dialog's content
     * just before show, so these are the buttons the user taps.
     */
    void ShowInputChangeNameAlg() {

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        final View promptView = layoutInflater.inflate(R.layout.input_config_name_layout, null);

        final CustomDialog alertD = new CustomDialog( getContext() ,  R.layout.input_config_name_layout);

        Button ok_button=(Button) promptView.findViewById(R.id.inputsn_ok_button);
        ImageView cancel_image=(ImageView) promptView.findViewById(R.id.inputsn_cancel_image);
        TextView view = (TextView) promptView.findViewById(R.id.Inputsn_title_text);
        final EditText sn_edittext = (EditText) promptView.findViewById(R.id.inputsn_edittext);

        ok_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        TextView error_text = (TextView) promptView.findViewById(R.id.inputsn_error_text);

                        String tempSN = sn_edittext.getText().toString();

                        if(tempSN==null) tempSN="";

                        // An empty name only writes the error text, and the dialog stays open for
                        // another try.
                        if(tempSN.compareTo("")==0) {
                            error_text.setText( getString(R.string.need_config_name) );
                        } else {
                            // Not cancelable by the user; in this class it is dismissed by
                            // SaveConfig on success or by ShowSaveConfigError.
                            progressDialog= ProgressDialog.show(getContext(),getString(R.string.save),getString(R.string.wait), true,false);

                            sConfigName=tempSN;
                            iMode= mode_numberPicker.getValue() + 1;
                            // Raw seek bar progress is stored, not the offset shown in the labels,
                            // e.g. a label of "+2" stores 7.
                            iFeedBackPW= force_feedback_seekBar.getProgress();
                            iRotation= steering_range_seekBar.getProgress();
                            // The picked name is saved as the device's language number, in the
                            // order English, Chinese, Japanese that the other screens use.
                            iLanguage= Arrays.asList("English", "Chinese", "Japanese").indexOf(LanguageWheel[language_numberPicker.getValue()]);

                            Message m = new Message();
                            m.what = SAVE_CONFIG;
                            handler.sendMessage(m);

                            alertD.dismiss();
                        }
                    }
                });

        cancel_image.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        alertD.dismiss();
                    }
                });


        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Dismisses any progress dialog before offering Retry or Exit. setCancelable(false) means the
     * alert closes only through one of those buttons.
     */
    public void ShowSaveConfigError() {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        new AlertDialog.Builder( getContext() )
                .setTitle( getString(R.string.Prompt) )
                .setMessage( getString(R.string.saveconfig_fail) )
                .setPositiveButton( getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Retry re-posts SAVE_CONFIG with the field values from the last OK,
                        // without reopening the name dialog.
                        progressDialog= ProgressDialog.show(getContext(),getString(R.string.save),getString(R.string.wait), true,false);

                        Message m = new Message();
                        m.what = SAVE_CONFIG;
                        handler.sendMessage(m);

                    }
                })
                .setNegativeButton( getString(R.string.Exit) , new DialogInterface.OnClickListener() {
                    // Exit only closes the alert, leaving the user on this screen with the
                    // controls as they are.
                    public void onClick(DialogInterface dialog, int whichButton){

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Saves into a Config folder under the app's private files directory, created on first use.
     * The file name is the config name plus ".txt".
     */
    public void SaveConfig() {

        String root = getActivity().getFilesDir() +"/Config";

        File fileDir = new File(root);
        if( !fileDir.exists() ) fileDir.mkdirs();

        String sFilePath = root + "/" + sConfigName + ".txt";
        File file = new File(sFilePath);
        // A name with a folder separator would leave the Config folder, so it is a failed save.
        if (sConfigName.contains(File.separator)) {
            ShowSaveConfigError();
            return;
        }

        // A failure here is ignored; if the file cannot be opened, FileWriter throws below and the
        // error dialog shows.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {

            }
        }

        // FileWriter without append truncates, so saving under an existing name overwrites it. The
        // content is "mode,feedback,rotation" with no newline, e.g. mode 3, feedback 7 and
        // rotation 5 give "3,7,5". The language is not written.
        try (FileWriter fw=new FileWriter(file)) {
            fw.append( Integer.toString(iMode) + ",");
            fw.append( Integer.toString(iFeedBackPW) + ",");
            fw.append( Integer.toString(iRotation) );

            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            ShowSaveConfigError();
            return;
        }

        // Reached only after a successful write, after which the screen returns to
        // MainPageFragment; the failure paths return earlier and stay here.
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MainPageFragment mFragment = new MainPageFragment();

        Global.iAttchFragmentIndex=ATTCH_MainPageFragment;
        fragmentTransaction.replace(R.id.main_framelayout, mFragment,"mainPageFragment");
        fragmentTransaction.commit();
    }


    /**
     * The touch callback has no effect on this screen.
     */
    @Override
    public void onTouchResponse(int volume) {

    }
}
