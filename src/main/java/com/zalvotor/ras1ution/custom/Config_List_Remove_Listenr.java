package com.zalvotor.ras1ution.custom;

/**
 * Gets the swiped position; the adapter does not remove the item itself.
 */
public interface Config_List_Remove_Listenr
{
    void onConfig_List_Remove_ListenrResponse(int position);
}
