/*
 * Decodes a device status report, sent as hex text, into mouse, keyboard, controller and console
 * fields, and prints them one per line.
 */
package com.zalvotor.ras1ution.protocol;

public class DeviceStatus {
	
	/**
	 * Codes for the three-bit controller field; values 6 and 7 have no constant.
	 */
	public static final int CONTROLLER_NO_PLUGIN = 0;
	public static final int CONTROLLER_PS4 = 1;
	public static final int CONTROLLER_PS3 = 2;
	public static final int CONTROLLER_XBOX1 = 3;
	public static final int CONTROLLER_X360 = 4;
	public static final int CONTROLLER_SWITCH = 5;
	
	public int configHotKey = 0xFF;
	public int mouse = 0;
	public int keybord = 0;
	public int controller = 0;
	public int console = 0;
	
	// data is hex text: first byte is the status, second byte the config hotkey
	// status byte: mouse (bit 7), keybord (bit 6), controller (b5-b3), console (b2-b0)
	public static DeviceStatus parse (String data) {
		DeviceStatus ds = new DeviceStatus();
		// Data needs at least four characters, else substring throws; non-hex text makes parseInt
		// throw NumberFormatException.
		String status = data.substring(0, 2);
		String hotkey = data.substring(2,4);
		ds.mouse = (Integer.parseInt(status, 16) >> 7) & 0x01;
		ds.keybord = (Integer.parseInt(status, 16) >> 6) & 0x01;
		// Example: status "A9" (10101001) gives mouse 1, keybord 0, controller 5, console 1.
		ds.controller = (Integer.parseInt(status, 16) >> 3) & 0x07;
		ds.console = (Integer.parseInt(status, 16)) & 0x07;
		ds.configHotKey = Integer.parseInt(hotkey, 16);
		
		return ds;
	}
	
	public String toStr () {
		String str = "mouse: "+this.mouse+"\n"+
						"keybord: "+this.keybord+"\n"+
						"controller: "+this.controller+"\n"+
						"console: "+this.console+"\n"+
						"hotkey: "+this.configHotKey;
		return str;
	}
}
