/*
 * Shows a screen with a search button. A tap clears Global.macAddressList, calls CheckPERMISSION
 * on the hosting MainActivity, sets Global.iAttchFragmentIndex to 0 and removes this fragment.
 */
package com.zalvotor.ras1ution.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;

public class ShowNoBleFragment extends Fragment {

    private Button no_ble_search_button;

    //--------UI回应事件-----------
    View.OnClickListener no_ble_search_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stored address list is emptied before CheckPERMISSION is called, so that call
            // starts with no entries.
            Global.macAddressList.clear();
            ((MainActivity)getActivity()).CheckPERMISSION();
            Global.iAttchFragmentIndex = 0;
            // This fragment removes itself through the manager that holds it rather than replacing
            // it, so nothing is put in its place by this code.
            getFragmentManager().beginTransaction().remove(ShowNoBleFragment.this).commit();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_no_ble, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button is looked up in onActivityCreated because getView() returns the layout only
        // after onCreateView has run.
        no_ble_search_button = (Button) getView().findViewById(R.id.no_ble_search_button);
        no_ble_search_button.setOnClickListener(no_ble_search_button_Listener);

    }
}
