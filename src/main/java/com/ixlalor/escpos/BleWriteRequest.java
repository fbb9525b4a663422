package com.ixlalor.escpos;

import java.util.UUID;

public final class BleWriteRequest extends DataPacket
{
	public byte[] data;
	public UUID uuid;

	public BleWriteRequest(byte[] data, UUID uuid)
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
