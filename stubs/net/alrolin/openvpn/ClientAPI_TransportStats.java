/*
 * Stand-in for the native VPN core's transport statistics (see ClientAPI_Client): the byte counts
 * of the stand-in's one TCP connection.
 */
package net.alrolin.openvpn;

public class ClientAPI_TransportStats {
    private final long bytesIn;
    private final long bytesOut;
    private final long lastPacketReceived;

    public ClientAPI_TransportStats(long bytesIn, long bytesOut, long lastPacketReceived) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.lastPacketReceived = lastPacketReceived;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    /** System time in milliseconds of the last read, -1 before the first. */
    public long getLastPacketReceived() {
        return lastPacketReceived;
    }
}
