/**
 * Bytes moved by DCC transfers since the start
 */
public final class TransferStats {

	public static long bytesSent;

	public static long bytesReceived;
}
