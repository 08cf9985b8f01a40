/*
 * Shows a list of Config_list_model rows in a RecyclerView. Each row gets a display name, a mode
 * label and icon chosen by OSIndex, and extra and share images shown or hidden by ExtraImageIndex.
 * Each row's model listeners are copied into its holder on bind. A swipe-dismiss is forwarded to
 * the remove listener; the adapter neither changes the list nor calls any notify method.
 */
package com.zalvotor.ras1ution.custom;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvotor.ras1ution.R;

import java.util.ArrayList;

//定義Adapter 繼承自 RecyclerView.Adapter
public class Config_List_RecyclerListAdapter extends RecyclerView.Adapter<Config_List_Item_Holder>

                                                         implements Config_Button_ItemTouchHelperAdapter
{

    ArrayList<Config_list_model> Config_List_recycler_item_data;
    /**
     * Parallel to iModeResource: the same OSIndex picks a label here and an icon there, so both
     * arrays need nine entries in matching order.
     */
    String[] ModeWheel = {"PS4 wheel","PS4 controller","PS3 wheel","PS3 controller","XBOX One controller","Xbox360 controller","Switch controller","XBox360 Wheel", "XBOX One wheel"};
    int[] iModeResource = {
                            R.drawable.ras_icon_steering_wheel_p4,
                            R.drawable.ras_icon_ps4,
                            R.drawable.ras_icon_steering_wheel_ps3,
                            R.drawable.ras_icon_ps3,
                            R.drawable.ras_icon_xboxone,
                            R.drawable.ras_icon_xbox360,
                            R.drawable.ras_icon_ns,
                            R.drawable.xbox,
                            R.drawable.xbox_x1_3x};
    /**
     * Receives positions of swiped-away rows. It stays null until it is set.
     */
    Config_List_Remove_Listenr config_List_Remove_Listenr;
    //建構子
    public Config_List_RecyclerListAdapter(ArrayList<Config_list_model> iTemList){
        super();
        Config_List_recycler_item_data=iTemList;
    }

    public void setConfig_List_Remove_ListenrListener(Config_List_Remove_Listenr Lconfig_List_Remove_Listenr){
        config_List_Remove_Listenr = Lconfig_List_Remove_Listenr;
    }

    //實做onCreateViewHolder方法，將R.layout.custom_config_list_layout
    //跟ViewGroup連結後生成為View，再將View傳入ViewHolder 的 Constructor
    @Override
    public Config_List_Item_Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_config_list_layout,parent,false);
        Config_List_Item_Holder holder=new Config_List_Item_Holder(view);
        return holder;
    }

    //實做onBindViewHolder方法，當綁訂ViewHolder顯示時觸發
    @Override
    public void onBindViewHolder(Config_List_Item_Holder holder, int position)
    {
        String sFileName = Config_List_recycler_item_data.get(position).ConfigName ;
        int iOSIndex = Config_List_recycler_item_data.get(position).OSIndex;
        int iExtraIndex = Config_List_recycler_item_data.get(position).ExtraImageIndex;

        // Removes the last four characters of the name, so names need at least four characters.
        sFileName = sFileName.substring(0,sFileName.length()-4);
        holder.ConfigName.setText(sFileName);
        // OSIndex must be between 0 and 8, or the array lookup throws.
        holder.ConfigOS.setText(ModeWheel[iOSIndex]);
        holder.ConfigOSImage.setImageResource(iModeResource[iOSIndex]);

        // An ExtraImageIndex of 0 makes both images fully transparent. They stay in the layout.
        if(iExtraIndex == 0)
        {
            holder.ConfigExtraImage.setAlpha(0);
            holder.ConfigShareImage.setAlpha(0);
        }
        else
        {
            // 重複使用的 ViewHolder 需恢復顯示
            holder.ConfigExtraImage.setAlpha(255);
            holder.ConfigShareImage.setAlpha(255);
        }
        // Must be set on every bind, because the click handlers use it to report a position.
        holder.iPosition = position;

        holder.setConfig_List_Click_Listenr(Config_List_recycler_item_data.get(position).config_List_Click_Listenr);
        holder.setConfig_Share_Click_Listenr(Config_List_recycler_item_data.get(position).config_Share_Click_Listenr);
    }

    //必須實作的getItemCount() 回傳RecyclerView 的單元數
    @Override
    public int getItemCount() {
        return Config_List_recycler_item_data.size();
    }


    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {

    }

    @Override
    public void onItemDissmiss(int position)
    {
        // Only reports the position. Any removal and refresh is left to the listener.
        if (config_List_Remove_Listenr != null)
        {
            config_List_Remove_Listenr.onConfig_List_Remove_ListenrResponse(position);
        }

    }
}
