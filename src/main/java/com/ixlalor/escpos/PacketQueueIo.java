/*
 * Channel base holding a FIFO of received packets that pollPacket hands out oldest first, or null
 * when none are queued.
 */
package com.ixlalor.escpos;

import java.util.List;
import java.util.Vector;

public abstract class PacketQueueIo extends AbstractIoChannel implements Connection, Transport {
    public PacketListener packetListener = null;
    public ResponseCallback sessionListener = null;
    protected final List<DataPacket> pendingPackets = new Vector<DataPacket>();

    public PacketQueueIo(){
        super();
    }

    public DataPacket pollPacket(){
        try{
            if(!pendingPackets.isEmpty()) {
                // A concurrent poll can empty the list between isEmpty and remove; the catch then
                // turns that into null.
                return pendingPackets.remove(0);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return null;
    }
}
