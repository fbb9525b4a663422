/*
 * Receives each message that AbstractIoChannel.log also writes to logcat; exceptions it throws are
 * caught and printed.
 */
package com.ixlalor.escpos;

public interface LogListener {
    void onLog(String tag, String message);
}
