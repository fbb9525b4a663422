package com.ixlalor.escpos;

/**
 * Sends length bytes of src, starting at offset, to the port.
 */
public interface ByteWriter {
    // 同步写入 数据
    int write(byte[] src, int offset, int length);

}
