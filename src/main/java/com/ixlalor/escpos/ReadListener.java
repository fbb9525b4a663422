package com.ixlalor.escpos;

/**
 * SS循环读取 回调接口
 */
public interface ReadListener
{
    // 响应数据 回调
    void onDataReceived(ByteWriter writer, byte[] buffer, int read_byte_count, int actual_read_byte_count);
}
