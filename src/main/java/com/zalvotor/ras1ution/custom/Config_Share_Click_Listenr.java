package com.zalvotor.ras1ution.custom;

/**
 * Receives the position stored in the holder when its row was bound.
 */
public interface Config_Share_Click_Listenr
{
    void onConfig_Share_ClickResponse(int position);
}
