/*
 * Minimal HTTP responder for the UPnP device description: it accepts connections on the
 * controller's HTTP server socket one at a time, checks that the first read holds a GET for
 * /upnp/CameraDevDesc.xml, and replies with XML built from the controller's model name, UUID and
 * current local IP address. Every connection is closed after one request, answered or refused. The
 * loop runs until the controller's socket is null or closed; closing it makes accept throw, the
 * exception is swallowed, and the loop test then ends the thread.
 */
package eu.chainfire.libdslr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves the UPnP device description over HTTP
 */
class UpnpHttpHandler implements Runnable {
    /**
     * Supplies the listening socket, port, WifiManager, model name, UUID and flags, all read
     * afresh for each request, so changes there apply from the next connection.
     */
    final private PtpIpServer controller;
    
    UpnpHttpHandler(PtpIpServer controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Thread start");

        String request;
        String response;
        Socket socketClient = null;
        InputStream in;
        OutputStream out;
        byte[] buffer;
        int rc;
        
        // Checked before each accept; a close is noticed only when accept fails or the next
        // iteration starts.
        while (
                (controller.httpServerSocket != null) && 
                !controller.httpServerSocket.isClosed()
        ) {
            try {
                socketClient = controller.httpServerSocket.accept();
                // Disabling Nagle sends the short header and body without waiting to batch them.
                socketClient.setTcpNoDelay(true);
                in = socketClient.getInputStream();
                out = socketClient.getOutputStream();
                // The request is judged from a single read of at most 512 bytes, so the GET line
                // must arrive within it.
                buffer = new byte[512];
                
                // End of stream before any byte closes the connection without a reply.
                if ((rc = in.read(buffer)) < 0) {
                    // Bad
                    socketClient.close();
                    continue;
                }
                
                request = new String(buffer, 0, rc, "US-ASCII");
                
                // The trailing space makes the path match exact, so /upnp/CameraDevDesc.xml2 or a
                // query string is refused.
                if ((request == null) || !request.contains("GET /upnp/CameraDevDesc.xml ")) {
                    // Bad
                    socketClient.close();
                    continue;
                }
                
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Request received");
                
                // The address is looked up per request so URLBase follows the current network; if
                // it is null, no reply is written and the socket is just closed.
                final String address = PtpIpServer.getLocalIpAddress(controller.wifiManager);
                // URLBase is the scheme, the local address, a colon, httpPort and /upnp/.
                final String urlBase = "http://" + 
                                       address + 
                                       ":" + 
                                       String.valueOf(controller.httpPort) + 
                                       "/upnp/";
                
                if (address != null) {
                    // modelName is inserted as-is, so it must be text valid inside an XML element.
                    // The serviceList with the ICPO-WFTEOSSystemService entry appears only when
                    // ssdpEnabled is true, and its X_targetId element is the same whether or not
                    // sessionGuid is set.
                    response = "<?xml version=\"1.0\"?>" +
                               "<root " +
                                    "xmlns=\"urn:schemas-upnp-org:device-1-0\"" +
                               ">" +
                               "<specVersion>" +
                                    "<major>1</major>" +
                                    "<minor>0</minor>" +
                               "</specVersion>" +
                               "<URLBase>" + 
                                    urlBase +
                               "</URLBase>" +
                               "<device>" +
                                    "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>" +
                                    "<friendlyName>" + controller.modelName + "</friendlyName>" +
                                    "<manufacturer>Canon</manufacturer>" +
                                    "<manufacturerURL>http://www.canon.com/</manufacturerURL>" +
                                    "<modelDescription>Canon Digital Camera</modelDescription>" +
                                    "<modelName>" + controller.modelName + "</modelName>" +
                                    "<UDN>uuid:" + 
                                     controller.uuidString + 
                                   "</UDN>" +
                               ((controller.ssdpEnabled == true) ? (
                                   "<serviceList>" + 
                                       "<service>" +
                                           "<serviceType>urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1</serviceType>" +
                                           "<serviceId>urn:schemas-canon-com:serviceId:ICPO-WFTEOSSystemService-1</serviceId>" +
                                           "<SCPDURL>CameraSvcDesc.xml</SCPDURL>" +
                                           "<controlURL>control/CanonCamera/</controlURL>" +
                                           "<eventSubURL> </eventSubURL>" +
                                               ((controller.sessionGuid != null) ? (
                                               "<ns:X_targetId " +
                                                    "xmlns:ns=\"urn:schemas-canon-com:schema-upnp\"" +
                                               ">" +
                                                   "uuid:00000000-0000-0000-0001-FFFFFFFFFFFF" +
                                               "</ns:X_targetId>"
                                               ) : (
                                               "<ns:X_targetId " +
                                                   "xmlns:ns=\"urn:schemas-canon-com:schema-upnp\"" +
                                               ">" +
                                                   "uuid:00000000-0000-0000-0001-FFFFFFFFFFFF" +
                                               "</ns:X_targetId>"
                                               )) +
                                           "<ns:X_onService xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">0</ns:X_onService>" +
                                       "</service>" +
                                   "</serviceList>"
                               ) : (
                                   ""
                               )) +
                               "<presentationURL>/</presentationURL>" +
                               "</device>" +
                               "</root>";

                    // Content-Length is taken from these encoded bytes, which are exactly what is
                    // sent.
                    buffer = response.getBytes("US-ASCII");

                    // Header and body go out in two writes; Connection: close tells the client
                    // that the close below ends the response.
                    out.write((
                        "HTTP/1.1 200 OK\r\n" +
                        "Content-Language: en\r\n" +
                        "Content-Type: text/xml\r\n" +
                        "Content-Length: " + String.valueOf(buffer.length) + "\r\n" +
                        "Connection: close\r\n" +
                        "\r\n"
                    ).getBytes("US-ASCII"));
                    out.write(buffer);
                    
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV][" + address + "] Response sent");
                }
                
                // Closing here also covers the null-address case, where nothing was sent.
                socketClient.close();
            } catch (Exception e) {
                // Ignored; the client socket is closed
                try { if (socketClient != null) socketClient.close(); } catch (Exception e2) {}
            }
        }
        
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Thread exit");
    }
}
