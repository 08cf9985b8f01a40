/*
 * Holds the views of one config list row and forwards taps on its extra and share images to click
 * listeners. The adapter sets both listeners and iPosition in onBindViewHolder. The click handlers
 * read iPosition when a tap happens, so a reused holder reports the row it was most recently bound
 * to.
 */
package com.zalvotor.ras1ution.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotor.ras1ution.R;

//定義每筆資料的 ViewHolder class (包含所有每筆資料的U I)
public class Config_List_Item_Holder extends RecyclerView.ViewHolder
{

    public TextView ConfigName;
    public TextView ConfigOS;
    public ImageView ConfigOSImage;
    public ImageView ConfigExtraImage;
    public ImageView config_background_image;
    public ImageView ConfigShareImage;

    /**
     * Set by the adapter on each bind and passed to the click listeners.
     */
    public int iPosition;
    private Config_List_Click_Listenr config_List_Click_Listenr;
    private Config_Share_Click_Listenr config_Share_Click_Listenr;

    public void setConfig_List_Click_Listenr(Config_List_Click_Listenr Lconfig_List_Click_Listenr)
    {
        config_List_Click_Listenr = Lconfig_List_Click_Listenr;
    }
    public void setConfig_Share_Click_Listenr(Config_Share_Click_Listenr Lconfig_Share_Click_Listenr)
    {
        config_Share_Click_Listenr = Lconfig_Share_Click_Listenr;
    }
    public Config_List_Item_Holder(View itemView) {
        super(itemView);

        ConfigName = (TextView) itemView.findViewById(R.id.config_name_text);
        ConfigOS = (TextView) itemView.findViewById(R.id.config_os_text);
        ConfigOSImage = (ImageView) itemView.findViewById(R.id.config_os_image);
        ConfigExtraImage = (ImageView) itemView.findViewById(R.id.config_extra_image);
        config_background_image = (ImageView) itemView.findViewById(R.id.config_background_image);

        ConfigExtraImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener set, the tap is ignored.
                if(config_List_Click_Listenr != null)
                {
                    config_List_Click_Listenr.onConfig_List_ClickResponse(iPosition);
                }
            }
        });
        // Looked up as config_share_image2.
        ConfigShareImage = (ImageView) itemView.findViewById(R.id.config_share_image2);

        ConfigShareImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(config_Share_Click_Listenr != null)
                {
                    config_Share_Click_Listenr.onConfig_Share_ClickResponse(iPosition);
                }
            }
        });

    }
}
