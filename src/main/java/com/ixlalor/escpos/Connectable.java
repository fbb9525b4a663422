/*
 * Reports whether a channel is live; the channels shown test their socket or USB connection for
 * null.
 */
package com.ixlalor.escpos;

public interface Connectable {
    boolean isConnected();
}
