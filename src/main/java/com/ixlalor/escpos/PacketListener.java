/*
 * Callback handed a connection and one data packet.
 */
package com.ixlalor.escpos;

public interface PacketListener {
    void onPacket(Connection connection, DataPacket packet);
}
