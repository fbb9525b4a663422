/*
 * Runs a receive loop that moves UDP datagrams from a client's socket into its ring buffer and
 * notifies its data listener, until the client reports it is disconnected.
 */
package com.ixlalor.escpos;

import java.net.DatagramPacket;

public final class UdpReceiveTask implements Runnable
{
    public UdpReceiveTask(UdpClientIo ssio_udp)
    {
        this.connection =ssio_udp;
    }

    public final void run()
    {
        try {
            byte[] recv_buffer=new byte[1500];

            while(this.connection.isConnected()) {
                boolean sleep_flag=false;

                // Receives only while a full 1500-byte datagram fits in the buffer; otherwise it
                // sleeps 1 ms and checks again.
                if(this.connection.buffer.free()>=recv_buffer.length) {
                    DatagramPacket packet=new DatagramPacket(recv_buffer, recv_buffer.length);
                    int recv_length;

                    try {
                        this.connection.socket.receive(packet);
                    } catch (Throwable ex) {
                        sleep_flag = true;
                        ex.printStackTrace();
                    }

                    if (!sleep_flag && (recv_length=packet.getLength()) > 0) {
                        this.connection.buffer.write(recv_buffer, 0, recv_length);

                        if(this.connection.dataListener!=null) {
                            // The listener gets the shared receive array, which the next datagram
                            // overwrites, so it must copy whatever it keeps.
                            this.connection.dataListener.onDataReceived(this.connection, recv_buffer, 0, recv_length);
                        }

                        // Skips the sleep after data so that back-to-back datagrams are read
                        // without delay.
                        continue;
                    }
                }

                Thread.sleep(1);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public final UdpClientIo connection;
}
