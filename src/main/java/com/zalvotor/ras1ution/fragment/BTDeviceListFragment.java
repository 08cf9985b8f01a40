/*
 * Lists the MAC addresses collected in Global.macAddressList and lets the user pick one to connect
 * to. In onActivityCreated the current addresses are copied into custom_bt_data items behind a
 * custom_bt_list_adapter, so later changes to Global.macAddressList do not show until the adapter
 * is rebuilt. Picking a row stores its address in Global.myDeviceID and asks MainActivity to
 * connect to it. The re-search button clears the shared address list, has MainActivity check
 * permissions, sets Global.iAttchFragmentIndex to 0 and removes this fragment.
 */
package com.zalvotor.ras1ution.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.MainActivity;
import com.zalvotor.ras1ution.R;
import com.zalvotor.ras1ution.custom.custom_bt_data;
import com.zalvotor.ras1ution.custom.custom_bt_list_adapter;

import java.util.ArrayList;
import java.util.List;

public class BTDeviceListFragment extends Fragment {

    private final boolean USE_LIST     = true;
    private final String BLE_KEYWORD   = "AvantCom";
    private ListView btDevice_listview = null;

    private ImageView bt_reSearch_image = null;
    private ImageView bt_help_image     = null;

    private ArrayAdapter<String> btdeviceListadapter = null;
    private SharedPreferences preferences = null;
    ProgressDialog progressDialog;

    private List<custom_bt_data> Custom_bt_data;
    private custom_bt_list_adapter Custom_bt_list_adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_btdevice_list, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = Global.getSharedPreferences(getActivity());
        btDevice_listview = (ListView) getView().findViewById(R.id.btDevice_listview);
        // The ListView must be found before this call, because the adapter and click listener are
        // set on it.
        SetBtDeviceListAdapter();
        bt_reSearch_image = (ImageView) getView().findViewById(R.id.bt_reSearch_image);
        bt_reSearch_image.setOnClickListener(bt_reSearch_image_Listener);
        bt_help_image = (ImageView) getView().findViewById(R.id.bt_help_image);
        // Alpha 0 makes the help image fully transparent, but it still takes its place in the
        // layout.
        bt_help_image.setAlpha(0);


    }

    View.OnClickListener bt_reSearch_image_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //重新搜尋前先清空已找到的裝置，避免資料重複
            Global.macAddressList.clear();
            ((MainActivity) getActivity()).CheckPERMISSION();
            Global.iAttchFragmentIndex = 0;

            // Removal is committed asynchronously, so this listener returns before the fragment is
            // detached.
            getFragmentManager().beginTransaction().remove(BTDeviceListFragment.this).commit();
        }
    };

    private AdapterView.OnItemClickListener onBtDeviceListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The host activity must be a MainActivity, otherwise the cast on the next line throws
            // ClassCastException; both lines read the same row, so the stored ID matches the
            // address being connected.
            Global.myDeviceID = Custom_bt_list_adapter.getItem(position).bt_mac_id;
            ((MainActivity) getActivity()).ConnectBTDevice(Custom_bt_list_adapter.getItem(position).bt_mac_id);

        }
    };

    void SetBtDeviceListAdapter() {
        // A new list is made on each call, so rebuilding never leaves duplicates from an earlier
        // build.
        Custom_bt_data = new ArrayList<>();

        // With no addresses the adapter still gets an empty list, and the ListView shows no rows
        // instead of failing.
        if(!Global.macAddressList.isEmpty())
        {
            int iCount = Global.macAddressList.size();
            for(int i=0;i<iCount;i++)
            {
                Custom_bt_data.add(new custom_bt_data(Global.macAddressList.get(i)));
            }

        }

        // The adapter is backed by this list, so the item click handler reads addresses straight
        // from it by position.
        Custom_bt_list_adapter = new custom_bt_list_adapter(getContext(),  R.layout.custom_bt_list_layout , Custom_bt_data);
        btDevice_listview.setAdapter(Custom_bt_list_adapter);
        btDevice_listview.setOnItemClickListener(onBtDeviceListClickListener);



    }
}
