/*
 * Lists two languages and returns to the configuration page. Tapping a row stores its index in
 * Global.setConfig.iLanguage, marks the config modified, and passes "ConfigModifyStatus" "1" to a
 * new ConfigMainFragment. The back image returns with "0" and leaves the language unchanged. Both
 * paths replace main_framelayout and record ATTCH_ConfigMainFragment in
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.R;

public class LanguageSetFragment extends Fragment {

    private ListView language_set_listview;
    private ArrayAdapter<String> Languageadapter;
    private ImageView language_set_back_image;

    /**
     * Written to Global.iAttchFragmentIndex when this page hands control back to the configuration
     * page.
     */
    public static final int ATTCH_ConfigMainFragment = 0x00000006;
    /**
     * Set by each listener just before goback, which reads it to choose the status passed back.
     */
    boolean bEdit = false;
    /**
     * The array order fixes the stored value: row 0 "English" stores 0 and row 1 "Chinese" stores
     * 1.
     */
    String [] LanguageWheel = {"English", "Chinese"};

    private AdapterView.OnItemClickListener language_set_listview_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position matches the LanguageWheel index because the adapter is filled from it
            // in order.
            Global.setConfig.iLanguage = position;
            bEdit = true;
            goback();
        }
    };

    View.OnClickListener language_set_back_image_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reset explicitly so a back tap reports no change even after an earlier edit set the
            // flag.
            bEdit = false;
            goback();
        }
    };

    //**********************************************************************************************************************************************//
    //*------Override Function------*//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_set, container, false);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        language_set_back_image = (ImageView)getView().findViewById(R.id.language_set_back_image);
        language_set_back_image.setOnClickListener(language_set_back_image_Listener);
        Languageadapter = new ArrayAdapter<String>(getContext(), R.layout.language_set_list_layout);
        for (int i = 0; i<LanguageWheel.length; i++) {
            Languageadapter.add(LanguageWheel[i]);
        }
        language_set_listview = (ListView) getView().findViewById(R.id.language_set_listview);
        language_set_listview.setAdapter(Languageadapter);
        language_set_listview.setOnItemClickListener(language_set_listview_listener);
    }

    //**********************************************************************************************************************************************//
    //*------Self Function------*//
    public void goback() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Bundle bundle = new Bundle();
        // The status travels as the string "1" or "0". Global.bConfigModify is only ever set to
        // true here, so a back tap leaves whatever value it already had.
        if (bEdit) {
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify = true;
        }
        else {
            bundle.putString("ConfigModifyStatus", "0");
        }
        configMainFragment.setArguments(bundle);
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
        transaction.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        transaction.commit();
    }
    /**
     * Same navigation as goback, but the parameter shadows the bEdit field, so the caller's
     * argument alone decides the status.
     */
    void GoBackConfigMainFragment(boolean bEdit) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ConfigMainFragment configMainFragment = new ConfigMainFragment();
        Bundle bundle = new Bundle();
        if (bEdit) {
            bundle.putString("ConfigModifyStatus", "1");
            Global.bConfigModify = true;
        }
        else {
            bundle.putString("ConfigModifyStatus", "0");
        }
        configMainFragment.setArguments(bundle);
        Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
        transaction.replace(R.id.main_framelayout, configMainFragment, "configMainFragment");
        transaction.commit();
    }

}
