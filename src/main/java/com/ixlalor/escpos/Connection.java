/*
 * Empty interface with no members; it only serves as a shared type.
 */
package com.ixlalor.escpos;

public interface Connection {
}
