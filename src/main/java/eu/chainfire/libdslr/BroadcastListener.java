/*
 * Announces the server on its broadcast socket and answers search broadcasts from a background
 * thread. It sends a goodbye and then a hello, then receives datagrams until the socket is null or
 * closed or broadStopping is set. A sender gets a hello back, after a one-second pause, only when
 * no command connection exists and the packet has both a protocol line and a status line
 * containing SEARCH. A final goodbye is sent on exit.
 */
package eu.chainfire.libdslr;

import java.net.DatagramPacket;

class BroadcastListener implements Runnable {
	final PtpIpServer server;
	
	BroadcastListener(PtpIpServer server) {
		this.server = server;
	}
	
	@Override
    public void run() {
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Thread start");
    	
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Saying hello");
    	server.sendBroadcastGoodbye();
    	server.sendBroadcastHello();
    	
    	byte[] bytes = new byte[512];
    	DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
    	
    	while ((server.broadSocket != null) && (!server.broadSocket.isClosed()) && (!server.broadStopping)) {
    		try {
    			packet.setData(bytes);
				server.broadSocket.receive(packet);
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Packet received");
				
				String data = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
				String line = null;
				String stateLine = null;
				String protocolLine = null;
				// Only CRLF-terminated lines are examined, so a trailing fragment without CRLF is
				// ignored; for each kind, the first matching line wins.
				while ((data != null) && (data.contains("\r\n"))) {
					line = data.substring(0, data.indexOf("\r\n"));
					data = data.substring(data.indexOf("\r\n") + 2);
					
					if ((protocolLine == null) && (line.contains("DSLRCONTROLLER/"))) protocolLine = line;
					if ((stateLine == null) && (line.startsWith("STATUS:"))) stateLine = line;
				}
				
				if (server.isCommandConnected()) continue;
				if (protocolLine == null) continue;
				if (stateLine == null) continue;

				if (!stateLine.contains("SEARCH")) continue;
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				
				try {
					server.sendBroadcastHelloTo(packet.getAddress(), packet.getPort());
		       	} catch (Exception e) {
		       	}
			} catch (Exception e1) {
			}
    	}
    	
    	server.sendBroadcastGoodbye();
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Thread exit");
	}
	
}
