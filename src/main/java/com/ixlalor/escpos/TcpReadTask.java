/*
 * Reader loop for TcpClientIo, run on its own thread. It copies received bytes into the channel's
 * buffer, limited to the free space, and passes each chunk to the data listener. EOF closes the
 * channel, but an exception ends the loop without calling close.
 */
package com.ixlalor.escpos;

import android.util.Log;

import java.io.DataInputStream;

public final class TcpReadTask implements Runnable {
    public final TcpClientIo channel;
    public TcpReadTask(TcpClientIo channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
        try {
            final byte[] temp_transfer_buffer = new byte[4096];
            while (true) {
                final TcpClientIo channel = this.channel;
                final DataInputStream is = channel.inputStream;
                if (is == null) {
                    break;
                }
                final int available_space = channel.buffer.free();
                // With no free space the length is 0, so read returns 0 at once and the loop polls
                // every 1 ms until the buffer is read from.
                final int temp_buffer_len = Math.min(temp_transfer_buffer.length, available_space);
                final int total_read_len = is.read(temp_transfer_buffer, 0, temp_buffer_len);
                if(total_read_len > 0) {
                    channel.buffer.write(temp_transfer_buffer, 0, total_read_len);
                    final DataListener listener = channel.dataListener;
                    if (listener != null) {
                        listener.onDataReceived(channel, temp_transfer_buffer, 0, total_read_len);
                    }
                }else if(total_read_len == -1){//EOF
                    Log.i("SSTcpClientIO", "is.read EOF");
                    channel.close();
                    break;
                }else{
                    Thread.sleep(1l);
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
}
