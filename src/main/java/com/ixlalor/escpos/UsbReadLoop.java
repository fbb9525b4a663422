/*
 * Runs a read loop that pulls bulk-in packets from a UsbDeviceIo's endpoint into its buffer and
 * passes each read to the data listener, until the connection closes or its endpoints go away.
 */
package com.ixlalor.escpos;

public final class UsbReadLoop implements Runnable
{
	public final UsbDeviceIo usbConnection;

	public UsbReadLoop(UsbDeviceIo usbConnection)
	{
		this.usbConnection = usbConnection;
	}

	@Override
	public void run()
	{
		try
		{
			final int packetSize = usbConnection.inEndpoint.getMaxPacketSize();
			byte[] buffer = new byte[packetSize];

			while( usbConnection.isConnected() && usbConnection.hasEndpoints() )
			{
				// wait until the buffer has room for a complete packet
				if (usbConnection.buffer.free() < packetSize)
				{
					Thread.sleep(1);
				}
				else
				{
					try
					{
						// Reads at most one max-size packet with a 100 ms timeout; zero or
						// negative results, as on a timeout, just sleep 1 ms and try again.
						int bytes = usbConnection.connection.bulkTransfer(usbConnection.inEndpoint, buffer, buffer.length, 100);
						if( bytes > 0 )
						{
							usbConnection.buffer.write(buffer, 0, bytes);

							if (usbConnection.dataListener != null)
							{
								// The listener gets the same array the next read overwrites, so it
								// must copy any bytes it keeps.
								usbConnection.dataListener.onDataReceived(usbConnection, buffer, 0, bytes);
							}
						}
						else
						{
							Thread.sleep(1);
						}
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
