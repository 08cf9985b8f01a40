/*
 * Shows the about screen, filling one text view with the newest version value held in Global and
 * another with a label followed by the current version. Tapping the back image replaces this
 * fragment in main_framelayout with a new MainPageFragment and records that page in
 * Global.iAttchFragmentIndex.
 */
package com.zalvotor.ras1ution.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;

public class AboutFragment extends Fragment {

    /**
     * Value written to Global.iAttchFragmentIndex when returning to the main page.
     */
    public  static final  int ATTCH_MainPageFragment            = 2;

    private ImageView about_back_image;
    private TextView about_new_text  ;  //最新版本
    private TextView about_now_text  ;  //目前版本

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, since getView() only returns the
        // inflated layout after onCreateView has returned.
        about_back_image = (ImageView) getView().findViewById(R.id.about_back_image);
        about_back_image.setOnClickListener(about_back_image_Listener);

        about_new_text = (TextView) getView().findViewById(R.id.about_new_text);
        about_new_text.setText(Global.GetNewFwVersion);

        about_now_text = (TextView) getView().findViewById(R.id.about_now_text);
        about_now_text.setText(getString(R.string.about_now_ver)+Global.nowFwVersion);
    }
    View.OnClickListener about_back_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goback();
        }
    };

    public   void goback()  //回到主頁
    {
        // getActivity() must be attached here; a tap after the fragment is detached would leave it
        // null.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        MainPageFragment mainPageFragment = new MainPageFragment();
        Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
        transaction.replace(R.id.main_framelayout,mainPageFragment, "mainPageFragment");
        // commit() schedules the replace, so the main page appears on a later pass of the main
        // thread rather than inside this call.
        transaction.commit();


    }

}
