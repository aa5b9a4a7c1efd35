/*
 * Plain holder of a duration and byte counts received and sent.
 */
package stats;

public class TransferStats {
    public int duration;
    public long bytesIn;
    public long bytesOut;
}
