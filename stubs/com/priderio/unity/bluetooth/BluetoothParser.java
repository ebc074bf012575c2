package com.priderio.unity.bluetooth;

/**
 * Stand-in for the Bluetooth bike link (a device, not rebuilt): no bike is connected, so no event
 * brings data.
 */
public class BluetoothParser {

	public static int notifyEventWrapper(int event, int data) {
		return 0;
	}
}
