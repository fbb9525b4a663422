/*
 * Base for input channels whose received bytes queue in a ring buffer; read copies bytes out of it
 * and available reports how many bytes it holds.
 */
package com.ixlalor.escpos;

public abstract class BufferedStream extends AbstractIoChannel implements DataSource, ByteWriter
{
    protected BufferedStream()
    {
        this.dataListener=null;
        this.writeListener=null;
    }

    public final int read(byte[] dst, int offset, int length)
    {
        return this.buffer.read(dst, offset, length);
    }

    public final int available()
    {
        return this.buffer.size();
    }

    protected final RingBuffer buffer=new RingBuffer();
    public DataListener dataListener;
    public WriteListener writeListener;
}
