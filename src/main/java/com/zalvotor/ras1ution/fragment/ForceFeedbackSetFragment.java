/*
 * Lets the user adjust the force-feedback level kept in Global.setConfig.iFeedBackPW with a
 * slider, then returns to ConfigMainFragment. The stored value appears on the slider as an offset
 * from 128. Only the set button writes a new value back, and the back image leaves it as it was.
 * Either way a new ConfigMainFragment is attached whose "ConfigModifyStatus" argument is "1" after
 * a set and "0" after a back.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class ForceFeedbackSetFragment extends Fragment {

    /**
     * Value written to Global.iAttchFragmentIndex when this screen hands over to
     * ConfigMainFragment.
     */
    public final static int ATTCH_ConfigMainFragment=6;

    /**
     * Chooses the return path in goback: true after the set button, false after the back image.
     */
    boolean bEdit=false;

    private Button      feedback_set_button;
    private ImageView   feedback_back_image;
    private IndicatorSeekBar feedback_indicator;

    public ForceFeedbackSetFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_force_feedback_set, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        feedback_set_button = (Button) getView().findViewById(R.id.feedback_set_button);
        feedback_set_button.setOnClickListener(feedback_set_button_Listener);

        feedback_back_image = (ImageView) getView().findViewById(R.id.feedback_back_image);
        feedback_back_image.setOnClickListener(feedback_back_image_Listener);

        feedback_indicator = (IndicatorSeekBar) getView().findViewById(R.id.feedback_indicator);

        // A stored value outside 118..138 is reset to 128, so the slider starts at an offset
        // between -10 and 10. For example, 131 gives progress 3, and 150 is reset and gives
        // progress 0.
        if(Global.setConfig.iFeedBackPW<118)
            Global.setConfig.iFeedBackPW=128;
        if(Global.setConfig.iFeedBackPW>138)
            Global.setConfig.iFeedBackPW=128;

        feedback_indicator.setProgress( Global.setConfig.iFeedBackPW-128 );

        // The callbacks do nothing, so dragging only moves the slider; the config changes when the
        // set button is pressed.
        feedback_indicator.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSectionChanged(IndicatorSeekBar indicatorSeekBar, int i, String s, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar, int i) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }

            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

            }
        });

    }

    View.OnClickListener feedback_set_button_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turns the offset back into the stored value, e.g. progress -4 gives 124, before
            // goback reads bEdit.
            Global.setConfig.iFeedBackPW=feedback_indicator.getProgress()+128;
            bEdit=true;
            goback();
        }
    };

    View.OnClickListener feedback_back_image_Listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bEdit=false;
            goback();
        }
    };

    /**
     * Works like goback, with the flag passed in. With true it writes the slider value to the
     * config and raises Global.bConfigModify; with false the config is left as it is.
     */
    void GoBackConfigMainFragment(boolean bEdit)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ConfigMainFragment mFragment = new ConfigMainFragment();
        Bundle bundle = new Bundle();

        if(bEdit==true) {
            Global.setConfig.iFeedBackPW=feedback_indicator.getProgress()+128;
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify=true;
        } else {
            bundle.putString("ConfigModifyStatus", "0");
        }

        mFragment.setArguments(bundle);

        Global.iAttchFragmentIndex=ATTCH_ConfigMainFragment;
        fragmentTransaction.replace(R.id.main_framelayout, mFragment,"configMainFragment");
        fragmentTransaction.commit();
    }

    public void goback() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ConfigMainFragment mFragment = new ConfigMainFragment();
        Bundle bundle = new Bundle();

        // After a set, the slider value is written again from the same progress and
        // Global.bConfigModify is raised, so ConfigMainFragment gets status "1". Otherwise the
        // config stays as it was and the status is "0".
        if(bEdit==true) {
            Global.bConfigModify=true;
            Global.setConfig.iFeedBackPW=feedback_indicator.getProgress()+128;
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify=true;
        } else {
            bundle.putString("ConfigModifyStatus", "0");
        }

        mFragment.setArguments(bundle);

        // Records the screen being attached before the replace transaction is committed.
        Global.iAttchFragmentIndex=ATTCH_ConfigMainFragment;
        fragmentTransaction.replace(R.id.main_framelayout, mFragment,"configMainFragment");
        fragmentTransaction.commit();
    }
}
