/*
 * Edits the wheel rotation value Global.setConfig.iRotation, which is kept in 118..138 and shown
 * on a seek bar as an offset from 128 labelled -10..10. Values outside that range are reset to 128
 * before the bar and label are set. The set button saves 128 plus the bar's progress, marks the
 * config as modified and opens ConfigMainFragment with "ConfigModifyStatus" = "1". The back icon
 * opens it with "0" and leaves the value unchanged.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;
import com.warkiz.widget.IndicatorSeekBar;

public class SeerRangeSetFragment extends Fragment {
    /**
     * Screen index written to Global.iAttchFragmentIndex when ConfigMainFragment is opened.
     */
    public static final int ATTCH_ConfigMainFragment = 6;

    private IndicatorSeekBar seerrange_indicator;
    private TextView show_seer_value_text;
    /**
     * Labels indexed by progress + 10 for progress -10..10, e.g. progress -3 gives index 7, which
     * is "-3".
     */
    String[] SeerWheel={"-10","-9","-8","-7","-6","-5","-4","-3","-2","-1","0","1","2","3","4","5","6","7","8","9","10"};


    private Button seerrange_set_button;
    private ImageView seerrange_back_image;

    /**
     * Set by each button just before goback, which reads it to decide whether to save.
     */
    boolean bEdit = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_seer_range_set, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        seerrange_set_button = (Button) getView().findViewById(R.id.seerrange_set_button);
        seerrange_set_button.setOnClickListener(seerrange_set_button_Listener);

        seerrange_back_image = (ImageView) getView().findViewById(R.id.seerrange_back_image);
        seerrange_back_image.setOnClickListener(seerrange_back_image_Listener);

        seerrange_indicator = (IndicatorSeekBar) getView().findViewById(R.id.seerrange_indicator);

        // Keeps iRotation - 128 + 10 inside 0..20 for the SeerWheel lookups below, e.g. 140
        // becomes 128 and shows "0".
        if(Global.setConfig.iRotation<118){
            Global.setConfig.iRotation = 128;
        }
        if(Global.setConfig.iRotation>138){
            Global.setConfig.iRotation = 128;
        }

        // The bar shows the offset from 128, e.g. a stored value of 131 gives progress 3.
        seerrange_indicator.setProgress(Global.setConfig.iRotation - 128);
        seerrange_indicator.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                // show_seer_value_text is found only after this listener is registered.
                show_seer_value_text.setText(SeerWheel[progress+10]);
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        show_seer_value_text = (TextView) getView().findViewById(R.id.show_seer_value_text);
        // The initial label comes from the clamped stored value, not from the bar.
        show_seer_value_text.setText(SeerWheel[Global.setConfig.iRotation-128+10]);
    }

    View.OnClickListener seerrange_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bEdit = false;
            goback();
        }
    };

    View.OnClickListener seerrange_set_button_Listener = new View.OnClickListener()  {
        @Override
        public void onClick(View v) {
            bEdit = true;
            goback();
        }
    };

    /**
     * When bEdit is true the bar's progress is saved, e.g. progress -4 stores 124, and
     * Global.bConfigModify is set. Otherwise only "0" is passed and nothing is written.
     */
    public void goback() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;

        Bundle bundle = new Bundle();
        if(bEdit){
            Global.setConfig.iRotation = 128 + seerrange_indicator.getProgress();
            Global.bConfigModify = true;
            bundle.putString("ConfigModifyStatus", "1");
        }else{
            bundle.putString("ConfigModifyStatus", "0");
        }
        configMainFragment.setArguments(bundle);
        ft.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        ft.commit();
    }

    /**
     * Does the same steps as goback, but the edit flag comes from the parameter, which hides the
     * bEdit field.
     */
    void GoBackConfigMainFragment(boolean bEdit){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;

        Bundle bundle = new Bundle();
        if(bEdit){
            Global.setConfig.iRotation = 128 + seerrange_indicator.getProgress();
            Global.bConfigModify = true; //代表刚刚有编辑过了
            bundle.putString("ConfigModifyStatus", "1");
        }else{
            bundle.putString("ConfigModifyStatus", "0");
        }

        configMainFragment.setArguments(bundle);
        ft.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        ft.commit();
    }
}
