/*
 * Joins byte arrays end to end, in list order, into one newly allocated array.
 */
package com.ixlalor.escpos;

import java.util.ArrayList;

public abstract class ByteArrayUtils {
    public static byte[] concatBytes(ArrayList<byte[]> byteArrays) {
        int totalLength = 0;
        for (byte[] byteArray : byteArrays) {
            totalLength += byteArray.length;
        }

        // Sized from the first pass, e.g. lengths 2 and 3 give a 5-byte result with the second
        // array starting at offset 2.
        byte[] result = new byte[totalLength];

        int currentPosition = 0;
        for (byte[] byteArray : byteArrays) {
            System.arraycopy(byteArray, 0, result, currentPosition, byteArray.length);
            currentPosition += byteArray.length;
        }

        return result;
    }
}
