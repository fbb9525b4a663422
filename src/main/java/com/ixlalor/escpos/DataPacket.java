/*
 * Base for packets that expose their payload as a byte array, which may be null.
 */
package com.ixlalor.escpos;

public abstract class DataPacket {
    public DataPacket(){}
    public abstract byte[] getData();
}
