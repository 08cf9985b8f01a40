/*
 * Lets the user pick a dead-zone value on a seek bar and then rebuilds ConfigMainFragment. The
 * value lives in Global.setConfig.iReserved1 as 128 plus the bar's progress, so stored values 128
 * to 148 map to progress 0 to 20. Confirming writes the value, sets Global.bConfigModify and
 * passes ConfigModifyStatus "1". The back arrow passes "0" and keeps the stored value as it stood
 * after the range check.
 */
package com.zalvotor.ras1ution.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;
import com.warkiz.widget.IndicatorSeekBar;

public class DeadzoneSetFragment extends Fragment {

    /**
     * Page code recorded in Global.iAttchFragmentIndex when returning to the configuration page.
     */
    public static final int ATTCH_ConfigMainFragment = 6;


    private Button deadzoom_set_button;
    private ImageView deadzoom_back_image;
    private IndicatorSeekBar deadzoom_indicator;

    /**
     * Decides in goback whether the seek bar value is stored and whether the return is reported as
     * a modification.
     */
    boolean bEdit = false;
    public DeadzoneSetFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deadzone_set, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deadzoom_set_button = (Button) getView().findViewById(R.id.deadzoom_set_button);
        deadzoom_set_button.setOnClickListener(deadzoom_set_button_Listener);
        deadzoom_back_image = (ImageView) getView().findViewById(R.id.deadzoom_back_image);
        deadzoom_back_image.setOnClickListener(deadzoom_back_image_Listener);
        deadzoom_indicator= (IndicatorSeekBar) getView().findViewById(R.id.deadzoom_indicator);
        // 死区值超出范围时恢复为 128
        if ( Global.setConfig.iReserved1<128)
        {
            Global.setConfig.iReserved1=128;
        }
        if ( Global.setConfig.iReserved1>148)
        {
            Global.setConfig.iReserved1=128;
        }

        deadzoom_indicator.setProgress(Global.setConfig.iReserved1-128);
        // The seek bar callbacks do nothing; the value is read only when the set button is
        // pressed.
        deadzoom_indicator.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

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
    }

    View.OnClickListener deadzoom_set_button_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // Progress 5, for example, stores 133, which ConfigMainFragment then shows as "5".
            Global.setConfig.iReserved1 = deadzoom_indicator.getProgress() +128;
            bEdit=true;
            goback();
        }
    };


    View.OnClickListener deadzoom_back_image_Listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            bEdit=false;
            goback();
        }
    };

    public void goback()
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Bundle bundle = new Bundle();

        // When bEdit is set, the value is written again and Global.bConfigModify is set, which is
        // what makes ConfigMainFragment show its save button.
        if (bEdit == true)
        {
            Global.setConfig.iReserved1 = deadzoom_indicator.getProgress() +128;
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify = true;
        }
        else
        {
            bundle.putString("ConfigModifyStatus", "0");
        }

        configMainFragment.setArguments(bundle);
        Global.iAttchFragmentIndex =ATTCH_ConfigMainFragment;

        fragmentTransaction.replace(R.id.main_framelayout, configMainFragment ,"configMainFragment");
        fragmentTransaction.commit();
    }
}
