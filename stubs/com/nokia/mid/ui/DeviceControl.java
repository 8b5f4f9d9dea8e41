// Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, which only the phone has:
// there are no lights to set here, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
