package com.ixlalor.escpos;

/**
 * Declares no methods. ResponseCallback receives the channel as this type.
 */
public interface Transport {
}
