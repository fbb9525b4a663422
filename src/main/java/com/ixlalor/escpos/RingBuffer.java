/*
 * Fixed-size byte FIFO over a power-of-two array. Two free-running indices are kept to 31 bits,
 * size is their masked difference, and the array slot is the index modulo the capacity, so a copy
 * that passes the array end is split in two. Writes beyond the free space and reads beyond the
 * stored bytes are cut short rather than blocked.
 */
package com.ixlalor.escpos;

public final class RingBuffer {
    public int writeIndex = 0;
    public int readIndex = 0;
    public byte[] data = null;
    public int mask = 0;

    public RingBuffer() {}

    /**
     * Allocates a buffer of the largest power of two not above len,
     * or no buffer if that would be smaller than 2.
     */
    public boolean allocate(int len){
        writeIndex = 0;
        readIndex = 0;

        // largest power of two not above len
        int cap = 0;
        // The search starts at 2^30, the largest int power of two. len 3000 gives 2048 with mask
        // 2047, while len 1, 0 or negative leaves no array and capacity 0.
        for(int i = 30; i >= 0; i -= 1){
            final int bit = 1 << i;
            if(bit <= len){
                cap = bit;
                break;
            }
        }
        if(cap < 2){
            data = null;
        }else{
            data = new byte[cap];
        }
        if(data != null){
            mask = cap - 1;
        }else{
            mask = 0;
        }
        return data != null;
    }

    public int write(byte[] buf, int offset, int len){
        final int free = free();
        int write_len = len;
        if(write_len > free){
            write_len = free;
        }

        final int start_index = writeIndex;
        final int buf_size = capacity();
        if(buf_size > 0){
            // Because the capacity divides 2^31, the slot stays correct after the index wraps.
            // With capacity 8, writeIndex 6 and 5 bytes, 2 bytes land in slots 6 and 7 and 3 in
            // slots 0 to 2.
            final int ari = start_index % buf_size;
            final int write_len2 = Math.min(write_len, buf_size - ari);
            System.arraycopy(buf, offset, data, ari, write_len2);
            System.arraycopy(buf, offset + write_len2, data, 0, write_len - write_len2);
        }
        writeIndex = (writeIndex + write_len) & 0x7FFFFFFF;
        return write_len;
    }

    public int peek(byte[] buf, int offset, int len){
        final int filled = size();
        int read_len = len;
        if(read_len > filled){
            read_len = filled;
        }
        final int start_index = readIndex;
        final int buf_size = capacity();
        if(buf_size > 0){
            final int ari = start_index % buf_size;
            final int read_len2 = Math.min(read_len, buf_size - ari);
            System.arraycopy(data, ari, buf, offset, read_len2);
            System.arraycopy(data, 0, buf, offset + read_len2, read_len - read_len2);
        }
        return read_len;
    }

    public int read(byte[] buf, int offset, int len){
        final int read_len = peek(buf, offset, len);
        readIndex = (readIndex + read_len) & 0x7FFFFFFF;
        return read_len;
    }

    public boolean isEmpty(){
        final int len = size();
        return len == 0;
    }
    public int size(){
        // The mask keeps the difference right across a wrap: writeIndex 3 after wrapping and
        // readIndex 2^31-2 give 5.
        return (writeIndex - readIndex) & 0x7FFFFFFF;
    }

    public int capacity(){
        return data != null ? mask + 1 : 0;
    }

    public int free(){
        return capacity() - size();
    }
}
