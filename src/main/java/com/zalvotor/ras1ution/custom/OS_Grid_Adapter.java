/*
 * Fills grid cells from OS_Select_Item entries using the view-holder pattern. A cell is inflated
 * and its views are looked up only when no recycled view is passed in; otherwise the holder stored
 * in the view's tag is reused. Each call then sets the label, the mode bitmap and, only for items
 * that show it, the info bitmap. Otherwise the info image is hidden with GONE.
 */
package com.zalvotor.ras1ution.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.R;

import java.util.ArrayList;

public class OS_Grid_Adapter extends ArrayAdapter<OS_Select_Item> {
    int layoutResourceId;
    Context context;
    ArrayList<OS_Select_Item> data = new ArrayList<OS_Select_Item>();
    public OS_Grid_Adapter(Context context, int layoutResourceId, ArrayList<OS_Select_Item> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder = null;
        if(row == null)
        {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();


            holder.nameLabel = (TextView)row.findViewById(R.id.os_grid_mode_text);
            holder.backgroundImage = (ImageView)row.findViewById(R.id.os_grid_background_image);
            holder.modeImage = (ImageView)row.findViewById(R.id.os_grid_mode_image);
            holder.infoImage = (ImageView)row.findViewById(R.id.os_grid_info_image);
            holder.showInfo = false;
            row.setTag(holder);
        }
        else
        {
            // The holder stored by setTag on first inflation.
            holder = (RecordHolder)row.getTag();
        }

        OS_Select_Item item = data.get(position);


        holder.nameLabel.setText(item.getNameLabel());
        holder.modeImage.setImageBitmap(item.getModeImage());
        holder.showInfo = item.isShowInfo();
        if(holder.showInfo) {

            holder.infoImage.setImageBitmap(item.getInfoImage());
            // 重複使用的 row 可能先前被隱藏
            holder.infoImage.setVisibility(View.VISIBLE);
        }

        else
        {
            // GONE also removes the image's space in the layout, and it undoes a VISIBLE left by
            // an earlier item on a reused row.
            holder.infoImage.setVisibility(View.GONE);
        }
        return row;
    }


    static class RecordHolder
    {
        ImageView backgroundImage;
        ImageView modeImage;
        ImageView infoImage;
        TextView nameLabel;
        boolean showInfo;

    }
}
