/*
 * Closes a UsbDeviceIo when the system reports that its USB device was detached, matching the two
 * by device name so removals of other devices are ignored. Exceptions are printed and swallowed.
 */
package com.ixlalor.escpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbDetachReceiver extends BroadcastReceiver
{
	public final UsbDeviceIo connection;
	public UsbDetachReceiver(UsbDeviceIo connection)
	{
		this.connection = connection;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			// Any other broadcast delivered here is ignored.
			if (action.compareTo(UsbManager.ACTION_USB_DEVICE_DETACHED) == 0)
			{
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ((device != null) && (this.connection.device != null) && (device.getDeviceName().compareTo(this.connection.device.getDeviceName()) == 0))
				{
					this.connection.close();
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
