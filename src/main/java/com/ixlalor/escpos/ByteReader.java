package com.ixlalor.escpos;

/**
 * Fills dst, starting at offset, with up to length bytes.
 */
public interface ByteReader {
    // 同步读取 数据
    int readInto(byte[] dst, int offset, int length);

}
