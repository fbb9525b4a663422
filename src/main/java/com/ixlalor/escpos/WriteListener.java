package com.ixlalor.escpos;

/**
 * SS写入数据 回调接口
 */
public interface WriteListener
{
    // 已写入数据 回调
    void onDataWritten(ByteWriter writer, byte[] buffer, int offset, int length);
}
