/*
 * Parameters for a TCP client connect, read by TcpClientIo.doOpen, which also fills in the bound
 * local address and port.
 */
package com.ixlalor.escpos;

public final class TcpClientConnectionInfo extends ConnectionInfo {
    public String localIp = null;
    public int localPort = 0;
    public String destIp = null;
    public int destPort = 0;
    /**
     * Passed to Socket.connect, where 0 means wait with no timeout.
     */
    public int connectTimeoutMs = 0;

    // set once connected
    public String boundLocalIp = null;
    public int boundLocalPort = 0;

    @Override
    public String toString(){
        return "SSTcpClientIOConnectionInfo{" +
                "local_ip='" + localIp + '\'' +
                ", local_port=" + localPort +
                ", dest_ip='" + destIp + '\'' +
                ", dest_port=" + destPort +
                ", connect_timeout_ms=" + connectTimeoutMs +
                ", bound_local_ip='" + boundLocalIp + '\'' +
                ", bound_local_port=" + boundLocalPort +
                '}';
    }
}
