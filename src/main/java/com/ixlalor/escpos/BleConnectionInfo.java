/*
 * Holds the adapter, device address and retry time limit that BleClientConnection.doOpen reads
 * when opening a link; toString prints all three fields.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;

public final class BleConnectionInfo extends ConnectionInfo
{

	public BluetoothAdapter bluetoothAdapter = null;
	public String deviceAddress = null;
	public int connectTimeoutMs;

	@Override 
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SSBluetoothLeClientIOConnectionInfo{");
		sb.append("bluetooth_adapter=");
		sb.append(bluetoothAdapter);
		sb.append(", device_address=");
		sb.append('\'');
		sb.append(deviceAddress);
		sb.append('\'');
		sb.append(", connect_timeout_ms=");
		sb.append(connectTimeoutMs);
		sb.append('}');

		return sb.toString();
	}
}
