/*
 * Connected UDP client. doOpen binds a DatagramSocket, connects it to the destination, records the
 * bound address, sets socket and starts a UdpReceiveTask thread. write sends one datagram per
 * call, and doClose closes and clears the socket.
 */
package com.ixlalor.escpos;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class UdpClientIo extends BufferedStream {
    public DatagramSocket socket = null;
    public UdpClientIo(int rx_buffer_size){
        super();
        buffer.allocate(rx_buffer_size);
    }

    @Override
    public final boolean isConnected() {
        return socket != null;
    }
    /**
     * The range goes out as a single datagram, so len must fit in one UDP datagram. Returns len,
     * or -1 when unconnected or when send throws.
     */
    @Override
    public final int write(byte[] buffer, int offset, int len){
        try{
            if(isConnected()){
                final DatagramSocket socket = this.socket;
                // No address is given because a connected socket sends to its connected
                // destination.
                final DatagramPacket packet = new DatagramPacket(buffer, offset, len);
                socket.send(packet);
                final WriteListener writeListener = this.writeListener;
                if(writeListener != null) {
                    writeListener.onDataWritten(this, buffer, offset, len);
                }
                return len;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return -1;
    }
    @Override
    public final void doClose(){
        if(socket != null){
            try {
                socket.close();
            }catch(Throwable e){
                e.printStackTrace();
            }
            socket = null;
        }
    }
    @Override
    public final boolean doOpen(){
        DatagramSocket s = null;
        try{
            final UdpClientConnectionInfo info = (UdpClientConnectionInfo)this.getConnectionInfo();
            s = new DatagramSocket(new InetSocketAddress(info.localIp, info.localPort));
            // Connecting a datagram socket exchanges nothing with the peer. It fixes the send
            // destination and makes the socket accept datagrams only from that address.
            s.connect(new InetSocketAddress(info.destIp, info.destPort));
            info.boundLocalIp = s.getLocalAddress().getHostAddress();
            info.boundLocalPort = s.getLocalPort();
            this.socket = s;
            final UdpReceiveTask task = new UdpReceiveTask(this);
            final Thread thread = new Thread(task);
            thread.start();
        }catch(Throwable e){
            e.printStackTrace();
            // A socket that failed to connect is closed, so its local port is not held.
            if(s != null && s != socket){
                s.close();
            }
        }
        return isConnected();
    }
}
