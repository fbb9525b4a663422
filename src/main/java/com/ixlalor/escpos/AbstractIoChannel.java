/*
 * Base channel whose open and close wrap the subclass's doOpen and doClose and report the outcome
 * to an optional ConnectionListener. It also holds the ConnectionInfo that doOpen reads, so
 * setConnectionInfo has to come before open. log writes to logcat and also to an optional
 * LogListener.
 */
package com.ixlalor.escpos;

import android.util.Log;

public abstract class AbstractIoChannel implements Connectable {
    public ConnectionListener listener = null;
    public ConnectionInfo connectionInfo = null;
    public LogListener logger = null;

    public final void setConnectionInfo(ConnectionInfo info) {
        this.connectionInfo = info;
    }

    public final ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    public final void log(String tag, String message) {
        Log.i(tag, message);
        // Reading the field once means a listener cleared by another thread between the check and
        // the call cannot cause a null dereference.
        final LogListener l = logger;
        if (l != null) {
            try {
                l.onLog(tag, message);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void doClose();
    public abstract boolean doOpen();

    public final boolean open(){
        final boolean open_ok = doOpen();
        if(open_ok){
            if(listener != null){
                listener.onOpened(this,this.getConnectionInfo());
            }
            return true;
        }
        if(listener != null){
            listener.onOpenFailed(this,this.getConnectionInfo());
        }
        return false;
    }

    public final void close(){
        // A channel that is not connected is left alone, so a repeated close neither runs doClose
        // again nor fires a second onClosed.
        final boolean is_connected = isConnected();
        if(is_connected){
            doClose();

            if(listener != null){
                listener.onClosed(this, this.getConnectionInfo());
            }
        }
    }
}
