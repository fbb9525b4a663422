/*
 * Reader loop for BluetoothSppIo, run on its own thread. It moves bytes from the channel's input
 * stream into the channel's buffer and hands each chunk to the data listener. It ends by closing
 * the channel on EOF or on any read error.
 */
package com.ixlalor.escpos;

import android.util.Log;

import java.io.InputStream;

public final class SppReadTask implements Runnable {
    public final BluetoothSppIo channel;
    public SppReadTask(BluetoothSppIo channel){
        this.channel = channel;
    }

    @Override
    public final void run(){
        final byte[] temp_transfer_buffer = new byte[4096];
        while(true){
            final BluetoothSppIo channel = this.channel;
            final InputStream is = channel.inputStream;
            if(is == null){
                break;
            }
            try {
                final int available_space = channel.buffer.free();
                // Reading no more than the free space means buffer.write never drops bytes. With a
                // full buffer the length is 0, the read returns 0, and the loop sleeps 1 ms until
                // space frees.
                final int temp_buffer_len = Math.min(temp_transfer_buffer.length, available_space);
                final int total_read_len = is.read(temp_transfer_buffer, 0, temp_buffer_len);
                if(total_read_len > 0) {
                    channel.buffer.write(temp_transfer_buffer, 0, total_read_len);
                    final DataListener listener = channel.dataListener;
                    if (listener != null) {
                        // temp_transfer_buffer is reused on the next pass, so a listener must copy
                        // any bytes it keeps.
                        listener.onDataReceived(channel, temp_transfer_buffer, 0, total_read_len);
                    }
                }else if(total_read_len == -1){//EOF
                    Log.i("SSBluetooth", "is.read EOF");
                    channel.close();
                    break;
                }else{
                    Thread.sleep(1l);
                }
            }catch (Throwable e){
                e.printStackTrace();
                channel.close();
                break;
            }
        }
    }
}
