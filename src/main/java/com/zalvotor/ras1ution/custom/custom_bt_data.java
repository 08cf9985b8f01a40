/*
 * Holds one device's MAC address string for a row of the device list.
 */
package com.zalvotor.ras1ution.custom;

public class custom_bt_data {
    public String bt_mac_id;

    public custom_bt_data(String sbt_mac_id)
    {
        bt_mac_id = sbt_mac_id;
    }
}
