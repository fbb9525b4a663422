/*
 * doOpen takes the device, interface and endpoints chosen by the info's matchDevice, makes sure of
 * USB permission, and opens and claims the interface. Only then does it set connection, which
 * isConnected tests. doClose releases and closes it, unregisters the receiver and clears the
 * handles. The receiver object is kept, so the next open registers the same instance again.
 */
package com.ixlalor.escpos;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB bulk channel. write sends through the bulk OUT endpoint. A reader thread starts only when
 * an IN endpoint exists, and a detach receiver is registered while open.
 */
public final class UsbDeviceIo extends BufferedStream {
    public Context context = null;
    public UsbManager usbManager = null;
    public UsbDevice device = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint outEndpoint = null;
    public UsbEndpoint inEndpoint = null;
    public UsbDeviceConnection connection = null;
    public UsbDetachReceiver detachReceiver = null;
    public IntentFilter detachFilter = null;

    public UsbDeviceIo(int rx_buffer_size){
        super();
        buffer.allocate(rx_buffer_size);
    }

    @Override
    public final boolean isConnected() {
        return connection != null;
    }
    /**
     * Sends len bytes in chunks of at most 16384, advancing by what each bulkTransfer reports;
     * 40000 bytes go as 16384, 16384 and 7232 when each chunk is accepted whole. A result of 0
     * waits 1 ms and retries the rest. A negative result returns -1 at once, and a null connection
     * throws and also gives -1.
     */
    @Override
    public final int write(byte[] buffer, int offset, int len){
        try{
            int tx_len = 0;
            while(tx_len < len) {
                final int packet_len = Math.min(16384, len - tx_len);
                // The chunk is copied into its own array because this bulkTransfer overload reads
                // from index 0.
                final byte[] raw_buffer = new byte[packet_len];
                System.arraycopy(buffer, offset+tx_len, raw_buffer, 0, packet_len);
                int packet_tx = connection.bulkTransfer(outEndpoint, raw_buffer, packet_len, 0);
                if(packet_tx > 0){
                    tx_len += packet_tx;
                }else if(packet_tx == 0){
                    Thread.sleep(1l);
                }else {
                    return -1;
                }
            }
            // writeListener is told only after all len bytes were sent.
            final WriteListener writeListener = this.writeListener;
            if(writeListener != null) {
                writeListener.onDataWritten(this, buffer, offset, len);
            }
            return tx_len;
        }catch(Throwable e){
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Each step has its own try, so a failing release or close still lets the other steps run and
     * the handles get cleared.
     */
    @Override
    public final void doClose(){
        if(connection != null){
            try {
                connection.releaseInterface(usbInterface);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                connection.close();
            }catch (Throwable e) {
                e.printStackTrace();
            }
            if(context != null) {
                if (detachReceiver != null) {
                    try {
                        context.unregisterReceiver(detachReceiver);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            usbInterface = null;
            outEndpoint = null;
            inEndpoint = null;
            connection = null;
        }
    }

    /**
     * Creates the receiver and the ACTION_USB_DEVICE_DETACHED filter once and reuses them. doOpen
     * calls this only after the interface is claimed, matching the unregister in doClose.
     */
    public final void registerDetachReceiver(){
        if(detachReceiver == null){
            detachReceiver = new UsbDetachReceiver(this);
        }
        if(detachFilter == null){
            detachFilter = new IntentFilter();
            detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }
        if(context != null) {
            if (detachReceiver != null) {
                if (detachFilter != null) {
                    try {
                        context.registerReceiver(detachReceiver, detachFilter);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final boolean doOpen(){
        try{
            final UsbConnectionInfo info = (UsbConnectionInfo)this.getConnectionInfo();
            context = info.application_context;
            usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

            // A failed match returns false here, and open then reports onOpenFailed.
            boolean match_ok = info.matchDevice();
            if(!match_ok){
                log("SSUsbDeviceIO", "matchConnectionInfo failed");
                return false;
            }

            if(!usbManager.hasPermission(info.matched_usb_device)){
                // The requester is given 10000 ms; whatever it does, only the second hasPermission
                // check decides whether opening goes on.
                int timeout_ms = 10000;
                UsbPermissionRequester.requestPermission(info.matched_usb_device, context, timeout_ms);
            }
            if(!usbManager.hasPermission(info.matched_usb_device)){
                log("SSUsbDeviceIO", "UsbManager hasPermission returned false");
                return false;
            }

            // The loop body runs at most once: it either breaks after a successful claim or
            // returns false.
            while(true) {
                final UsbDeviceConnection connection = usbManager.openDevice(info.matched_usb_device);
                if(connection == null){
                    log("SSUsbDeviceIO", "UsbManager openDevice failed");
                    return false;
                }

                // force true asks Android to detach a kernel driver holding the interface. On
                // failure the just-opened connection is closed so it does not stay open.
                final boolean claim_ok = connection.claimInterface(info.matched_usb_interface, true);
                if (claim_ok) {
                    device = info.matched_usb_device;
                    usbInterface = info.matched_usb_interface;
                    outEndpoint = info.matched_usb_endpoint_bulk_out;
                    inEndpoint = info.matched_usb_endpoint_bulk_in;
                    this.connection = connection;

                    registerDetachReceiver();
                    break;
                }
                connection.close();
                log("SSUsbDeviceIO", "UsbDeviceConnection claimInterface failed");
                return false;
            }

            // Without an IN endpoint the channel is write-only and no reader thread is started.
            if(isConnected() && hasEndpoints()){
                final UsbReadLoop task = new UsbReadLoop(this);
                final Thread thread = new Thread(task);
                thread.start();
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return isConnected();
    }

    /**
     * True only for an open connection with a bulk IN endpoint, which the reader needs.
     */
    public final boolean hasEndpoints(){
        return connection != null && inEndpoint != null;
    }
}
