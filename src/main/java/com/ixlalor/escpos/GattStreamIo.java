/*
 * Adapts a packet-based BLE connection to a byte write and a buffered read. Each write becomes one
 * BleDataPacket addressed to writeUuid, and each read refills the ring buffer from at most one
 * queued packet.
 */
package com.ixlalor.escpos;

import java.util.Arrays;
import java.util.UUID;

/**
 * BLE connection used as a byte stream. write sends bytes as a write request, and read drains
 * received packets through a 4096-byte ring buffer.
 */
public class GattStreamIo extends BleClientConnection implements ByteWriter {
    public UUID writeUuid = null;
    public final RingBuffer buffer = new RingBuffer();

    public GattStreamIo(int maxPacketNum) {
        super(maxPacketNum);
        buffer.allocate(4096);
    }

    @Override
    public int write(byte[] buffer, int offset, int len) {
        try {
            if(writeUuid != null){
                // Only the offset to offset+len slice is copied into a new array, so the packet
                // holds exactly len bytes.
                final byte[] buffer_data = Arrays.copyOfRange(buffer, offset, offset + len);
                final boolean ok = sendRequest(new BleDataPacket(buffer_data, writeUuid));
                if(ok){
                    return len;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return -1;
    }

    public int read(byte[] buffer, int offset, int len) {
        try {
            // A new packet is pulled only once earlier data is fully consumed, which keeps bytes
            // in order. With nothing queued, this read returns 0.
            if(this.buffer.isEmpty()) {
                final DataPacket pkt = pollPacket();
                if(pkt != null){
                    final byte[] data = pkt.getData();
                    if(data != null){
                        this.buffer.write(data, 0, data.length);
                    }
                }
            }
            final int read_len = this.buffer.read(buffer, offset, len);
            return read_len;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return -1;
    }
}
