/*
 * Bluetooth Classic serial client. connect fills a SppClientConnectionInfo and calls open. Its
 * doOpen retries an RFCOMM connect until the timeout passes, then starts an SppReadTask thread
 * that fills the inherited buffer from inputStream. write goes straight to outputStream. A
 * non-null socket marks the channel as connected, and doClose nulls the socket and both streams,
 * which also ends the reader loop.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothSppIo extends BufferedStream {
    public BluetoothSocket socket = null;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;

    public BluetoothSppIo(int rxtx_buffer_size){
        super();
        buffer.allocate(rxtx_buffer_size);
    }

    public final boolean connect(String device_address, boolean secure_rfcomm, int connect_timeout_ms){
        final SppClientConnectionInfo info = new SppClientConnectionInfo();
        info.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        info.deviceAddress = device_address;
        // This is the standard Serial Port Profile service UUID.
        info.serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        info.secureRfcomm = secure_rfcomm;
        info.connectTimeoutMs = connect_timeout_ms;
        this.setConnectionInfo(info);
        return this.open();
    }

    @Override
    public final boolean isConnected() {
        return socket != null;
    }

    /**
     * Returns len once the whole range has gone to the output stream and the write listener has
     * seen it. Returns -1 when not connected or when the write throws.
     */
    @Override
    public final int write(byte[] buffer, int offset, int len){
        try{
            final OutputStream os = outputStream;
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
        if(socket != null) {
            try {
                socket.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }

    @Override
    public final boolean doOpen(){
        try{
            final SppClientConnectionInfo info = (SppClientConnectionInfo) this.getConnectionInfo();
            final BluetoothAdapter bluetoothAdapter = info.bluetoothAdapter;
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(info.deviceAddress);
            final UUID uuid = info.serviceUuid;
            final long connect_timeout_ms = info.connectTimeoutMs;

            // enable only starts turning the adapter on, so attempts made before it is ready fail
            // and are retried by the loop below.
            if(!bluetoothAdapter.isEnabled()){
                bluetoothAdapter.enable();
            }
            // A running discovery slows RFCOMM connects, so it is cancelled before the first
            // attempt.
            bluetoothAdapter.cancelDiscovery();
            final long time0 = System.currentTimeMillis();
            // Each failed attempt closes its half-made socket, waits 100 ms and retries until at
            // least connect_timeout_ms has passed since time0. With a 3000 ms timeout and attempts
            // that fail at once, that is about 30 tries, and a timeout of 0 allows one. Only
            // IOException and SecurityException are retried; other exceptions end doOpen through
            // the outer catch.
            while(true){
                BluetoothSocket bluetoothSocket = null;
                try {
                    if (info.secureRfcomm) {
                        bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
                    } else {
                        bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                    }
                    bluetoothSocket.connect();
                    inputStream = bluetoothSocket.getInputStream();
                    outputStream = bluetoothSocket.getOutputStream();
                    // socket is set last, so isConnected turns true only after both streams are in
                    // place.
                    socket = bluetoothSocket;
                    break;
                }catch (IOException | SecurityException e){
                    e.printStackTrace();
                    if(bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        }catch(Throwable e2){
                            e2.printStackTrace();
                        }
                    }
                    Thread.sleep(100);
                    final long unixtime = System.currentTimeMillis();
                    if (unixtime - time0 >= connect_timeout_ms) {
                        break;
                    }
                }
            }

            // The reader thread starts only on success and runs until inputStream is nulled, EOF
            // arrives or a read throws.
            if(isConnected()){
                final SppReadTask task = new SppReadTask(this);
                final Thread thread = new Thread(task);
                thread.start();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return isConnected();
    }
}
