/*
 * Runs a Bluetooth LE GATT client as a packet transport on top of PacketQueueIo. connect stores a
 * BleConnectionInfo and opens the base class; doOpen retries connectGatt, which connects, waits
 * for the link, discovers services and asks for a larger MTU, and keeps the resulting
 * BluetoothGatt in gatt. sendRequest looks up the packet's characteristic and hands its bytes to
 * writeData, which sends them in MTU-sized chunks and waits for each write to complete. The
 * volatile state fields are polled by sleep loops here, and those waits end before their time
 * limits only when another thread, such as the GattCallback built with this object, changes them.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleClientConnection extends PacketQueueIo
{
	public GattListener gattListener;
	/**
	 * A zero timestamp means the matching event has not arrived since this class last reset it;
	 * volatile makes values written by another thread visible to the polling loops.
	 */
	public volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	public volatile long connectedTimestamp = 0;
	public volatile long servicesTimestamp = 0;
	/**
	 * Starts at 23, the default BLE ATT MTU, so writeData sends 20-byte chunks until a larger
	 * value is stored here.
	 */
	public volatile int mtuSize = 23;
	public volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
	public volatile long writeCompleteTimestamp = 0;

	public BluetoothGatt gatt = null;
	public GattCallback gattCallback = null;

	public BleClientConnection(int mode)
	{
		initGattCallback();
	}

	/**
	 * Returns the base class's pendingPackets list itself, so changes made through it act on the
	 * live queue.
	 */
	public static List getPacketQueue(BleClientConnection connection)
	{
		return connection.pendingPackets;
	}

	@Override
	public final boolean isConnected()
	{
		// True once doOpen has stored a BluetoothGatt, even if the link has since dropped;
		// isStateConnected checks the reported link state instead.
		return (gatt != null);
	}

	public final List<BluetoothGattCharacteristic> getCharacteristics()
	{
		// Collects the characteristics of every discovered service; before API 18, or when the
		// lookup throws, the list comes back empty.
		List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				for (BluetoothGattService service : gatt.getServices())
				{
					characteristics.addAll(service.getCharacteristics());
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return characteristics;
	}

	public final BluetoothGatt connectGatt(BluetoothAdapter bluetooth_adapter, BluetoothDevice device)
	{
		// This local shadows the gatt field, which is set only when doOpen stores the returned
		// value, so isConnected stays false for the whole handshake.
		BluetoothGatt gatt = null;

		try
		{
			// Clearing these first lets the wait below tell a fresh state report from one left by
			// an earlier attempt.
			connectedTimestamp = 0;
			connectionState = BluetoothProfile.STATE_DISCONNECTED;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				final int transport = BluetoothDevice.TRANSPORT_LE;
				gatt = device.connectGatt(null, false, gattCallback, transport);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				gatt = device.connectGatt(null, false, gattCallback);
			}
			else
			{
				throw new Exception("BluetoothGatt Requires API 18");
			}

			//Wait until the connection state change is reported
			try
			{
				final long timeout_ms = 5000;
				final long time_begin = System.currentTimeMillis();

				// Polls every millisecond for up to 5 s until connectedTimestamp becomes non-zero,
				// and also stops if the adapter is switched off.
				while (bluetooth_adapter.isEnabled() && connectedTimestamp == 0)
				{
					if (System.currentTimeMillis() - time_begin > timeout_ms)
						break;

					Thread.sleep(1);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			//Discover services and wait for the result
			{
				// A timeout and a report other than STATE_CONNECTED both end here, and the catch
				// below tears the attempt down.
				if (connectionState != BluetoothProfile.STATE_CONNECTED)
				{
					throw new Exception("waitConnectionStateConnected failed");
				}

				Thread.sleep(100);

				// Reset before discoverServices so only a result of this request can end the wait.
				servicesTimestamp = 0;

				if (gatt.discoverServices())
				{
					try
					{
						final long timeout_ms = 3000;
						final long time_begin = System.currentTimeMillis();

						// Waits up to 3 s for servicesTimestamp to be set, leaving early if the
						// adapter is turned off or the link drops.
						while (bluetooth_adapter.isEnabled() && isStateConnected() && servicesTimestamp == 0)
						{
							if (System.currentTimeMillis() - time_begin > timeout_ms)
								break;

							Thread.sleep(1);
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}

				// Success is judged by the service list itself, so a discovery whose wait timed
				// out but whose list is already filled still passes.
				if (gatt.getServices().isEmpty())
				{
					throw new Exception("BluetoothGatt not found services");
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// The MTU request is not awaited, so writes that start before mtuSize is updated
				// still use the smaller chunk size.
				gatt.requestMtu(517);
			}

			return gatt;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		// Failure path: disconnect, wait up to 1 s for the state to leave STATE_CONNECTED, then
		// close the half-open client; the null result makes doOpen retry.
		if (gatt != null) try {
			gatt.disconnect();
			try
			{
				final long timeout_ms = 1000;
				final long time_begin = System.currentTimeMillis();

				while (System.currentTimeMillis() - time_begin < timeout_ms)
				{
					if (connectionState != BluetoothProfile.STATE_CONNECTED)
					{
						break;
					}

					Thread.sleep(1);
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
			gatt.close();
		}
			catch (Throwable e) 
		    {
				e.printStackTrace();
			}

		return null;
	}

	/**
	 * Returns the first characteristic with this UUID across the discovered services in their
	 * listed order; null if none matches, before API 18, or when the lookup throws.
	 */
	public final BluetoothGattCharacteristic findCharacteristic(UUID uuid)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				for (BluetoothGattService service : gatt.getServices())
				{
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
					if (characteristic != null)
					{
						return characteristic;
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public final boolean isStateConnected()
	{
		return (connectionState == BluetoothProfile.STATE_CONNECTED);
	}

	/**
	 * Succeeds only when gatt exists, the link is connected, API 18 is available, local
	 * notification is enabled and the descriptor write is queued; every other case, including a
	 * characteristic without that descriptor, returns false.
	 */
	public final boolean enableNotification(BluetoothGattCharacteristic characteristic)
	{
		try
		{
			if (!isConnected())
			{
				
			}
			else if (!isStateConnected())
			{
				
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				
			}
			else if (!gatt.setCharacteristicNotification(characteristic, true))
			{
				
			}
			else
			{
				// Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what makes the remote
				// device send notifications; setCharacteristicNotification alone only acts on the
				// local side.
				UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
				if (descriptor != null)
				{
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					return gatt.writeDescriptor(descriptor);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public final boolean writeData(BluetoothGattCharacteristic characteristic, byte[] data)
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				
			}
			else
			{
				// The default write type is acknowledged, so each chunk gets the completion report
				// that the wait below depends on.
				if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
				{
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}

				int write_offset = 0;
				// Each chunk leaves 3 bytes of the MTU for the ATT header: with mtuSize 23 a
				// 45-byte array goes out as 20, 20 and 5 bytes. mtuSize is read once, so a change
				// during the call has no effect on it.
				int write_len_max = (mtuSize - 3);

				// Empty data skips the loop and counts as sent, since 0 equals data.length.
				while(isConnected() && isStateConnected() && write_offset < data.length)
				{
					int write_len = Math.min(data.length - write_offset, write_len_max);
					final byte[] data_part = Arrays.copyOfRange(data, write_offset, write_offset + write_len );

					characteristic.setValue(data_part);
					// Cleared before each write so only this chunk's completion can end the wait.
					writeCompleteTimestamp = 0;

					boolean success = false;
					
					if (!gatt.writeCharacteristic(characteristic))
					{
						
					}
					else
					{
						try
						{
							// This wait has no time limit; it ends on the completion report or
							// when either connection check fails, and in the latter case success
							// stays false.
							while(isConnected() && isStateConnected())
							{
								if (writeCompleteTimestamp != 0)
								{
									if (writeStatus == BluetoothGatt.GATT_SUCCESS)
									{
										success = true;
									}

									break;
								}

								Thread.sleep(1);
							}
						}
						catch(Throwable e)
						{
							e.printStackTrace();
						}
					}

					if (!success)
					{
						log("SSBluetooth", "writeCharacteristic failed");
						break;
					}

					write_offset += write_len;
				}

				// True only when every byte was acknowledged; a failed chunk stops the loop with
				// write_offset short of the length.
				return (write_offset == data.length);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();

			log("SSBluetooth", e.toString());
		}

		return false;
	}

	public final boolean sendRequest(DataPacket packet)
	{
		try
		{
			if (!isConnected())
			{
				
			}
			else if (!isStateConnected())
			{
				
			}
			else
			{
				// Any packet type other than BleDataPacket throws on this cast, which is caught
				// and gives false; on success the request packet itself is reported to
				// sessionListener.onResponse.
				final BleDataPacket ble_request = (BleDataPacket)packet;

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					
				}
				else if (!writeData(findCharacteristic(ble_request.uuid), ble_request.data))
				{
					
				}
				else
				{
					if (sessionListener != null)
					{
						sessionListener.onResponse(this, packet);
					}

					return true;
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Always uses the default adapter; the settings are stored before open() so doOpen can read
	 * them back through getConnectionInfo.
	 */
	public final boolean connect(String device_address, int connect_timeout_ms)
	{
		BleConnectionInfo ble_connection_info = new BleConnectionInfo();

			ble_connection_info.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			ble_connection_info.deviceAddress = device_address;
			ble_connection_info.connectTimeoutMs = connect_timeout_ms;

		setConnectionInfo(ble_connection_info);

		return open();
	}

	@Override
	public final boolean doOpen()
	{
		try
		{
			BleConnectionInfo connection_info = (BleConnectionInfo)getConnectionInfo();
			BluetoothAdapter bluetooth_adapter = connection_info.bluetoothAdapter;

			final String device_address = connection_info.deviceAddress;
			final BluetoothDevice device = bluetooth_adapter.getRemoteDevice(device_address);
			final int timeout_ms = connection_info.connectTimeoutMs;
			final long time_begin = System.currentTimeMillis();

			// Retries connectGatt every 100 ms until one succeeds, the adapter is off, or
			// timeout_ms has passed. The time is checked only after an attempt, so at least one
			// always runs, and since one attempt can wait several seconds on its own the total can
			// exceed timeout_ms.
			while(true)
			{
				gatt = connectGatt(bluetooth_adapter, device);

				if (isConnected())
				{
					break; //success
				}

				if (!bluetooth_adapter.isEnabled())
				{
					break; //failed
				}

				if (System.currentTimeMillis() - time_begin > timeout_ms)
				{
					break; //failed
				}

				Thread.sleep(100);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return isConnected();
	}

	@Override
	public final void doClose()
	{
		// Same teardown as the failure path in connectGatt; the field is cleared even if
		// disconnect or close throws, and below API 18 it is cleared without either call.
		if (gatt != null)
		{
			try
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					
				}
				else
				{
					gatt.disconnect();

					try
					{
						final long timeout_ms = 1000;
						final long time_begin = System.currentTimeMillis();

						while (System.currentTimeMillis() - time_begin < timeout_ms)
						{
							if (connectionState != BluetoothProfile.STATE_CONNECTED)
							{
								break;
							}

							Thread.sleep(1);
						}
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
					gatt.close();
				}
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}

			gatt = null;
		}
	}

	public final void initGattCallback()
	{
		// Below API 18 gattCallback stays null.
		if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2))
		{
			gattCallback = new GattCallback(this);
		}
	}
}
