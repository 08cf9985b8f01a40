/*
 * Binds a list of custom_bt_data entries to rows, each a LinearLayout wrapping the inflated row
 * layout, and shows the entry's MAC address in its bt_mac_id_text view.
 */
package com.zalvotor.ras1ution.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotor.ras1ution.R;

import java.util.List;

public class custom_bt_list_adapter extends ArrayAdapter<custom_bt_data> {

    int resource;
    List<custom_bt_data> itemList;
    public custom_bt_list_adapter(Context context, int resource, List<custom_bt_data>items) {
        super(context, resource, items);

        this.resource = resource;
        this.itemList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        custom_bt_data Custom_bt_data = getItem(position);
        LinearLayout contactsView;

        // A new row inflates the layout into a fresh LinearLayout with attachToRoot true, so the
        // layout becomes its child; a recycled convertView is reused and must be a LinearLayout
        // for the cast below.
        if(convertView == null) {
            contactsView = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, contactsView, true);
        }  else {
            contactsView = (LinearLayout) convertView;
        }

        // The row layout given as resource must contain a TextView with this id, otherwise
        // findViewById returns null and setText throws.
        TextView bt_mac_id_text    = (TextView) contactsView.findViewById(R.id.bt_mac_id_text);
        bt_mac_id_text.setText(Custom_bt_data.bt_mac_id);

        return contactsView;

    }


}
