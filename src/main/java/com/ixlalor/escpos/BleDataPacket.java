/*
 * Pairs a payload with the UUID of the GATT characteristic that sendRequest writes it to.
 */
package com.ixlalor.escpos;

import java.util.UUID;

public final class BleDataPacket extends DataPacket
{
	public byte[] data;
	public UUID uuid;

	public BleDataPacket(byte[] data, UUID uuid)
	{
		this.data = data;
		this.uuid = uuid;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}
}
