/*
 * Answers SSDP discovery for the server from a background thread. It builds a description URL from
 * the local IP address and httpPort, sends an SSDP goodbye then hello, and reads datagrams until
 * the socket is null or closed or ssdpStopping is set. A request gets a unicast HTTP 200 reply
 * pointing at that URL only when no command connection exists and all three header checks pass. A
 * final SSDP goodbye is sent on exit.
 */
package eu.chainfire.libdslr;

import java.net.DatagramPacket;

class SsdpResponder implements Runnable {
	final PtpIpServer server;
	
	SsdpResponder(PtpIpServer server) {
		this.server = server;
	}
	
	@Override
    public void run() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Thread start");

        // The address is read once at thread start; if it is null, discovery requests are still
        // parsed, but no reply is sent.
        String localAddress = PtpIpServer.getLocalIpAddress(server.wifiManager);
        String url = "http://" + localAddress + ":" + String.valueOf(server.httpPort) + "/upnp/CameraDevDesc.xml";

        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Saying hello");
        server.sendSsdpGoodbye();
        server.sendSsdpHello(url);
        
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while ((server.ssdpSocket != null) && (!server.ssdpSocket.isClosed()) && (!server.ssdpStopping)) {
            try {
                packet.setData(buffer);
                server.ssdpSocket.receive(packet);
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Packet received");

                String s = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                String line = null;
                String requestLine = null;
                String serviceLine = null;
                String manLine = null;
                // Only CRLF-terminated lines are examined, and for each header only the first
                // match is kept. The ST and Man prefixes are matched exactly, including case.
                while ((s != null) && (s.contains("\r\n"))) {
                    line = s.substring(0, s.indexOf("\r\n"));
                    s = s.substring(s.indexOf("\r\n") + 2);

                    if ((requestLine == null) && (line.contains("HTTP/1."))) requestLine = line;
                    if ((serviceLine == null) && (line.startsWith("ST:"))) serviceLine = line;
                    if ((manLine == null) && (line.startsWith("Man:"))) manLine = line;
                }

                // Requests are ignored while a command connection is up, and also when the
                // request, ST or Man line is missing.
                if (server.isCommandConnected()) continue;
                if (requestLine == null) continue;
                if (serviceLine == null) continue;
                if (manLine == null) continue;

                // A reply needs an M-SEARCH request, an ssdp:discover Man value, and the
                // ICPO-WFTEOSSystemService search target.
                if (!requestLine.contains("M-SEARCH")) continue;
                if (!manLine.contains("ssdp:discover")) continue;
                if (!serviceLine.contains("urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1")) continue;

                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Discover received");
                
                try {
                    // Each reply waits one second first, and no other datagram is read during the
                    // wait.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                if (localAddress != null) {
                    // The reply ends with an empty line, as HTTP headers require. Its USN pairs
                    // the server's uuidString with the same service type.
                    byte[] replyBuffer = (
                            "HTTP/1.1 200 OK\r\n" +
                            "Cache-Control: max-age=60\r\n" +
                            "EXT:\r\n" +
                            "Location: " + url + "\r\n" +
                            "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n" +
                            "ST: urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "USN: uuid:" + server.uuidString + "::urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "\r\n"
                    ).getBytes("US-ASCII");
                    // The reply goes back only to the requesting address and port, and any
                    // exception here is swallowed so the loop continues.
                    server.ssdpSocket.send(new DatagramPacket(replyBuffer, replyBuffer.length, packet.getAddress(), packet.getPort()));
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV][" + localAddress + "] Response sent");
                }
            } catch (Exception e) {
            }
        }

        server.sendSsdpGoodbye();
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Thread exit");
	}
	
}
