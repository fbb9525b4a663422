/*
 * Parameters for a UDP client, read by UdpClientIo.doOpen, which writes the address and port the
 * socket actually bound into the bound fields.
 */
package com.ixlalor.escpos;

public final class UdpClientConnectionInfo extends ConnectionInfo {
    public String localIp = null;
    /**
     * Port 0 lets the system pick a local port.
     */
    public int localPort = 0;
    public String destIp = null;
    public int destPort = 0;

    // not null if connected
    public String boundLocalIp = null;
    public int boundLocalPort = 0;

    @Override
    public String toString(){
        return "SSUdpClientIOConnectionInfo{" +
                "local_ip='" + localIp + '\'' +
                ", local_port=" + localPort +
                ", dest_ip='" + destIp + '\'' +
                ", dest_port=" + destPort +
                ", bound_local_ip='" + boundLocalIp + '\'' +
                ", bound_local_port=" + boundLocalPort +
                '}';
    }
}
