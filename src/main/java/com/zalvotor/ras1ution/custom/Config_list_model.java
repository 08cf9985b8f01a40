/*
 * Holds the data for one config list row: its name, mode index, extra-image flag and listeners.
 */
package com.zalvotor.ras1ution.custom;

//使用於寫入到list 裡，DtaModel
public class Config_list_model {
    public String ConfigName = "";
    public int OSIndex = 0;
    public int ExtraImageIndex = 0;
    public Config_List_Click_Listenr config_List_Click_Listenr = null;
    public Config_Share_Click_Listenr config_Share_Click_Listenr = null;

    public Config_list_model(String sConfigName, int iOSIndex, int iExtraImageIndex, Config_List_Click_Listenr Lconfig_List_Click_Listenr)
    {
        ConfigName = sConfigName;
        OSIndex = iOSIndex;
        ExtraImageIndex = iExtraImageIndex;
        config_List_Click_Listenr = Lconfig_List_Click_Listenr;
    }

    public Config_list_model(String sConfigName, int iOSIndex, int iExtraImageIndex, Config_List_Click_Listenr Lconfig_List_Click_Listenr, Config_Share_Click_Listenr Lconfig_Share_Click_Listenr)
    {
        ConfigName = sConfigName;
        OSIndex = iOSIndex;
        ExtraImageIndex = iExtraImageIndex;
        config_List_Click_Listenr = Lconfig_List_Click_Listenr;
        config_Share_Click_Listenr = Lconfig_Share_Click_Listenr;
    }

    /**
     * Leaves OSIndex and ExtraImageIndex at 0 and the share listener at null, so the row shows the
     * first mode and hides the extra and share images.
     */
    public Config_list_model(String sConfigName, Config_List_Click_Listenr Lconfig_List_Click_Listenr)
    {
        ConfigName = sConfigName;
        config_List_Click_Listenr = Lconfig_List_Click_Listenr;
    }

}
