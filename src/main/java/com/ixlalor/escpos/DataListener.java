/*
 * Receives each incoming chunk as a source plus an offset and length into a buffer.
 */
package com.ixlalor.escpos;

public interface DataListener {
    // 数据到达 数据包 回调
    void onDataReceived(DataSource datasource, byte[] buffer, int offset, int length);
}
