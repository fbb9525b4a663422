/*
 * doOpen binds a fresh socket to the local address, connects with the configured timeout and
 * records the bound address and port in the TcpClientConnectionInfo. Only then does it set socket
 * and start a TcpReadTask thread. doClose closes the socket and nulls the streams, which stops the
 * reader.
 */
package com.ixlalor.escpos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client. write sends bytes to the peer, and a reader thread fills the inherited ring
 * buffer.
 */
public final class TcpClientIo extends BufferedStream {
    public Socket socket = null;
    public DataOutputStream outputStream = null;
    public DataInputStream inputStream = null;
    public TcpClientIo(int rx_buffer_size){
        super();
        buffer.allocate(rx_buffer_size);
    }

    @Override
    public final boolean isConnected() {
        return socket != null;
    }
    /**
     * Returns len after the stream write and the listener call, or -1 when not connected or when
     * the write throws.
     */
    @Override
    public final int write(byte[] buffer, int offset, int len){
        try{
            final DataOutputStream os = outputStream;
            if(os != null){
                os.write(buffer, offset, len);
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
        // Closing the socket makes a read blocked in TcpReadTask throw, and otherwise the nulled
        // inputStream stops its loop.
        if(socket != null){
            try {
                socket.close();
            }catch(Throwable e){
                e.printStackTrace();
            }
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }
    @Override
    public final boolean doOpen(){
        Socket s = null;
        try{
            final TcpClientConnectionInfo info = (TcpClientConnectionInfo)this.getConnectionInfo();
            s = new Socket();
            final InetSocketAddress local_addr = new InetSocketAddress(info.localIp, info.localPort);
            // Binding first fixes the local endpoint; port 0 lets the system choose one, which
            // boundLocalPort then records.
            s.bind(local_addr);
            final InetSocketAddress dst_addr = new InetSocketAddress(info.destIp, info.destPort);
            // A refused or timed-out connect throws and lands in the catch below.
            s.connect(dst_addr, info.connectTimeoutMs);
            info.boundLocalIp = s.getLocalAddress().getHostAddress();
            info.boundLocalPort = s.getLocalPort();
            this.outputStream = new DataOutputStream(s.getOutputStream());
            this.inputStream = new DataInputStream(s.getInputStream());
            if(this.outputStream != null){
                // socket is assigned only when every earlier step succeeded, and that is what
                // isConnected reports.
                this.socket = s;
                final TcpReadTask task = new TcpReadTask(this);
                final Thread thread = new Thread(task);
                thread.start();
            }
        }catch(Throwable e){
            e.printStackTrace();
            // A socket that failed to bind or connect is closed, so no descriptor is left open.
            if(s != null && s != socket){
                try {
                    s.close();
                }catch(Throwable e2){
                    e2.printStackTrace();
                }
            }
        }
        return isConnected();
    }
}
