/*
 * Told by AbstractIoChannel when open succeeds or fails and when a live channel closes, each time
 * with its info.
 */
package com.ixlalor.escpos;

public interface ConnectionListener {
    void onClosed(Connectable channel, ConnectionInfo info);
    void onOpenFailed(Connectable channel, ConnectionInfo info);
    void onOpened(Connectable channel, ConnectionInfo info);
}
