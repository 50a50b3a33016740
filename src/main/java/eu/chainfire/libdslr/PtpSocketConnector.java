/*
 * Opens a TCP socket to a PTP device with retries. Each attempt gets a connect timeout taken from
 * the remaining time and clamped to 32–256 ms, a failure sleeps 32 ms, and attempts go on until
 * the overall timeout has passed, but at least twice. The returned socket may be unconnected; only
 * a connected one gets timeout as its read timeout.
 */
package eu.chainfire.libdslr;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PtpSocketConnector {
	
    public static Socket connectByHost(String host, int port, int timeout) throws SocketException, UnknownHostException {
        return connect(InetAddress.getByName(host), port, timeout);
    }
    
	public static Socket connect(final InetAddress address, final int port, final int timeout) throws SocketException {
		PtpDeviceDetector.log("[PTPSocketConnector] " + "connect(" + address.getHostAddress() + ":" + port + ")");
		
		int cycle = 0;
		long begin = SystemClock.elapsedRealtime();
		Socket socket;
		InetSocketAddress sockAddr = new InetSocketAddress(address, port);
		// keep trying until the timeout has passed, but at least twice
		do {
            socket = new Socket();
            try {
                // Example: with timeout 1000 and 900 ms gone this gives 100 ms, with 10 ms gone
                // 256 ms, and past the deadline 32 ms.
                socket.connect(sockAddr, (int)Math.max(32, Math.min(256, timeout - (SystemClock.elapsedRealtime() - begin))));
				break;
            } catch (final Exception e) {
				PtpDeviceDetector.log("[PTPSocketConnector] " + e.getClass().getSimpleName() + ": " + e.getMessage());
				try { Thread.sleep(32); } catch (Exception e2) { }
            }
			cycle++;
		} while (((SystemClock.elapsedRealtime() >= begin) && ((SystemClock.elapsedRealtime() - begin) < timeout)) || (cycle < 2));

		if (socket.isConnected()) {
    		socket.setSoTimeout(timeout);
		}
		return socket;
	}
}
