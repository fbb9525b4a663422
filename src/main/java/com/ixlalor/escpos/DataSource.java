/*
 * Empty interface; implementers are passed to data listeners as the source of bytes.
 */
package com.ixlalor.escpos;

public interface DataSource {
}
