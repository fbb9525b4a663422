/*
 * Empty base for per-transport parameters, which each doOpen casts back to its own subclass.
 */
package com.ixlalor.escpos;

public abstract class ConnectionInfo {
    public ConnectionInfo(){}
}
